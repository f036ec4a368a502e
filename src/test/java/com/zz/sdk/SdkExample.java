/*
 * Starts the game's MainActivity under Robolectric, opens the login dialog through DialogLauncher,
 * and prints the dialog's class, whether it is showing, and the text of every visible TextView in
 * its view tree. It does not extend SdkTestBase, so no test server runs and nothing is asserted.
 */
package com.zz.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talderia.taptap.MainActivity;
import com.zz.sdk.dialog.DialogLauncher;
import com.zz.sdk.dialog.UnrealLoginDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * README's SDK example: opens the login screen on the app's game screen (started through
 * SampleApplication) and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void openLoginScreen() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogLauncher.show(activity, UnrealLoginDialog.class, DialogLauncher.newParams());
        // Runs the main looper so the posted show has happened before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + dialog.getClass().getSimpleName() + " showing=" + dialog.isShowing());
        print(dialog.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of nesting indents by two more spaces.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
