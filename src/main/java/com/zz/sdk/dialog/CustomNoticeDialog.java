/*
 * Confirmation dialog for logout requests. KEY_NOTICE_TYPE picks one of three cases: main-account
 * logout (1), sub-account logout (0) or cancelling a sub-account logout (2). The type sets the
 * title, the message and the request the confirm button sends. initData reads the extras,
 * including a temporary access token and a sub uid, which initViews and the requests then use. The
 * confirm button can be held disabled behind a countdown. A java.util.Timer drives it, and each
 * tick is posted to `handler`. Request callbacks are moved onto the UI thread, hide the loading
 * state and open LogoutRetDialog, UnLogoutRetDialog or an error dialog.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.entity.result.SubAccountListResult;
import com.zz.sdk.lib.widget.fancybuttons.FancyButton;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.util.DialogHelper;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.Utils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CustomNoticeDialog extends BaseViewDialog {
    /**
     * Static, so the first computed size is reused by every later instance of the class; 0 means
     * not yet computed.
     */
    private static int dialogWidth;
    private static int dialogHeight;

    private Timer countDownTimer = null;
    /**
     * Ticks remaining before the confirm button is enabled. It is reset to 6 on reaching 0,
     * because startCountDown does not reset it.
     */
    private int countDown = 6;

    private FancyButton sureButton, considerButton;

    private int noticeType;
    private boolean showCountDown = false;
    private boolean showOnlyButton = false;

    private String tempAccessToken, subUid;

    public CustomNoticeDialog(Activity activity) {
        this(activity, ResourceHelper.getResId(activity, R.style.ZZThemeCustomDialog));
    }

    public CustomNoticeDialog(Activity activity, int theme) {
        super(activity, theme);
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);

        // With the default of -1, no title or message is set and the confirm button sends no
        // request.
        noticeType = this.getExtra("KEY_NOTICE_TYPE", -1);
        showCountDown = getExtra("KEY_BUTTON_SHOW_COUNT_DOWN", false);
        showOnlyButton = getExtra("KEY_SHOW_ONLY_BUTTON", false);

        // Used by all three requests and null when the extra is absent.
        tempAccessToken = getExtra("KEY_TEMP_ACCESS_TOKEN", null);
        subUid = getExtra("sub_uid", null);
    }

    @Override
    public int getDialogWidth() {
        if (dialogWidth > 0) {
            return dialogWidth;
        }

        // Scales down on screens denser than 480 dpi. At 640 dpi the scale is 0.75; with a 1080
        // px shorter side this gives 1080 × 0.75 × 0.8 = 648, then the smaller of that and
        // dp2px(270).
        float scale = 480f / displayMetrics.densityDpi;

        // Clamps to 1 so screens at or below 480 dpi use the full factor, e.g. 320 dpi gives 1.5,
        // clamped to 1.
        float densityScale = scale > 1f ? 1f : scale;

        // Using the shorter side gives the same size in portrait and landscape.
        int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        dialogWidth = Math.min((int) (minSide * densityScale * 0.8), dp2px(270.0F));

        if (dialogWidth > minSide) {
            dialogWidth = minSide;
        }

        return dialogWidth;
    }

    @Override
    public int getDialogHeight() {
        if (dialogHeight > 0) {
            return dialogHeight;
        }

        float scale = 480f / displayMetrics.densityDpi;

        float densityScale = scale > 1f ? 1f : scale;

        int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // Same scaling with 0.9 and dp2px(360). At 640 dpi and 1080 px: 1080 × 0.75 × 0.9 = 729
        // before the cap.
        dialogHeight = Math.min((int) (minSide * densityScale * 0.9), dp2px(360.0F));

        if (dialogHeight > minSide) {
            dialogHeight = minSide;
        }

        return dialogHeight;
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_dialog_custom_notice;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int viewId = getViewId(view);
        if (viewId == R.id.sure_logout_btn) {
            // Every result handler hides this loading state, and requestSubAccountLogout hides it
            // itself when no request is sent.
            showLoading(null, true);
            if (noticeType == 0) {
                requestSubAccountLogout();
            } else if (noticeType == 1) {
                requestLogout();
            } else if (noticeType == 2) {
                requestCancelLogout();
            }
        } else if (viewId == R.id.consider_btn) {
            // Closing sends no request.
            closeDialog();
        }
    }

    @Override
    void initViews() {
        String message = "";
        if (noticeType == 1) {
            setTitle("申请注销通行证须知");
            message = getString(R.string.zzsdk_logout_pass_card_tips);
        } else if (noticeType == 0) {
            setTitle("申请注销小号须知");
            message = getString(R.string.zzsdk_logout_sub_account_tips);

        } else if (noticeType == 2) {
            setTitle("撤销须知");
            message = getString(R.string.zzsdk_un_logout_sub_account_tips);

        }
        ((TextView) findViewById(R.id.logout_tips_txt)).setText(message);
        sureButton = (FancyButton) findViewById(R.id.sure_logout_btn);
        sureButton.setOnClickListener(this);

        considerButton = (FancyButton) findViewById(R.id.consider_btn);
        considerButton.setOnClickListener(this);

        if (showCountDown) {
            // The countdown text is set here unformatted. The first tick runs at once and replaces
            // it with a formatted count.
            sureButton.setText(getString(R.string.zzsdk_i_know2_with_count_down));
            sureButton.setEnabled(false);
            sureButton.setDisabledBackgroundColor(Color.parseColor("#B7B7B7"));

            startCountDown();
        }

        if (showOnlyButton) {
            // This leaves confirm as the only action in the dialog.
            considerButton.setVisibility(View.GONE);
        }
    }

    @Override
    public String toString() {
        return "CND";
    }

    // 注销账号，主账号
    private void requestLogout() {
        // The "0" argument here and in requestSubAccountLogout, against "1" in
        // requestCancelLogout, is the only difference between a sub-account logout and its
        // cancellation.
        RequestManager.getInstance().logout(this.activity, tempAccessToken, "0", result -> dispatchLogoutResult(result));
    }

    private void requestSubAccountLogout() {
        // With no sub uid no request goes out, so no result handler will hide the loading state
        // and it is hidden here.
        if (TextUtils.isEmpty(subUid)) {
            Utils.showToast("没有小号信息，无法操作");

            hideLoading();
            return;
        }

        RequestManager.getInstance().logoutSubAccount(this.activity, tempAccessToken, "0", subUid, result -> dispatchSubLogoutResult(result));
    }

    // 启动定时器
    private void startCountDown() {
        // Cancels any earlier timer so that only one timer updates the button.
        stopCountDown();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer thread, so the count and the button are updated in
                // code posted to the handler; a tick posted before the countdown stopped is dropped.
                handler.post(() -> updateCountDown());
            }

            private void updateCountDown() {
                try {
                    if (countDownTimer == null) return;
                    --countDown;
                    // Trace: starting from 6, the first tick shows 5, and the sixth tick reaches 0
                    // about five seconds after start.
                    sureButton.setText(String.format(getString(R.string.zzsdk_i_know2_with_count_down), countDown));

                    // At zero the timer stops, and the button gets its plain text, becomes enabled
                    // and is restyled with the main colors.
                    if (countDown == 0) {
                        stopCountDown();

                        sureButton.setText(getString(R.string.zzsdk_i_know2));
                        sureButton.setEnabled(true);
                        sureButton.setTextColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_main_visual_color)));
                        sureButton.setBackgroundColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_main_visual_color)));
                        sureButton.setPressedBackgroundColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_main_button_deep_bg_color)));
                        countDown = 6;
                    }
                } catch (Exception e) {
                }
            }
        };

        countDownTimer = new Timer();

        // A delay of 0 and a period of 1000 ms mean the first tick is immediate and the next ones
        // come one second apart.
        countDownTimer.schedule(task, 0, 1000);
    }

    private void stopCountDown() {
        if (countDownTimer != null) {
            // cancel drops pending runs, and clearing the field makes any tick already posted to
            // `handler` return early.
            countDownTimer.purge();
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    // 注销账号，小号提交撤销
    private void requestCancelLogout() {
        // Unlike requestSubAccountLogout, this path sends the request without checking subUid for
        // emptiness.
        RequestManager.getInstance().logoutSubAccount(this.activity, tempAccessToken, "1", subUid, result -> dispatchUnLogoutResult(result));
    }

    private void handleLogoutResult(BaseResult result) {
        hideLoading();
        // Success requires a SubAccountListResult with at least one entry, whose first entry
        // supplies the apply and execute times.
        if (result != null && result.isSuccess()) {
            SubAccountListResult listResult = (SubAccountListResult) result;

            DialogLauncher.show(this.activity, LogoutRetDialog.class,
                    buildArgs().put("key_show_back", false)
                            .put("sdk_logout_is_success", true)
                            .put("apply_time", listResult.getSubAccounts().get(0).getApplyTime())
                            .put("execute_time", listResult.getSubAccounts().get(0).getExecuteTime()));
        } else {
            // Stays -1 when the result is not a list result or the list is empty.
            long lastApplyTime = -1;
            if (result instanceof SubAccountListResult) {
                SubAccountListResult listResult = (SubAccountListResult) result;
                if (listResult.getSubAccounts().size() > 0) {
                    lastApplyTime = listResult.getSubAccounts().get(0).getApplyTime();
                }
            }

            DialogLauncher.show(this.activity, LogoutRetDialog.class,
                    buildArgs().put("key_show_back", false)
                            .put("sdk_logout_is_success", false)
                            .put("error_desc", result != null ? result.mErrorDesc : "")
                            .put("last_apply_time", lastApplyTime));
        }
    }

    private void onLogoutResult(BaseResult result) {
        // Both main-account and sub-account logout display their outcome through this shared
        // handler.
        handleLogoutResult(result);
    }

    private void dispatchLogoutResult(BaseResult result) {
        // Results are posted to the UI thread before the handler shows any dialog.
        Utils.runOnUiThread(() -> onLogoutResult(result));
    }

    private void onSubLogoutResult(BaseResult result) {
        handleLogoutResult(result);
    }

    private void dispatchSubLogoutResult(BaseResult result) {
        Utils.runOnUiThread(() -> onSubLogoutResult(result));
    }

    private void handleUnLogoutResult(BaseResult result) {
        hideLoading();

        // Success opens UnLogoutRetDialog. Otherwise DialogHelper receives the result as is, which
        // may be null.
        if (result != null && result.isSuccess()) {
            DialogLauncher.show(this.activity, UnLogoutRetDialog.class,
                    buildArgs().put("key_show_back", false));
        } else {
            // 显示错误
            DialogHelper.showError(activity, result, null);
        }
    }

    private void dispatchUnLogoutResult(BaseResult result) {
        Utils.runOnUiThread(() -> handleUnLogoutResult(result));
    }
}
