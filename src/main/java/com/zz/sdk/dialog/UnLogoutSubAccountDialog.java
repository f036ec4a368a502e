/*
 * Lists sub accounts fetched with getSubAccountList and lets the user pick one to act on. On each
 * onResume() the dialog disables the next button, clears the list and icons, and requests the list
 * with the token from initData(). The response goes through dispatchResult() to handleResult() on
 * the UI thread, which builds one row per account in populateList() or shows the error text.
 * Tapping a row marks its icon and stores its uid. The next button then opens CustomNoticeDialog
 * with that uid and the token, or shows a toast if no row is chosen.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.entity.result.SubAccountListResult;
import com.zz.sdk.lib.widget.fancybuttons.FancyButton;
import com.zz.sdk.model.SubAccount;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnLogoutSubAccountDialog extends BaseViewDialog {
    /**
     * Static, so every instance reuses the size computed by the first one.
     */
    private static int dialogWidth;
    private static int dialogHeight;
    private String accessToken;
    /**
     * Empty until a row is tapped; populateList() resets it on each load, and onClick() treats an
     * empty value as no selection.
     */
    private String selectedSubUid;

    /**
     * One icon per listed row, in list order. selectSubAccount() resets every icon in it, so
     * onResume() clears it together with the row views.
     */
    private List<ImageView> choiceIcons;
    private FancyButton nextButton;
    private LinearLayout subAccountListLayout;

    public UnLogoutSubAccountDialog(Activity activity) {
        this(activity, ResourceHelper.getResId(activity, R.style.ZZThemeCustomDialog));
    }

    public UnLogoutSubAccountDialog(Activity activity, int style) {
        super(activity, style);
    }

    private void loadSubAccounts() {
        RequestManager.getInstance().getSubAccountList(activity, accessToken, "1", this::dispatchResult);
    }

    /**
     * Single selection: every icon is switched to the unchosen drawable, then only the tapped
     * row's icon gets the chosen one, and that account's uid becomes the selection.
     */
    private void selectSubAccount(ImageView choiceIcon, SubAccount subAccount, View view) {
        for(ImageView img: choiceIcons) {
            img.setBackgroundResource(ResourceHelper.getResId(activity, R.drawable.zzsdk_icon_un_choose));
        }
        choiceIcon.setBackgroundResource(ResourceHelper.getResId(activity, R.drawable.zzsdk_icon_choose));
        selectedSubUid = subAccount.getUid();
    }

    /**
     * Only a successful SubAccountListResult fills the list. Any other non-null result shows its
     * mErrorDesc as a toast. A null result does nothing, so the list stays empty and the next
     * button stays disabled.
     */
    private void handleResult(BaseResult result) {
        if (result != null && result.isSuccess() && result instanceof SubAccountListResult) {
            populateList(((SubAccountListResult) result).getSubAccounts());
            return;
        }
        if (result != null) {
            Utils.showToast(result.mErrorDesc);
        }
    }

    /**
     * Runs on the UI thread after onResume() has cleared the layout. Rows are appended to
     * subAccountListLayout, each followed by a 4 dp spacer, so a list of three accounts adds six
     * children.
     */
    private void populateList(List<SubAccount> accounts) {
        selectedSubUid = "";
        // accounts must be non-null here. When the list is empty, a centred tip 50 dp below the
        // top is added and the next button stays disabled, as onResume() left it.
        if (accounts.size() <= 0) {
            TextView nullTips = new TextView(activity);
            nullTips.setGravity(Gravity.CENTER);
            nullTips.setPadding(0, dp2px(50F), 0, 0);
            nullTips.setText("当前无小号可撤销");
            nullTips.setTextColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_first_text_color)));
            nullTips.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            subAccountListLayout.addView(nullTips);
            return;
        }

        // Enabled only when at least one row exists; the background is set to the main colour to
        // match the enabled state.
        nextButton.setEnabled(true);
        nextButton.setBackgroundColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_main_visual_color)));
        for (SubAccount subAccount : accounts) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.VERTICAL);
            // Each row is a vertical stack: the avatar, name and choice icon line, then a 1 dp
            // divider, then the apply and execute time lines.
            rowLayout.setPadding(0, dp2px(9F), 0, dp2px(9F));
            rowLayout.setBackground(Utils.createRoundDrawable(activity.getResources()
                    .getColor(ResourceHelper.getResId(activity, R.color.zzsdk_round_drawable_bg_color)), 10.0F));

            LinearLayout itemLayout = new LinearLayout(activity);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setGravity(Gravity.CENTER_VERTICAL);
            itemLayout.setPadding(dp2px(10F), 0, dp2px(10F), 0);


            ImageView userHead = new ImageView(activity);
            LinearLayout.LayoutParams headParam = new LinearLayout.LayoutParams(dp2px(21F), dp2px(21F));
            headParam.setMarginEnd(dp2px(10F));
            userHead.setLayoutParams(headParam);
            userHead.setBackgroundResource(ResourceHelper.getResId(activity, R.drawable.zzsdk_default_role_head_portrait));
            itemLayout.addView(userHead);

            TextView nameView = new TextView(activity);
            nameView.setText(subAccount.getNickname());
            nameView.setTextColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_first_text_color)));
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            nameView.setMaxLines(1);
            // A width of 0 with weight 1 lets the nickname fill the space between avatar and icon.
            // One line at most keeps a long name from making the row taller.
            LinearLayout.LayoutParams nameParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
            nameParam.setMarginEnd(dp2px(10F));
            nameView.setLayoutParams(nameParam);
            itemLayout.addView(nameView);

            ImageView choiceIcon = new ImageView(activity);
            choiceIcon.setBackgroundResource(ResourceHelper.getResId(activity, R.drawable.zzsdk_icon_un_choose));
            LinearLayout.LayoutParams choiceParam = new LinearLayout.LayoutParams(dp2px(16F), dp2px(16F));
            choiceIcon.setLayoutParams(choiceParam);
            itemLayout.addView(choiceIcon);
            choiceIcons.add(choiceIcon);

            // Each lambda captures its own row's icon and account, so a tap selects exactly that
            // entry.
            rowLayout.setOnClickListener(view -> selectSubAccount(choiceIcon, subAccount, view));
            rowLayout.addView(itemLayout);

            View splitline = new View(activity);
            splitline.setBackgroundColor(Color.parseColor("#E4E4E4"));
            LinearLayout.LayoutParams splitlineParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp2px(1F));
            splitlineParam.setMargins(0, dp2px(6F), 0, dp2px(6F));
            splitline.setLayoutParams(splitlineParam);
            rowLayout.addView(splitline);

            TextView applyView = new TextView(activity);
            applyView.setTextColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_first_text_color)));
            applyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            applyView.setPadding(dp2px(10F), 0, dp2px(10F), 0);
            rowLayout.addView(applyView);
            // The colour span runs from index 5 to the end of the formatted text, leaving the
            // first five characters in the default colour. This relies on the formatted string
            // being at least five characters long.
            String timeText = String.format(getString(R.string.zzsdk_apply_time), Utils.formatTime("yyyy.MM.dd HH:mm:ss", subAccount.getApplyTime()));
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(timeText);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#EC9238"));
            builder.setSpan(colorSpan, 5, timeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            applyView.setText(builder);

            TextView executeView = new TextView(activity);
            executeView.setTextColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_first_text_color)));
            executeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            executeView.setPadding(dp2px(10F), 0, dp2px(10F), 0);
            rowLayout.addView(executeView);
            // The execute line uses the same format, colour and offset of 5 as the apply line.
            timeText = String.format(getString(R.string.zzsdk_execute_time), Utils.formatTime("yyyy.MM.dd HH:mm:ss", subAccount.getExecuteTime()));
            builder = new SpannableStringBuilder();
            builder.append(timeText);
            builder.setSpan(colorSpan, 5, timeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            executeView.setText(builder);

            subAccountListLayout.addView(rowLayout);

            View space = new View(activity);
            space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(4F)));
            subAccountListLayout.addView(space);
        }
    }

    /**
     * Request callbacks are routed to the UI thread because handleResult() changes views and shows
     * toasts.
     */
    private void dispatchResult(BaseResult result) {
        Utils.runOnUiThread(() -> handleResult(result));
    }

    @Override
    public void initData(Map<String, Object> params){
        super.initData(params);
        // Defaults to null when the key is absent. The same token is used for the list request and
        // passed on to CustomNoticeDialog.
        accessToken = getExtra("KEY_TEMP_ACCESS_TOKEN", null);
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
        return R.layout.zzsdk_dialog_un_logout_sub_account;
    }


    @Override
    public void onClick(View view){
        super.onClick(view);
        int id = getViewId(view);
        if (id == R.id.next_btn) {
            // The toast blocks the notice dialog until a row has been tapped in the current load.
            if (TextUtils.isEmpty(selectedSubUid)) {
                Utils.showToast("请选择一个小号进行操作");
                return;
            }
            // buildArgs() supplies the base params. The notice type, countdown and button-only
            // flags, the token and the selected uid are added for CustomNoticeDialog.
            DialogLauncher.show(activity, CustomNoticeDialog.class, buildArgs()
                    .put("KEY_NOTICE_TYPE", 2)
                    .put("KEY_BUTTON_SHOW_COUNT_DOWN", true)
                    .put("KEY_SHOW_ONLY_BUTTON", true)
                    .put("KEY_TEMP_ACCESS_TOKEN", accessToken)
                    .put("sub_uid", selectedSubUid)
            );
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        nextButton.setEnabled(false);
        nextButton.setDisabledBackgroundColor(Color.parseColor("#B7B7B7"));
        subAccountListLayout.removeAllViews();
        choiceIcons.clear();
        loadSubAccounts();
    }

    @Override
    void initViews(){
        this.setTitle("撤销注销小号");
        nextButton = (FancyButton) findViewById(R.id.next_btn);
        nextButton.setOnClickListener(this);
        subAccountListLayout = findViewById(R.id.sub_account_list_layout);
        // Created here, so the list already exists when onResume() clears it and populateList()
        // adds to it.
        choiceIcons = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "ULSAD";
    }
}
