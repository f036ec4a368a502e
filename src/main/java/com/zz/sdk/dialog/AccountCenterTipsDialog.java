package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zz.sdk.R;

/**
 * 账号中心提示：where the account centre is and what it does.
 */
public class AccountCenterTipsDialog extends BaseViewDialog {

    public AccountCenterTipsDialog(Activity activity) {
        super(activity);
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_real_name_tip;
    }

    @Override
    void initViews() {
        setTitle(R.string.zzsdk_account_center);
        ((TextView) findViewById(R.id.realname_tip_info)).setText(getString(R.string.zzsdk_account_center_tips));
        findViewById(R.id.realname_tip_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (getViewId(v) == R.id.realname_tip_confirm) {
            closeDialog();
        }
    }

    @Override
    public String toString() {
        return "ACTD";
    }
}
