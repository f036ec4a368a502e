/*
 * Dialog that shows the apply and execute times from Constants.accountCancelInfo and offers two
 * buttons. initData() reads the login result, two login-mode flags and the main layout from the
 * launch params. The next button sends revokeAccountCancel with the current token. Its response
 * goes through dispatchResult() to handleResult() on the UI thread, which either finishes the
 * login or shows an error. The switch button clears the session and opens the login history
 * dialog.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.entity.result.LoginResult2;
import com.zz.sdk.layout.MainLayout;
import com.zz.sdk.model.AccountCancelInfo;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.util.Constants;
import com.zz.sdk.util.DialogHelper;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.Utils;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.SessionManager;

import java.util.Map;

public class UnLogoutNoticeDialog extends BaseViewDialog {
    /**
     * Static, so the size computed by the first instance is reused by every later instance for as
     * long as the class stays loaded.
     */
    private static int dialogWidth;
    private static int dialogHeight;
    private boolean isFastMode;
    private boolean isPhoneLogin;
    private LoginResult2 loginResult;
    private MainLayout mainLayout;
    private AccountCancelInfo cancelInfo;

    public UnLogoutNoticeDialog(Activity activity) {
        this(activity, ResourceHelper.getResId(activity, R.style.ZZThemeCustomDialog));
    }

    public UnLogoutNoticeDialog(Activity activity, int style) {
        super(activity, style);
    }

    /**
     * A null or failed result goes to DialogHelper.showError and stops there. Only success
     * finishes the login, using the loginResult, the loginHandler listener and the fast-mode and
     * phone-login flags stored by initData().
     */
    private void handleResult(BaseResult result) {
        if (result == null || !result.isSuccess()) {
            DialogHelper.showError(activity, result, null);
            return;
        }
        AccountInfoHelper.completeLogin(activity, loginResult, loginHandler.getListener(), isFastMode, isPhoneLogin);
    }

    private void dispatchResult(BaseResult result) {
        // Posts handling to the UI thread, because handleResult() shows dialogs or completes the
        // login.
        Utils.runOnUiThread(() -> handleResult(result));
    }

    @Override
    public void initData(Map<String, Object> params){
        super.initData(params);
        loginResult = getExtra("result_auth_login");
        isFastMode = getExtra("is_fast_mode", false);
        isPhoneLogin = getExtra("is_phone_login", false);
        mainLayout = getExtra("key_layout_main");
    }

    @Override
    public int getDialogHeight() {
        if (dialogHeight > 0) {
            return dialogHeight;
        }

        // 0.8, 最高270
        float densityScale = 480F / displayMetrics.densityDpi;
        if (densityScale > 1.0F) {
            densityScale = 1.0F;
        }

        int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        dialogHeight = (int) (0.8 * (minSide * densityScale));
        dialogHeight = Math.min(dialogHeight, dp2px(270.0F));
        if (dialogHeight > minSide)
            dialogHeight = minSide;
        return dialogHeight;
    }

    @Override
    public int getDialogWidth() {
        if (dialogWidth > 0) {
            return dialogWidth;
        }

        // 0.9, 最高360
        float densityScale = 480F / displayMetrics.densityDpi;
        if (densityScale > 1.0F) {
            densityScale = 1.0F;
        }

        int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        dialogWidth = (int) (0.9 * (minSide * densityScale));
        dialogWidth = Math.min(dialogWidth, dp2px(360.0F));
        // The final clamp keeps the width no larger than the shorter screen side.
        if (dialogWidth > minSide)
            dialogWidth = minSide;
        return dialogWidth;
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_dialog_un_logout_notice;
    }

    @Override
    public void onBackPressed(){
        // do nothing
    }


    @Override
    public void onClick(View view){
        super.onClick(view);
        int id = getViewId(view);
        if (id == R.id.next_btn) {
            // The response reaches handleResult() through dispatchResult().
            RequestManager.getInstance().revokeAccountCancel(this.activity, AccountInfoHelper.getInstance(this.activity).getToken(), "1", this::dispatchResult);
        } else if (id == R.id.switch_account_btn) {
            // The session is marked logged out and reset before the history dialog opens. That
            // dialog receives the current user and the main layout taken from initData().
            SessionManager.getInstance().setLoggedIn(false);
            SessionManager.getInstance().reset();
            DialogLauncher.show(activity, LoginHistoryDialog.class,
                    DialogLauncher.newParams().put("key_user", AccountInfoHelper.getInstance(this.activity).currentUser)
                            .put("key_layout_main", mainLayout), true);
        }
    }

    @Override
    void initViews(){
        this.setTitle(R.string.zzsdk_kindly_reminder);

        cancelInfo = Constants.accountCancelInfo;
        TextView applyTimeText = findViewById(R.id.apply_time_txt);
        TextView executeTimeText = findViewById(R.id.execute_time_txt);
        // A time of -1 skips formatting, so the text view keeps whatever text the layout gives it.
        long time = cancelInfo.getApplyTime();
        if (time != -1) {
            applyTimeText.setText(String.format(getString(R.string.zzsdk_apply_time), Utils.formatTime("yyyy年MM月dd日  HH时mm分ss秒", time)));
        }
        time = cancelInfo.getExecuteTime();
        if (time != -1) {
            executeTimeText.setText(String.format(getString(R.string.zzsdk_execute_time), Utils.formatTime("yyyy年MM月dd日  HH时mm分ss秒", time)));
        }
        findViewById(R.id.next_btn).setOnClickListener(this);
        findViewById(R.id.switch_account_btn).setOnClickListener(this);
    }

    @Override
    public String toString() {
        return "ULND";
    }
}
