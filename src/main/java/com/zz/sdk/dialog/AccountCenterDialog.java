/*
 * Shows the logged-in account's type icon and name inside the shared dialog frame; the confirm
 * button closes it.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.DialogHelper;

/**
 * 账号中心：shows the logged-in account after a login.
 */
public class AccountCenterDialog extends BaseViewDialog {

    public AccountCenterDialog(Activity activity) {
        super(activity);
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_dialog_account_center;
    }

    @Override
    void initViews() {
        setTitle(R.string.zzsdk_account_center);
        // The icon and the text both come from the one helper instance for this activity.
        AccountInfoHelper helper = AccountInfoHelper.getInstance(activity);
        DialogHelper.setUserTypeIcon((ImageView) findViewById(R.id.icon_user_type_img), helper.getUserType());
        ((TextView) findViewById(R.id.account_txt)).setText(helper.getAccount());
        findViewById(R.id.confirm_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class handles back and close first; any other id, confirm included, falls
        // through to the check below.
        super.onClick(v);
        if (getViewId(v) == R.id.confirm_btn) {
            closeDialog();
        }
    }

    @Override
    public String toString() {
        // A fixed short tag replaces the default class name and hash.
        return "ACD";
    }
}
