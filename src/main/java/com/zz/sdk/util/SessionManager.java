package com.zz.sdk.util;

import android.app.Activity;

import com.zz.sdk.dialog.AccountCenterDialog;
import com.zz.sdk.dialog.DialogLauncher;
import com.zz.sdk.dialog.UnLogoutNoticeDialog;
import com.zz.sdk.entity.result.LoginResult2;
import com.zz.sdk.listener.ResultListener;

/**
 * The login session: whether someone is logged in, and what finishes a login.
 */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();
    private boolean loggedIn;

    public static SessionManager getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Forgets the logged-in account.
     */
    public void reset() {
        loggedIn = false;
        AccountInfoHelper.getInstance(Utils.getContext()).clear();
        Constants.loginRecord = null;
        Constants.accountCancelInfo = null;
        Constants.realNameVerified = false;
    }

    /**
     * Shows, in place of the SDK dialogs, the notice of a login whose cancellation is pending.
     */
    public void showCancelNotice(LoginResult2 login, boolean isFastMode, boolean isPhoneLogin) {
        Utils.runOnUiThread(() -> {
            Activity top = Utils.getTopActivity();
            DialogLauncher.closeAll(top);
            DialogLauncher.show(top, UnLogoutNoticeDialog.class, DialogLauncher.newParams().put("result_auth_login", login)
                    .put("is_fast_mode", isFastMode).put("is_phone_login", isPhoneLogin));
        });
    }

    /**
     * Finishes a login: closes the SDK dialogs and shows the account centre on the top activity.
     */
    public ResultListener getListener() {
        return result -> Utils.runOnUiThread(() -> {
            Activity top = Utils.getTopActivity();
            DialogLauncher.closeAll(top);
            DialogLauncher.show(top, AccountCenterDialog.class, DialogLauncher.newParams());
        });
    }
}
