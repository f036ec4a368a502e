package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zz.sdk.R;

/**
 * A title, a tip text and one button, on the real-name tip layout; subclasses give the text and
 * what the button does.
 */
abstract class TipTextDialog extends BaseViewDialog {
    private final int titleId;

    TipTextDialog(Activity activity, int titleId) {
        super(activity);
        this.titleId = titleId;
    }

    abstract CharSequence getTipText();

    abstract void onConfirm();

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_real_name_tip;
    }

    @Override
    void initViews() {
        setTitle(titleId);
        ((TextView) findViewById(R.id.realname_tip_info)).setText(getTipText());
        findViewById(R.id.realname_tip_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (getViewId(v) == R.id.realname_tip_confirm) {
            onConfirm();
        }
    }
}
