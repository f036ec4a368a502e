package com.talderia.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ellavex.FileUtils;
import com.ellavex.PublicDef;
import com.ellavex.TxtDownLoadUtil;
import com.talderia.standin.StandInServer;

import net.lingala.zip4j.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The launch flow against the stand-in server: permissions, copying the bundled game, the update
 * from /game/, the launch ping to /stat, and the hand-over to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    /**
     * The launch data: its query has to reach MainActivity and end up on the loaded page URL,
     * while onSplashStop drops it.
     */
    private static final Uri DATA = Uri.parse("taptap://open?level=3&from=test");
    private static final String MAIN = MainActivity.class.getName();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File gameDir;
    private StandInServer server;
    /** Texts of the tip label of the last launch, in order. */
    private final List<String> tips = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fixed device id, which the launch ping must carry as device=a1b2c3d4.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        gameDir = tmp.getRoot();
        // The server serves gameDir, so files the helpers write there can be downloaded under
        // /game/.
        server = StandInServer.start(gameDir);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** update_<ver>.zip holding v<ver>.txt. */
    private void zip(int ver) throws Exception {
        // The text file is deleted after zipping, so a vN.txt in the game folder can only have
        // come from applying the archive.
        File txt = new File(gameDir, "v" + ver + ".txt");
        FileUtils.writeFile("version " + ver, txt.getPath());
        new ZipFile(new File(gameDir, "update_" + ver + ".zip")).addFile(txt);
        txt.delete();
    }

    /** version.json naming update_<ver>.zip for each version. */
    private void versionList(int... vers) throws Exception {
        // versionList(2, 3) writes
        // {"versions":[{"ver":2,"url":"update_2.zip"},{"ver":3,"url":"update_3.zip"}]}; with no
        // arguments the list is empty, so no update is due.
        String list = Arrays.stream(vers).mapToObj(v -> "{\"ver\":" + v + ",\"url\":\"update_" + v + ".zip\"}")
                .collect(Collectors.joining(","));
        FileUtils.writeFile("{\"versions\":[" + list + "]}", new File(gameDir, "version.json").getPath());
    }

    private void grantPermissions() {
        // Granting both lets the launch get past its permission check; tests that skip this reach
        // the request that deny answers.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts LaunchActivity with DATA, recording the tip label's texts from the first post on. */
    private ActivityController<LaunchActivity> launch() {
        tips.clear();
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(app, LaunchActivity.class).setData(DATA)).create();
        ((TextView) controller.get().findViewById(R.id.label_tip)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { tips.add(s.toString()); }
        });
        return controller.start().postCreate(null).resume().visible();
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // 400 rounds of idling the main looper, checking and sleeping 25 ms allow about 10 seconds
        // before the test fails; idling is what runs results posted back from other threads.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until an intent naming the activity class or action is started, skipping others. */
    private Intent waitForStart(String classOrAction) throws InterruptedException {
        Intent[] next = {null};
        // getNextStartedActivity removes each intent it returns, so non-matching starts are
        // skipped for good; && binds before ||, so the class name is compared only when a
        // component is set.
        waitFor(classOrAction, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && (classOrAction.equals(next[0].getAction()) || next[0].getComponent() != null
                && classOrAction.equals(next[0].getComponent().getClassName())));
        return next[0];
    }

    private static AlertDialog waitForDialog() throws InterruptedException {
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertTipsInOrder(String... expected) {
        // A subsequence check: tips [a, x, b] pass for expected a, b, while [b, a] match only 1 of
        // 2 and fail.
        int at = 0;
        for (String tip : tips) {
            if (at < expected.length && tip.equals(expected[at])) {
                at++;
            }
        }
        assertEquals("tips " + tips, expected.length, at);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void copiesGameAppliesUpdateAndOpensMainActivity() throws Exception {
        // The bundled game stays at version 1 when nothing newer is applied, and the list offers
        // 2, so this run both copies the bundled files and applies one update.
        zip(2);
        versionList(2);
        grantPermissions();
        launch();
        Intent main = waitForStart(MAIN);

        // The zh-rCN qualifier makes the tips come in that locale's texts; the other tests compare
        // the English ones.
        assertTipsInOrder("资源解压中，请稍等0%", "资源解压中，请稍等100%", "下载资源1/1...100%",
                "解压资源1/1...100%", "更新完成");
        String path = PublicDef.getLocalPreloadGamePath();
        String html = FileUtils.readFile(new File(path + "index.html"));
        assertTrue(html.contains(PublicDef.fontPath));
        assertFalse(html.contains("file:///android_asset/www/resource/8ballfont.ttf"));
        assertTrue(new File(path + "resource/sourcehansanssc_bold.otf").isFile());
        assertEquals("version 2", FileUtils.readFile(new File(path + "v2.txt")));
        assertEquals(2, PublicDef.getGameVer());
        assertEquals(DATA, main.getData());

        String[] ping = {null};
        // The ping arrives from the background, so the test polls for it; logtime varies and is
        // matched as any run of digits.
        waitFor("launch ping", () -> (ping[0] = server.statQueries().stream()
                .filter(q -> q.endsWith("step=1")).findFirst().orElse(null)) != null);
        assertTrue(ping[0], ping[0].matches("action=advert_log&sid=0&appID=1001&logtime=\\d+&uid=0"
                + "&channel=hero_platform_1001&source=android&runtimeType=android&device=a1b2c3d4&step=1"));

        // The game screen loads the copied page with the launch query.
        MainActivity game = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        WebView webView = (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // The launch data's query is appended to the copied page's file URL.
        assertEquals("file://" + path + "index.html?level=3&from=test", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void secondLaunchCopiesNothingAndDownloadsOnlyNewer() throws Exception {
        zip(2);
        versionList(2);
        grantPermissions();
        launch();
        waitForStart(MAIN);
        assertTrue(tips.contains("Unzipping resources… Please wait 100%"));
        String path = PublicDef.getLocalPreloadGamePath();
        // Changing index.html and deleting v2.txt mark the first run's results: if the second
        // launch copied the bundle or applied update 2 again, they would come back.
        FileUtils.writeFile("changed", path + "index.html");
        new File(path + "v2.txt").delete();
        zip(3);
        versionList(2, 3);

        launch();
        assertEquals(DATA, waitForStart(MAIN).getData());
        assertEquals("changed", FileUtils.readFile(new File(path + "index.html")));
        assertFalse(new File(path + "v2.txt").exists());
        assertEquals("version 3", FileUtils.readFile(new File(path + "v3.txt")));
        assertEquals(3, PublicDef.getGameVer());
        assertTipsInOrder("Downloading resources 1/1...100%", "Unzipping resources 1/1...100%", "Update completed");
        // No Please wait tip shows that the bundled copy was skipped.
        assertFalse(tips.toString(), tips.toString().contains("Please wait"));
    }

    @Test
    public void failedVersionCheckShowsErrorAndRetries() throws Exception {
        // No version list or archive exists yet, so the version check fails.
        grantPermissions();
        launch();
        AlertDialog dialog = waitForDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());

        zip(2);
        versionList(2);
        // The negative button tries again, and the retry now finds version 2 to install.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(DATA, waitForStart(MAIN).getData());
        assertEquals(2, PublicDef.getGameVer());
    }

    @Test
    public void failedCopyShowsErrorAndTryAgainCopiesAgain() throws Exception {
        versionList();
        grantPermissions();
        File blocker = new File(app.getFilesDir(), "game/resource"); // a file where a folder goes
        blocker.getParentFile().mkdirs();
        FileUtils.writeFile("", blocker.getPath());
        launch();
        AlertDialog dialog = waitForDialog();
        assertEquals("Unzipping resources failed.", shadowOf(dialog).getMessage().toString());

        // With the plain file gone, the retried copy can create resource as a folder and put the
        // font in it.
        blocker.delete();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(DATA, waitForStart(MAIN).getData());
        assertTrue(new File(blocker, "sourcehansanssc_bold.otf").isFile());
    }

    @Test
    public void missingOrBrokenZipShowsUpdateErrorAndQuitFinishes() throws Exception {
        // The list names update_2.zip but no archive was written, so the download fails, and a
        // dialog and a toast show the same message.
        versionList(2);
        grantPermissions();
        ActivityController<LaunchActivity> controller = launch();
        AlertDialog dialog = waitForDialog();
        String message = "Update failed,Please check your network.";
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals(message, ShadowToast.getTextOfLatestToast());

        // Try again checks from the version list, which now names a broken zip.
        FileUtils.writeFile("not a zip", new File(gameDir, "update_2.zip").getPath());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog = waitForDialog();
        // One toast per failure: first the missing archive, then the broken one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
        // Quitting leaves the bundled version 1 in place.
        assertEquals(1, PublicDef.getGameVer());
    }

    private static void deny(ActivityController<LaunchActivity> controller) throws InterruptedException {
        ShadowActivity shadow = shadowOf(controller.get());
        waitFor("permission request", () -> shadow.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Every requested permission is answered as denied, under the request's own code, as after
        // the user refused them all.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
    }

    @Test
    public void deniedPermissionOpensSettingsAndRechecksOnResume() throws Exception {
        // An empty list means nothing to download once the permissions pass.
        versionList();
        ActivityController<LaunchActivity> controller = launch();
        deny(controller);
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = waitForStart(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Back from settings with the permissions allowed: the check runs again and goes on.
        grantPermissions();
        // Pausing and resuming is how the test comes back from the settings screen.
        controller.pause().resume();
        assertEquals(DATA, waitForStart(MAIN).getData());
        assertEquals(1, PublicDef.getGameVer());
    }

    @Test
    public void quittingFromPermissionDialogFinishes() throws Exception {
        ActivityController<LaunchActivity> controller = launch();
        deny(controller);
        // The negative button of the permission dialog quits, where the positive one opens
        // settings.
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void splashStopOpensMainActivityWithoutTheUri() throws Exception {
        LaunchActivity activity = launch().get();
        // No permissions were granted and no version list written, yet stopping the splash goes
        // straight to MainActivity, without the launch data.
        activity.onSplashStop();
        assertNull(waitForStart(MAIN).getData());
        assertTrue(activity.isFinishing());
    }

    private static String download(String url) throws Exception {
        // The future turns the listener's callbacks into a value the test can wait on; success
        // records the text and the last progress, joined by |.
        CompletableFuture<String> result = new CompletableFuture<>();
        float[] progress = {0};
        TxtDownLoadUtil.get().download(url, new TxtDownLoadUtil.OnTxtDownloadListener() {
            @Override public void onDownloadSuccess(String text) { result.complete(text + "|" + progress[0]); }
            @Override public void onDownloading(float p) { progress[0] = p; }
            @Override public void onDownloadFailed() { result.complete("failed"); }
        });
        // A listener that never calls back fails the test after 10 seconds instead of leaving it
        // hanging.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void textDownloadReportsProgressAndSuccessOrFailure() throws Exception {
        FileUtils.writeFile("release notes\nv2", new File(gameDir, "notes.txt").getPath());
        assertEquals("release notes\nv2|100.0", download("http://127.0.0.1:18080/game/notes.txt"));
        // A missing file and a request to another port must both end in onDownloadFailed.
        assertEquals("failed", download("http://127.0.0.1:18080/game/none.txt"));
        assertEquals("failed", download("http://127.0.0.1:18081/game/notes.txt"));
    }
}
