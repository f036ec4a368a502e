/*
 * Shows a full-screen page with the logged-in account's real-name status and an action button,
 * both driven by a status code passed in the extras. initData reads the code before initViews
 * builds the views, and initViews ends by calling updateStatusView, which colors the status label
 * and sets the button text and enabled state for that code. onClick branches on the same code:
 * code 0 opens the real-name dialog, code 2 opens the modify dialog unless AccountInfoHelper
 * reports an earlier change, and codes 1 and 3 only show a toast. A web view loads the
 * anti-addiction URL from the SDK config, or is hidden when there is none.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.lib.widget.fancybuttons.FancyButton;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.DialogHelper;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.Utils;

import java.util.Map;

/**
 * <p>describe：实名信息弹窗</p>
 */
public class RealNameInfoDialog extends BaseViewDialog {
    private TextView statusText;
    private FancyButton bottomButton;
    private int realNameStatus;

    public RealNameInfoDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getDialogWidth() {
        return LinearLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getDialogHeight() {
        return LinearLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_dialog_real_name_info;
    }

    @Override
    public void initData(Map<String, Object> extras) {
        super.initData(extras);
        // The -1 fallback applies when the key is absent; it matches no case in either switch, so
        // the status views are left as inflated and clicking the button does nothing.
        realNameStatus = getExtra("KEY_REAL_NAME_STATUS", -1); // 0 未实名 1 未成年 2 已成年 3 认证中
    }

    @Override
    void initViews() {
        setupFullScreen();
        setTitle(R.string.zzsdk_realname_info);
        setBackgroundRes(R.color.zzsdk_real_name_status_bg);
        // In landscape the root gets 20 dp of horizontal padding; portrait keeps the layout's own
        // padding.
        if (!Utils.isPortrait(activity)) {
            findViewById(R.id.real_name_info_root).setPadding(dp2px(20), 0, dp2px(20), 0);
        }
        bottomButton = (FancyButton) findViewById(R.id.bottom_btn);
        bottomButton.setOnClickListener(this);
        ImageView userTypeImg = (ImageView) findViewById(R.id.icon_user_type_img);
        DialogHelper.setUserTypeIcon(userTypeImg, AccountInfoHelper.getInstance(activity).getUserType());
        TextView accountText = (TextView) findViewById(R.id.account_txt);
        // The phone number is preferred; the account name is used when the phone is null or empty.
        String realAccount = AccountInfoHelper.getInstance(activity).getPhone();
        if (TextUtils.isEmpty(realAccount)) {
            realAccount = AccountInfoHelper.getInstance(activity).getAccount();
        }
        accountText.setText(realAccount);
        statusText = (TextView) findViewById(R.id.real_name_status);
        WebView antiAddictionWebView = (WebView) findViewById(R.id.anti_addiction_web);
        // Hidden when there is no SDK config or its anti-addiction URL is null or empty; otherwise
        // getSdkConfig is called again to load the page.
        if (Utils.getSdkConfig() == null || TextUtils.isEmpty(Utils.getSdkConfig().getAntiAddictionUrl())) {
            antiAddictionWebView.setVisibility(View.GONE);
        } else {
            antiAddictionWebView.loadUrl(Utils.getSdkConfig().getAntiAddictionUrl());
        }
        // Must run after bottomButton and statusText are assigned above, since it writes to both.
        updateStatusView();
    }

    /**
     * Maps realNameStatus to label text, label color and button state. Only code 0 explicitly
     * enables the button and gives it the main visual color; codes 1 and 3 disable it with a grey
     * disabled background, and code 2 changes only the text.
     */
    private void updateStatusView() {
        switch (realNameStatus) {
            case 0:
                bottomButton.setText(getString(R.string.zzsdk_go_real_name));
                bottomButton.setEnabled(true);
                bottomButton.setBackgroundColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_main_visual_color)));
                statusText.setText("未实名");
                statusText.setTextColor(Color.parseColor("#E23838"));
                break;
            case 1:
                statusText.setText("未成年");
                statusText.setTextColor(Color.parseColor("#F77E37"));
                bottomButton.setText(getString(R.string.zzsdk_modify_real_name_info));
                bottomButton.setEnabled(false);
                bottomButton.setDisabledBackgroundColor(Color.parseColor("#B7B7B7"));
                break;
            case 2:
                statusText.setText("已成年");
                statusText.setTextColor(Color.parseColor("#2AA918"));
                bottomButton.setText(getString(R.string.zzsdk_modify_real_name_info));
                break;
            case 3:
                statusText.setText("认证中");
                statusText.setTextColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_first_text_color)));
                bottomButton.setText("实名认证结果认证中");
                bottomButton.setEnabled(false);
                bottomButton.setDisabledBackgroundColor(Color.parseColor("#B7B7B7"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Clicks on other views are handled only by super.onClick.
        if (this.getViewId(v) == R.id.bottom_btn) {
            switch (realNameStatus) {
                case 0:
                    DialogLauncher.show(activity, FullScreenRealNameDialog.class, buildArgs());
                    break;
                case 1:
                    Utils.showToast("您的账号为未成年，不允许修改实名！");
                    break;
                case 2:
                    // Code 2 permits one modification: the modify dialog opens only while
                    // hasModifiedRealName is false, and a toast is shown after that.
                    if (AccountInfoHelper.getInstance(activity).hasModifiedRealName()) {
                        Utils.showToast("您的账号已修改过一次实名，不允许再次修改！");
                    } else {
                        DialogLauncher.show(activity, FullScreenModifyRealNameDialog.class, buildArgs());
                    }
                    break;
                case 3:
                    Utils.showToast("您的账号正在认证中，不允许修改实名！");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String toString() {
        // Returns a short fixed tag instead of the default class-and-hash string.
        return "RNID";
    }
}
