package com.zz.sdk.dialog;

import android.app.Activity;

import com.zz.sdk.R;

/**
 * 认证中：the government real-name check is pending; payment waits for it. The text comes from "gov_authing_tips".
 */
public class GovAuthingDialog extends TipTextDialog {

    public GovAuthingDialog(Activity activity) {
        super(activity, R.string.zzsdk_gov_authing_title);
    }

    @Override
    CharSequence getTipText() {
        return getExtra("gov_authing_tips", "");
    }

    @Override
    void onConfirm() {
        DialogLauncher.closeAll(activity);
    }

    @Override
    public String toString() {
        return "GAD";
    }
}
