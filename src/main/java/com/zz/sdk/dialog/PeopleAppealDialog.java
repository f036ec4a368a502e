/*
 * Tip dialog with a fixed customer-service text taken from resources; its button closes only this
 * dialog through closeDialog().
 */
package com.zz.sdk.dialog;

import android.app.Activity;

import com.zz.sdk.R;

/**
 * 人工申诉：how to reach customer service.
 */
public class PeopleAppealDialog extends TipTextDialog {

    public PeopleAppealDialog(Activity activity) {
        super(activity, R.string.zzsdk_people_appeal);
    }

    @Override
    CharSequence getTipText() {
        return getString(R.string.zzsdk_people_appeal_tips);
    }

    @Override
    void onConfirm() {
        closeDialog();
    }

    @Override
    public String toString() {
        return "PAD";
    }
}
