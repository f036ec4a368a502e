/*
 * Shows a modal reminder with a title, a tip message and an optional remaining-time line, all
 * taken from extras, and closes the launcher's dialogs when its confirm button is pressed.
 * initData pulls the listener, texts and title from the extras before initViews fills the views,
 * falling back to a default title when none is given. The size methods derive a width and height
 * from the screen's short side and density, cap them in dp and cache them in static fields. Back
 * presses are ignored, so the confirm button is the only way out that this class provides.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.lib.widget.fancybuttons.FancyButton;
import com.zz.sdk.listener.IFancyButtonClickListener;
import com.zz.sdk.util.ResourceHelper;

import java.util.Map;

/**
 * <p>describe：实名信息弹出对话框</p>
 */
public class RealNameTipDialog extends BaseViewDialog {

    /**
     * Static caches shared by every instance; -1 means not yet computed, and once set the first
     * computed size is reused by all later dialogs of this class.
     */
    private static int dialogWidth = -1;
    private static int dialogHeight = -1;

    private IFancyButtonClickListener confirmListener;

    private TextView tipInfoText;
    private TextView surplusText;
    private FancyButton confirmButton;
    private String tipsText;
    private String surplusTime;
    private String titleText;

    public RealNameTipDialog(Activity activity) {
        this(activity, ResourceHelper.getResId(activity, R.style.ZZThemeCustomDialog));
    }

    public RealNameTipDialog(Activity activity, int theme) {
        super(activity, theme);
    }

    /**
     * 获取对话框宽度
     *
     * @return 返回宽度
     */
    @Override
    public int getDialogWidth() {
        if (dialogWidth > 0) {
            return dialogWidth;
        }
        // The scale is 720/densityDpi clamped to at most 1. At 480 dpi, 1.5 is clamped to 1, and a
        // 1080 px short side gives 864 before the dp2px(270) cap. At 960 dpi, the scale is 0.75,
        // giving 648.
        float scale = 720f / displayMetrics.densityDpi > 1 ? 1 : 720f / displayMetrics.densityDpi;
        int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        dialogWidth = (int) (minSide * scale * 0.8);
        dialogWidth = Math.min(dialogWidth, dp2px(270));
        if (dialogWidth > minSide) {
            dialogWidth = minSide;
        }
        return dialogWidth;
    }

    /**
     * 获取对话框高度
     *
     * @return 返回高度
     */
    @Override
    public int getDialogHeight() {
        if (dialogHeight > 0) {
            return dialogHeight;
        }
        float scale = 720f / displayMetrics.densityDpi > 1 ? 1 : 720f / displayMetrics.densityDpi;
        int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Height uses the same scale with 0.9: 1080 × 1 × 0.9 = 972 before the dp2px(326) cap.
        dialogHeight = (int) (minSide * scale * 0.9);
        dialogHeight = Math.min(dialogHeight, dp2px(326));
        if (dialogHeight > minSide) {
            dialogHeight = minSide;
        }
        return dialogHeight;
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_real_name_tip;
    }

    @Override
    public void initData(Map<String, Object> extras) {
        super.initData(extras);
        // Every extra is optional: without a listener, confirm only closes dialogs, and a missing
        // tip or title leaves the layout text or the default title.
        confirmListener = getExtra("fancy_button_listener");
        tipsText = getExtra("realNameTips");
        surplusTime = getExtra("surplus_time");
        titleText = getExtra("realNameTitle");
    }

    @Override
    void initViews() {
        if (TextUtils.isEmpty(titleText)) {
            this.setTitle(R.string.zzsdk_kindly_reminder);
        } else {
            this.setTitle(titleText);
        }
        tipInfoText = (TextView) findViewById(R.id.realname_tip_info);
        // A null or empty tip leaves the tip view's text as inflated.
        if (!TextUtils.isEmpty(tipsText)) {
            tipInfoText.setText(tipsText);
        }
        surplusText = (TextView) findViewById(R.id.real_name_surplus);
        // 剩余时长，冒号后的部分高亮显示
        if (!TextUtils.isEmpty(surplusTime)) {
            surplusText.setVisibility(View.VISIBLE);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(surplusTime);
            // For "剩余：10分钟" the span starts at index 3, just after the full-width colon at index
            // 2, and runs to the end; without a full-width colon indexOf gives -1, so the whole
            // string is highlighted.
            builder.setSpan(
                new ForegroundColorSpan(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_highlight_button_text_color))),
                surplusTime.indexOf("：") + 1, surplusTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            surplusText.setText(builder);
        }
        confirmButton = (FancyButton) findViewById(R.id.realname_tip_confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = getViewId(v);
        if (id == R.id.realname_tip_confirm) {
            // The launcher's dialogs are closed first, and the listener runs after closeAll
            // returns.
            DialogLauncher.closeAll(activity);
            if (confirmListener != null) {
                confirmListener.onClick();
            }
        }
    }

    /**
     * Overridden without calling super, so the back key does nothing while this dialog is shown.
     */
    @Override
    public void onBackPressed() {
        // 不允许返回
    }

    @Override
    public String toString() {
        return "RNTD";
    }
}
