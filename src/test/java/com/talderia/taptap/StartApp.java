/*
 * Runs the app's start as a user sees it, against a local server, and prints what its screens
 * show. It builds a temp folder holding a version list and one zipped update, and serves it with
 * StandInServer. It launches LaunchActivity with a deep link and grants it permissions. It then
 * pumps the main looper, printing tip label changes and new dialogs, until MainActivity is
 * started. Finally it prints the page that MainActivity's WebView loaded, and the finally block
 * stops the server and deletes the folder.
 */
package com.talderia.taptap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ellavex.FileUtils;
import com.talderia.standin.StandInServer;

import net.lingala.zip4j.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/**
 * The README's start ({@code mvn -q -B test -Dtest=StartApp}): the stand-in server with a version
 * list and one update, then the app launched as a user starts it, printing what its screens show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class StartApp {
    private static final String MAIN = MainActivity.class.getName();
    /**
     * Starts empty, so the first non-empty text is printed. Empty texts are never printed but
     * still reset this field, so the same text shown again after a clearing is printed again.
     */
    private String tip = "";

    @Test
    public void start() throws Exception {
        File dir = Files.createTempDirectory("game").toFile();
        File txt = new File(dir, "notes.txt");
        FileUtils.writeFile("game update 2", txt.getPath());
        new ZipFile(new File(dir, "update_2.zip")).addFile(txt);
        // The text file is removed once zipped, so the served folder holds only the archive and
        // version.json, as the printed listing shows.
        txt.delete();
        // The single entry names version 2, with a url relative to the served folder.
        FileUtils.writeFile("{\"versions\":[{\"ver\":2,\"url\":\"update_2.zip\"}]}", new File(dir, "version.json").getPath());
        StandInServer server = StandInServer.start(dir);
        System.out.println("server: http://127.0.0.1:18080/game/ serving " + String.join(", ", dir.list()));
        try {
            // Inside try so the server is stopped and the files are removed even when run throws.
            run();
        } finally {
            server.stop();
            // Deleting only the listed entries is enough here: the folder holds plain files only,
            // so the folder delete that follows can succeed.
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
            System.out.println("server stopped");
        }
    }

    private void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application before the activity is created, so permission checks
        // made during create already succeed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = new Intent(app, LaunchActivity.class).setData(Uri.parse("taptap://open?level=1"));
        System.out.println(app.getClass().getSimpleName() + " starts LaunchActivity with " + launch.getData());
        // Only created at first, so the watcher is attached to label_tip before start and resume
        // can change the label.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launch).create();
        ((TextView) controller.get().findViewById(R.id.label_tip)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Each progress report sets the label again; print only changes.
                if (s.length() > 0 && !s.toString().equals(tip)) {
                    System.out.println("tip: " + s);
                }
                tip = s.toString();
            }
        });
        controller.start().postCreate(null).resume().visible();

        AlertDialog shown = null;
        // Up to 800 rounds with a 25 ms sleep each, so the wait gives up after at least about 20
        // seconds.
        for (int i = 0; i < 800; i++) {
            // Runs the tasks queued on the main thread, including results that background work
            // posts back; the sleep below gives that background work time to advance.
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Comparing with shown prints each dialog once, not on every round; dismissed dialogs
            // are skipped.
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
            // getNextStartedActivity removes the intent from the queue, so intents for other
            // activities are dropped here for good.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && MAIN.equals(next.getComponent().getClassName())) {
                System.out.println("opened: MainActivity with " + next.getData());
                // Robolectric does not start activities on startActivity, so MainActivity is built
                // and set up here from the captured intent.
                MainActivity game = Robolectric.buildActivity(MainActivity.class, next).setup().get();
                // The WebView is taken as the first child of the content view; the cast fails if
                // another view comes first.
                WebView webView = (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
                System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
                return;
            }
            Thread.sleep(25);
        }
        System.out.println("the game screen did not open");
    }
}
