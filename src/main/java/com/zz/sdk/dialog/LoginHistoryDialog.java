/*
 * Shows one remembered account, read from the "key_user" extra, on the account-centre layout with
 * its single button relabelled to log in again. Pressing it replaces this dialog on the
 * DialogLauncher stack with UnrealLoginDialog and passes along what buildArgs() returns.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.lib.widget.fancybuttons.FancyButton;
import com.zz.sdk.model.SdkUser;
import com.zz.sdk.util.DialogHelper;

/**
 * 登录记录：the account given under "key_user"; logging in again goes back to the login methods.
 */
public class LoginHistoryDialog extends BaseViewDialog {

    public LoginHistoryDialog(Activity activity) {
        super(activity);
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_dialog_account_center;
    }

    @Override
    void initViews() {
        setTitle(R.string.zzsdk_login_history);
        // getExtra may give null when no user was passed; the account line then shows an empty
        // string instead of failing.
        SdkUser user = getExtra("key_user");
        DialogHelper.setUserTypeIcon((ImageView) findViewById(R.id.icon_user_type_img), 0);
        ((TextView) findViewById(R.id.account_txt)).setText(user == null ? "" : user.getAccount());
        FancyButton loginButton = findViewById(R.id.confirm_btn);
        loginButton.setText(getString(R.string.zzsdk_login_again));
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (getViewId(v) == R.id.confirm_btn) {
            // replace is true, so this dialog is dismissed rather than hidden and does not come
            // back when the login dialog closes.
            DialogLauncher.show(activity, UnrealLoginDialog.class, buildArgs(), true);
        }
    }

    @Override
    public String toString() {
        return "LHD";
    }
}
