package com.zz.sdk.util;

import android.app.Activity;

import com.zz.sdk.dialog.AccountCenterDialog;
import com.zz.sdk.dialog.DialogLauncher;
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
