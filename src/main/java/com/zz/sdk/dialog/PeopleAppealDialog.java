package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zz.sdk.R;

/**
 * 人工申诉：how to reach customer service.
 */
public class PeopleAppealDialog extends BaseViewDialog {

    public PeopleAppealDialog(Activity activity) {
        super(activity);
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_real_name_tip;
    }

    @Override
    void initViews() {
        setTitle(R.string.zzsdk_people_appeal);
        ((TextView) findViewById(R.id.realname_tip_info)).setText(getString(R.string.zzsdk_people_appeal_tips));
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
        return "PAD";
    }
}
