package com.zz.sdk;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zz.sdk.dialog.FullScreenRealNameDialog;
import com.zz.sdk.dialog.TouristRemainingTimeTip;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.ConnectionUtil;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tourist remaining-time tip from new TouristRemainingTimeTip(activity).show() on the started app.
 */
public class TouristTipTest extends SdkTestBase {
    /**
     * tipBar() finds the bar by this exact text, so if the tip's wording changes, tipBar() returns
     * null and every test fails.
     */
    private static final String TIP = "游客体验时间即将结束，请尽快完成实名认证";

    /** The tip's bar among the views added to the activity's window manager, or null. */
    private ViewGroup tipBar() {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        for (View view : wm.getViews()) {
            // A view counts as the bar only if it is a ViewGroup with exactly two children and its
            // first child is a TextView showing TIP; the second child is the button the tests tap.
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 2
                    && ((ViewGroup) view).getChildAt(0) instanceof TextView
                    && TIP.equals(((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString())) {
                return (ViewGroup) view;
            }
        }
        return null;
    }

    private static void idle(long millis) {
        // Moves the looper's clock on by millis and runs every task that falls due, so delays
        // posted by the tip fire at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tipSlidesDownAndRemovesItselfAfterThreeSeconds() {
        new TouristRemainingTimeTip(activity).show();
        ViewGroup bar = tipBar();
        assertNotNull(bar);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bar.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals("去实名", ((TextView) bar.getChildAt(1)).getText().toString());
        // Before any idling, the bar sits one full height above its place, so the slide starts out
        // of view.
        assertEquals(-bar.getMeasuredHeight(), bar.getTranslationY(), 0f);

        // Idling runs the slide's frames (the paused Choreographer moves the clock on by each frame).
        idle(0);
        assertTrue(bar.isAttachedToWindow());
        assertEquals(0f, bar.getTranslationY(), 0f);
        // At 2900 ms after the slide the bar is still attached; 200 ms later (3100 ms) it is gone,
        // which puts its removal between those two times.
        idle(2900);
        assertTrue(bar.isAttachedToWindow());
        idle(200);
        assertNull(tipBar());
        assertFalse(bar.isAttachedToWindow());
    }

    @Test
    public void goRealNameLogsOpensTheFormWhenUnverifiedAndHidesTheTip() {
        new TouristRemainingTimeTip(activity).show();
        // 600 ms lets the slide-in finish before the tap.
        idle(600);
        ViewGroup bar = tipBar();
        bar.getChildAt(1).performClick();
        FullScreenRealNameDialog form = waitForDialog(FullScreenRealNameDialog.class);
        assertTrue(shown(form, R.id.zzsdk_close));
        assertFalse(shown(form, R.id.zzsdk_back));
        // This second 600 ms covers the tip's hiding, after which tipBar() finds nothing.
        idle(600);
        assertNull(tipBar());
        // The event reaches the server over HTTP in the background, so the test polls for it.
        waitFor("tip event", () -> server.events().contains("TRTT/btnGoRealName/1"));
        form.dismiss();

        // A verified account: the button only hides the tip.
        server.addAccount("tipuser01", "tippass1", null);
        AccountInfoHelper helper = AccountInfoHelper.getInstance(activity);
        RequestManager.getInstance().accountLogin(activity, helper, "tipuser01", "tippass1", r -> { });
        waitFor("login", () -> "tipuser01".equals(helper.getAccount()));
        assertTrue(ConnectionUtil.getInstance(activity)
                .realNameVerify("tipuser01", "张三", "11010519491231002X", "", "", "").isSuccess());
        // The second login gives the helper the status saved by the verify call, and the test then
        // waits for that status to become 2.
        RequestManager.getInstance().accountLogin(activity, helper, "tipuser01", "tippass1", r -> { });
        waitFor("verified login", () -> helper.getAuthStatus() == 2);

        new TouristRemainingTimeTip(activity).show();
        idle(600);
        tipBar().getChildAt(1).performClick();
        idle(600);
        assertNull(tipBar());
        // The latest dialog may still be the form dismissed above, so the check only fails if a
        // real-name form is showing.
        assertFalse(ShadowDialog.getLatestDialog() instanceof FullScreenRealNameDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }
}
