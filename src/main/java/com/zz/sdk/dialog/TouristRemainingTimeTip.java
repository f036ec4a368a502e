/*
 * Shows a small banner over an activity by adding it straight to the activity's WindowManager. The
 * banner holds a message and a button that leads to real-name verification. The constructor builds
 * the views and window parameters once. show() measures the banner, adds it and slides it down
 * from one banner height above its spot. When the slide-in ends, two tasks go on the shared
 * Handler: one re-applies the layout every 500 ms, the other calls dismiss() after 3000 ms.
 * dismiss() stops the repeating task, slides the banner back up and removes it once that animation
 * ends.
 */
package com.zz.sdk.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.lib.widget.fancybuttons.FancyButton;
import com.zz.sdk.util.Constants;
import com.zz.sdk.util.ConnectionUtil;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.Utils;

public class TouristRemainingTimeTip {

    private WindowManager windowManager;
    private LinearLayout container;
    private TextView remainingTimeText;
    private FancyButton goRealNameButton;
    /**
     * Bound to the looper of the thread that constructs the tip, so both posted tasks run on that
     * thread and the tip should be built on the UI thread.
     */
    private Handler handler = new Handler();

    private WindowManager.LayoutParams windowParams;
    /**
     * Repeats every 500 ms: takes the current window token from the activity's decor view and
     * pushes windowParams to the window again. Only dismiss() stops it.
     */
    private Runnable updatePositionTask = new Runnable() {
        public void run() {
            try {
                View decorView = activity.getWindow().getDecorView();
                if (decorView != null) {
                    windowParams.token = decorView.getWindowToken();
                }
                windowManager.updateViewLayout(container, windowParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rescheduled outside the try, so a failed updateViewLayout is printed but does not
            // end the loop; only removeCallbacks in dismiss() ends it.
            handler.postDelayed(updatePositionTask, 500);
        }
    };
    /**
     * Posted 3000 ms after the slide-in ends; a button click removes it before dismissing the
     * banner directly.
     */
    private Runnable dismissTask = new Runnable() {
        public void run() {
            dismiss();
        }
    };

    private Activity activity;

    public TouristRemainingTimeTip(Activity activity) {
        this.activity = activity;
        buildContent();
    }

    /**
     * Stops the position loop first, so no further updateViewLayout runs on a banner that is
     * leaving the window. The view is detached only after the slide-up finishes, not here.
     */
    private void dismiss(){
        try{
            handler.removeCallbacks(updatePositionTask);
            if(windowManager != null){
                // Animates translationY from 0 to minus the measured height over 500 ms; a banner
                // measured at 120 px moves from 0 to -120 and ends just above its window position.
                ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(container, "translationY", 0.0F, -container.getMeasuredHeight());
                hideAnimator.setInterpolator(new DecelerateInterpolator());
                hideAnimator.setDuration(500L);
                hideAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            // Removal waits for the end of the slide-up so the motion is visible;
                            // an exception here is printed rather than thrown from the animator
                            // callback.
                            windowManager.removeView(container);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                hideAnimator.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called once from the constructor; show() and dismiss() depend on container, windowManager
     * and windowParams being set here. Paddings, margins and the corner radius are raw pixels,
     * while text sizes are in dip.
     */
    private void buildContent(){
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.HORIZONTAL);

        GradientDrawable drawable = new GradientDrawable();
        // The colour ID goes through ResourceHelper.getResId before lookup, as every resource in
        // this class does.
        drawable.setColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_bg_color)));
        drawable.setCornerRadius(15.0f);

        container.setBackground(drawable);
        container.setPadding(20, 20, 20, 20);
        container.setGravity(Gravity.CENTER);

        remainingTimeText = new TextView(activity);
        remainingTimeText.setText(activity.getString(ResourceHelper.getResId(activity, R.string.zzsdk_tourist_remaining_time_not_enough)));
        remainingTimeText.setTextColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_title_text_color)));
        remainingTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        // In portrait the message wraps at about 10 ems, keeping the banner narrower than the
        // screen.
        if(Utils.isPortrait(activity))
            remainingTimeText.setMaxEms(10);

        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        textParam.setMargins(20, 0, 20, 0);
        remainingTimeText.setLayoutParams(textParam);
        container.addView(remainingTimeText);

        goRealNameButton = new FancyButton(activity);
        goRealNameButton.setText(activity.getString(ResourceHelper.getResId(activity, R.string.zzsdk_go_real_name)));
        goRealNameButton.setPadding(30, 10, 30, 10);
        goRealNameButton.setRadius(50);
        goRealNameButton.setBorderWidth(1);
        goRealNameButton.setTextColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_main_visual_color)));
        goRealNameButton.setBackgroundColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_transparent)));
        goRealNameButton.setPressedBackgroundColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_default_pressed)));
        goRealNameButton.setBorderColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_main_visual_color)));
        goRealNameButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        goRealNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the tap before anything else, so the event is recorded even if the dialog
                // launch fails.
                ConnectionUtil.getInstance(activity).logEvent("TRTT", "btnGoRealName", 1);
                // Disabling the button stops repeat taps from logging again or launching a second
                // dialog while the slide-up runs.
                v.setEnabled(false);
                // The timed dismissal is cancelled because dismiss() is called directly below;
                // otherwise dismiss() would run a second time after 3000 ms.
                handler.removeCallbacks(dismissTask);
                // The verification dialog opens on the current top activity, not on the activity
                // the tip was built for, and only while Constants.realNameVerified is false.
                if(!Constants.realNameVerified) {
                    DialogLauncher.show(Utils.getTopActivity(), FullScreenRealNameDialog.class,
                            DialogLauncher.newParams().put("key_show_back", false).
                                    put("key_show_close", true).
                                    put("is_from_remaining_dialog", true));
                }
                dismiss();
            }
        });
        container.addView(goRealNameButton);

        windowManager = activity.getWindowManager();
        // A TYPE_APPLICATION window over the activity. The flags assigned just below replace those
        // passed here: not focusable, so key input stays with the activity; not touch-modal, so
        // touches outside the banner reach the windows behind it; plus fullscreen.
        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        windowParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Centred horizontally and placed 60 px below the top edge; x of 0 adds no sideways offset
        // from centre.
        windowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        windowParams.x = 0;
        windowParams.y = 60;
    }

    public void show() {
        try{
            // measure(0, 0) passes UNSPECIFIED specs, so getMeasuredHeight() is known before the
            // first layout pass. Both the slide-in start and dismiss() use that height.
            container.measure(0 ,0);
            windowManager.addView(container, windowParams);

            // Starts one full height above the final spot and decelerates to 0 over 500 ms; for a
            // 120 px banner the motion runs from -120 to 0.
            ObjectAnimator showAnimator = ObjectAnimator.ofFloat(container, "translationY", -container.getMeasuredHeight(), 0.0F);
            showAnimator.setInterpolator(new DecelerateInterpolator());
            showAnimator.setDuration(500L);
            showAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Both timers start only once the slide-in has completed, so the 3000 ms
                    // display time is counted from the end of the animation.
                    handler.postDelayed(updatePositionTask, 500);
                    handler.postDelayed(dismissTask, 3000);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            showAnimator.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
