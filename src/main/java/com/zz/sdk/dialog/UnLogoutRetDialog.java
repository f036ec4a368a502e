/*
 * Dialog with a fixed title, one line showing the current time as the execute time, and a confirm
 * button. The button closes CustomNoticeDialog and then calls DialogLauncher.closeAll on the
 * activity. The back key is ignored, and the size comes from the same cached screen-based
 * computation as the sibling dialogs.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.lib.widget.fancybuttons.FancyButton;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.Utils;

public class UnLogoutRetDialog extends BaseViewDialog {
    private static int dialogWidth;
    private static int dialogHeight;

    public UnLogoutRetDialog(Activity activity) {
        this(activity, ResourceHelper.getResId(activity, R.style.ZZThemeCustomDialog));
    }

    public UnLogoutRetDialog(Activity activity, int style) {
        super(activity, style);
    }

    @Override
    public int getDialogHeight() {
        if (dialogHeight > 0) {
            return dialogHeight;
        }

        // 0.8, 最高270
        float densityScale = 480F / displayMetrics.densityDpi;
        if (densityScale > 1.0F) {
            densityScale = 1.0F;
        }

        int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        dialogHeight = (int) (0.8 * (minSide * densityScale));
        dialogHeight = Math.min(dialogHeight, dp2px(270.0F));
        if (dialogHeight > minSide)
            dialogHeight = minSide;
        return dialogHeight;
    }

    @Override
    public int getDialogWidth() {
        if (dialogWidth > 0) {
            return dialogWidth;
        }

        // 0.9, 最高360
        float densityScale = 480F / displayMetrics.densityDpi;
        if (densityScale > 1.0F) {
            densityScale = 1.0F;
        }

        int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        dialogWidth = (int) (0.9 * (minSide * densityScale));
        dialogWidth = Math.min(dialogWidth, dp2px(360.0F));
        if (dialogWidth > minSide)
            dialogWidth = minSide;
        return dialogWidth;
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_dialog_un_logout_ret;
    }

    @Override
    public void onBackPressed(){
        // do nothing
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = getViewId(view);
        if (id == R.id.confirm_btn) {
            // CustomNoticeDialog is closed by name before the general closeAll call on the same
            // activity.
            DialogLauncher.closeDialog(activity, CustomNoticeDialog.class);
            DialogLauncher.closeAll(activity);
        }
    }

    @Override
    void initViews() {
        this.setTitle("撤销注销账号");

        TextView executeTimeText = findViewById(R.id.execute_time_txt);
        // The time shown is the device clock at the moment the views are built, formatted with the
        // pattern given here.
        executeTimeText.setText(String.format(getString(R.string.zzsdk_execute_time), Utils.formatTime("yyyy年MM月dd日  HH时mm分ss秒", System.currentTimeMillis())));

        FancyButton next = findViewById(R.id.confirm_btn);
        next.setOnClickListener(this);
    }

    @Override
    public String toString() {
        return "ULRD";
    }
}
