/*
 * Gives each SDK test class one StandInServer, started before its first test and stopped after its
 * last. Each test also gets a new MainActivity, and a clean-up that closes dialogs and resets the
 * session. The static helpers poll the main looper until a condition, dialog, toast or error box
 * appears, and they read or drive views by id inside a dialog. Tests chain these helpers so every
 * step waits for the result of the one before.
 */
package com.zz.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.talderia.standin.StandInServer;
import com.talderia.taptap.MainActivity;
import com.zz.sdk.dialog.DialogLauncher;
import com.zz.sdk.util.SessionManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * The SDK tests' common ground: the stand-in server on 127.0.0.1:18080, the app's game screen
 * started through SampleApplication, and waits for the SDK's background requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Static because the server lives for the whole class; tests read its codes and events through
     * it.
     */
    protected static StandInServer server;
    protected Activity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StandInServer.start(null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void closeSdk() {
        // Closing every dialog and resetting the session keeps one test's login and dialogs out of
        // the next.
        DialogLauncher.closeAll(activity);
        SessionManager.getInstance().reset();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Idles before each check so posted work and request callbacks run; with 20 ms sleeps,
        // that allows up to about 500 polls in the 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the latest dialog shown is a showing cls, and returns it. */
    protected static <T extends Dialog> T waitForDialog(Class<T> cls) {
        // Only the latest dialog counts, so a cls shown earlier but covered by another dialog does
        // not match.
        waitFor(cls.getSimpleName(), () -> cls.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return cls.cast(ShadowDialog.getLatestDialog());
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for DialogHelper.showError's box and returns its message. */
    protected static String waitForError() {
        // ProgressDialog is an AlertDialog too, so loading boxes are excluded in order to wait for
        // the message box itself.
        waitFor("error box", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a missing message into the text "null".
        String msg = String.valueOf(org.robolectric.Shadows.shadowOf(box).getMessage());
        // Dismissing the box means the next waitForError waits for a new box instead of returning
        // this one.
        box.dismiss();
        return msg;
    }

    /**
     * Sets the text directly, with no focus or key events.
     */
    protected static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    protected static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        view.performClick();
        // Idling after the click runs whatever the click posted before the test continues.
        ShadowLooper.idleMainLooper();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

}
