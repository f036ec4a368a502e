package com.talderia.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ellavex.FileUtils;
import com.ellavex.PublicDef;
import com.talderia.standin.StandInServer;

import net.lingala.zip4j.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The launch flow against the stand-in server: permissions, copying the bundled game, the update
 * from /game/, and the hand-over to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    private static final Uri DATA = Uri.parse("taptap://open?level=3&from=test");

    private Application app;
    private File gameDir;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gameDir = Files.createTempDirectory("game").toFile();
        server = StandInServer.start(gameDir);
    }

    @After
    public void tearDown() {
        server.stop();
        for (File f : gameDir.listFiles()) {
            f.delete();
        }
        gameDir.delete();
    }

    /** version.json naming update_2.zip, which holds update.txt. */
    private void serveUpdate() throws Exception {
        File txt = new File(gameDir, "update.txt");
        FileUtils.writeFile("version 2", txt.getPath());
        new ZipFile(new File(gameDir, "update_2.zip")).addFile(txt);
        txt.delete();
        FileUtils.writeFile("{\"versions\":[{\"ver\":2,\"url\":\"update_2.zip\"}]}",
                new File(gameDir, "version.json").getPath());
    }

    private void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private ActivityController<LaunchActivity> launch() {
        Intent intent = new Intent(app, LaunchActivity.class).setData(DATA);
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup();
    }

    /** Runs the main looper until an intent naming the activity class or action is started. */
    private Intent waitForStart(String classOrAction) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (classOrAction.equals(next.getAction()) || (next.getComponent() != null
                        && classOrAction.equals(next.getComponent().getClassName()))) {
                    return next;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(classOrAction + " was not started");
    }

    private AlertDialog waitForDialog() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }

    private boolean statRecorded() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String q : server.statQueries()) {
                if (q.contains("action=advert_log") && q.contains("step=1")) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void copiesGameAppliesUpdateAndOpensMainActivity() throws Exception {
        serveUpdate();
        grantPermissions();
        launch();
        Intent main = waitForStart(MainActivity.class.getName());

        String path = PublicDef.getLocalPreloadGamePath();
        String html = FileUtils.readFile(new File(path + "index.html"));
        assertTrue(html.contains(PublicDef.fontPath));
        assertFalse(html.contains("file:///android_asset/www/resource/8ballfont.ttf"));
        assertTrue(new File(path + "resource/sourcehansanssc_bold.otf").isFile());
        assertEquals("version 2", FileUtils.readFile(new File(path + "update.txt")));
        assertEquals(2, PublicDef.getGameVer());
        assertEquals(DATA, main.getData());
        assertTrue(statRecorded());

        // The game screen loads the copied page with the launch query, and a rewarded video
        // reports back to the page.
        MainActivity game = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        WebView webView = (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file://" + path + "index.html?level=3&from=test", shadowOf(webView).getLastLoadedUrl());
        ((MainActivity.NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge"))
                .showRewardedVideo("reward_1");
        ShadowLooper.idleMainLooper();
        assertEquals("NativeCordovaUtils.showRewardedVideoRet(true,\"\")",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void failedVersionCheckShowsErrorAndRetries() throws Exception {
        grantPermissions();
        launch();
        AlertDialog dialog = waitForDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());

        serveUpdate();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(DATA, waitForStart(MainActivity.class.getName()).getData());
        assertEquals(2, PublicDef.getGameVer());
    }

    @Test
    public void deniedPermissionOpensSettingsAndRechecksOnResume() throws Exception {
        FileUtils.writeFile("{\"versions\":[]}", new File(gameDir, "version.json").getPath());
        ActivityController<LaunchActivity> controller = launch();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertNotNull(request);
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = waitForStart(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Back from settings with the permissions allowed: the check runs again and goes on.
        grantPermissions();
        controller.pause().resume();
        assertEquals(DATA, waitForStart(MainActivity.class.getName()).getData());
        assertEquals(1, PublicDef.getGameVer());
    }
}
