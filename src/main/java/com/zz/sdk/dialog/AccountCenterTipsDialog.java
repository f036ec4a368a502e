/*
 * Supplies the tip text for a TipTextDialog titled with the account-centre string; confirming only
 * closes it.
 */
package com.zz.sdk.dialog;

import android.app.Activity;

import com.zz.sdk.R;

/**
 * 账号中心提示：where the account centre is and what it does.
 */
public class AccountCenterTipsDialog extends TipTextDialog {

    public AccountCenterTipsDialog(Activity activity) {
        super(activity, R.string.zzsdk_account_center);
    }

    @Override
    CharSequence getTipText() {
        return getString(R.string.zzsdk_account_center_tips);
    }

    @Override
    void onConfirm() {
        closeDialog();
    }

    @Override
    public String toString() {
        return "ACTD";
    }
}
