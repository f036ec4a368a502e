/*
 * Shows the outcome of an account logout from launch extras: when "sdk_logout_is_success" is true
 * the two text lines hold the apply and execute times, otherwise the first holds "error_desc" and
 * the second the last apply time or nothing. Every time goes through Utils.formatTime with
 * TIME_FORMAT. The button closes the whole dialog stack through DialogLauncher.closeAll.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.util.Utils;

/**
 * 注销结果：the apply and execute times of a logout, or its error (with the last apply time when
 * there is one). Its button closes every dialog.
 */
public class LogoutRetDialog extends BaseViewDialog {
    /**
     * Pattern handed to Utils.formatTime for every time this dialog shows.
     */
    private static final String TIME_FORMAT = "yyyy年MM月dd日  HH时mm分ss秒";

    public LogoutRetDialog(Activity activity) {
        super(activity);
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_dialog_logout_ret;
    }

    @Override
    void initViews() {
        setTitle(R.string.zzsdk_logout_result);
        TextView applyText = findViewById(R.id.apply_time_txt);
        TextView executeText = findViewById(R.id.execute_time_txt);
        if (getExtra("sdk_logout_is_success", false)) {
            // -1 is only the fallback for a missing extra; on the success path it is formatted
            // like any other value.
            long applyTime = getExtra("apply_time", -1L);
            long executeTime = getExtra("execute_time", -1L);
            applyText.setText(String.format(getString(R.string.zzsdk_apply_time), Utils.formatTime(TIME_FORMAT, applyTime)));
            executeText.setText(String.format(getString(R.string.zzsdk_execute_time), Utils.formatTime(TIME_FORMAT, executeTime)));
        } else {
            applyText.setText((String) getExtra("error_desc", ""));
            long lastApplyTime = getExtra("last_apply_time", -1L);
            // Here -1 means there is no earlier application: the second line is hidden instead of
            // showing a formatted default, so an error with no "last_apply_time" shows just the
            // error text.
            if (lastApplyTime == -1) {
                executeText.setVisibility(View.GONE);
            } else {
                executeText.setText(String.format(getString(R.string.zzsdk_apply_time), Utils.formatTime(TIME_FORMAT, lastApplyTime)));
            }
        }
        findViewById(R.id.confirm_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (getViewId(v) == R.id.confirm_btn) {
            // Closes every dialog on the stack, not only this one.
            DialogLauncher.closeAll(activity);
        }
    }

    @Override
    public String toString() {
        return "LRD";
    }
}
