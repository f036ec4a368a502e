package com.zz.sdk.dialog;

import android.app.Activity;

import com.zz.sdk.R;

/**
 * Tells the user that paying needs a real name; its button opens the real-name form with this dialog's data.
 */
public class PreRealNameDialog extends TipTextDialog {

    public PreRealNameDialog(Activity activity) {
        super(activity, R.string.zzsdk_kindly_reminder);
    }

    @Override
    CharSequence getTipText() {
        return getString(R.string.zzsdk_pre_real_name_tips);
    }

    @Override
    void onConfirm() {
        DialogLauncher.show(activity, FullScreenRealNameDialog.class, buildArgs(), true);
    }

    @Override
    public String toString() {
        return "PRND";
    }
}
