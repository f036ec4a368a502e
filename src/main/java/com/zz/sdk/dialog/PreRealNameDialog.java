package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zz.sdk.R;

/**
 * Tells the user that paying needs a real name; its button opens the real-name form with this dialog's data.
 */
public class PreRealNameDialog extends BaseViewDialog {

    public PreRealNameDialog(Activity activity) {
        super(activity);
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_real_name_tip;
    }

    @Override
    void initViews() {
        setTitle(R.string.zzsdk_kindly_reminder);
        ((TextView) findViewById(R.id.realname_tip_info)).setText(getString(R.string.zzsdk_pre_real_name_tips));
        findViewById(R.id.realname_tip_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (getViewId(v) == R.id.realname_tip_confirm) {
            DialogLauncher.show(activity, FullScreenRealNameDialog.class, buildArgs(), true);
        }
    }

    @Override
    public String toString() {
        return "PRND";
    }
}
