package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zz.sdk.R;

/**
 * 认证中：the government real-name check is pending; payment waits for it. The text comes from "gov_authing_tips".
 */
public class GovAuthingDialog extends BaseViewDialog {

    public GovAuthingDialog(Activity activity) {
        super(activity);
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_real_name_tip;
    }

    @Override
    void initViews() {
        setTitle(R.string.zzsdk_gov_authing_title);
        ((TextView) findViewById(R.id.realname_tip_info)).setText((String) getExtra("gov_authing_tips", ""));
        findViewById(R.id.realname_tip_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (getViewId(v) == R.id.realname_tip_confirm) {
            DialogLauncher.closeAll(activity);
        }
    }

    @Override
    public String toString() {
        return "GAD";
    }
}
