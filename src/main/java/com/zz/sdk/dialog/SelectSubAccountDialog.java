/*
 * Shows the sub-accounts tied to a temporary access token so that one can be picked for a notice
 * dialog, or the pass card itself can be chosen. Each onResume resets the view to a disabled state
 * with a placeholder and queries the logout status. Only when that status carries a pass-card uid
 * does it enable the controls and fetch the sub-account list. Both network callbacks are moved
 * onto the UI thread before they touch any view. A tapped row stores its uid in selectedSubUid,
 * and the confirm button forwards that uid to CustomNoticeDialog. The pass-card button and the
 * right title button open their own dialogs with the same token.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.model.SubAccount;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.entity.result.LogoutCheckResult;
import com.zz.sdk.entity.result.SubAccountListResult;
import com.zz.sdk.lib.widget.fancybuttons.FancyButton;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectSubAccountDialog extends BaseViewDialog {

    private FancyButton confirmButton;
    private FancyButton logoutPassCardButton;
    private LinearLayout subAccountListLayout;

    /**
     * Holds the uid of the tapped row. It is reset to an empty string on every list load, so
     * confirm refuses to proceed until a row is tapped again.
     */
    private String selectedSubUid;

    /**
     * Holds the checkmark views of the rows currently built, in row order. It is emptied in
     * onResume together with the rows themselves.
     */
    private List<ImageView> choiceIcons;

    /**
     * Temporary token read from the launch extras. Every request and every dialog launched from
     * here receives this same value.
     */
    private String accessToken;

    public SelectSubAccountDialog(Activity context) {
        this(context, ResourceHelper.getResId(context, R.style.ZZThemeCustomDialog));
    }

    public SelectSubAccountDialog(Activity context, int theme) {
        super(context, theme);
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        accessToken = getExtra("KEY_TEMP_ACCESS_TOKEN", null);
    }

    /**
     * These fields are static, so the size computed by the first instance is reused by every later
     * instance, even if that instance's display metrics differ.
     */
    private static int dialogWidth;
    private static int dialogHeight;

    @Override
    public int getDialogHeight() {
        if (dialogHeight > 0) return dialogHeight;

        // The factor is 480 divided by the screen dpi, capped at 1. Screens above 480 dpi shrink
        // the base size, while lower-dpi screens keep the full shortest side; at 640 dpi the
        // factor is 0.75.
        float density = 480f / displayMetrics.densityDpi;
        float assistDensity = density > 1 ? 1 : density;
        int smallestSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Worked case: at 640 dpi with a 1440 px shortest side, 0.8 × 1440 × 0.75 = 864 px, before
        // the 270 dp cap below is applied.
        dialogHeight = (int) (0.8 * (smallestSide * assistDensity));
        dialogHeight = Math.min(dialogHeight, dp2px(270));
        // Keeps the height within the shortest screen side even when the dp cap converts to more
        // pixels than the screen has.
        if (dialogHeight > smallestSide) dialogHeight = smallestSide;
        return dialogHeight;
    }

    @Override
    public int getDialogWidth() {
        if (dialogWidth > 0) return dialogWidth;

        float density = 480f / displayMetrics.densityDpi;
        float assistDensity = density > 1 ? 1 : density;
        int smallestSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Uses the same scheme as the height, with a 0.9 factor and a 360 dp cap. At 240 dpi with
        // a 720 px shortest side the factor stays 1, giving 648 px before the cap.
        dialogWidth = (int) (0.9 * (smallestSide * assistDensity));
        dialogWidth = Math.min(dialogWidth, dp2px(360));
        if (dialogWidth > smallestSide) dialogWidth = smallestSide;

        return dialogWidth;
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_dialog_select_sub_account;
    }

    @Override
    void initViews() {
        setTitle(R.string.zzsdk_select_sub_account);
        setRightButtonText("申请撤销注销");

        // Opens UnLogoutSubAccountDialog with the token. This button stays disabled until the
        // logout check returns a pass-card uid.
        setRightButtonClickListener(this::openUnLogoutDialog);

        confirmButton = findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);
        logoutPassCardButton = findViewById(R.id.logout_pass_card_btn);
        logoutPassCardButton.setOnClickListener(this);

        subAccountListLayout = findViewById(R.id.sub_account_list_layout);
        choiceIcons = new ArrayList<>();
    }

    private void openUnLogoutDialog(View view) {
        DialogLauncher.show(activity, UnLogoutSubAccountDialog.class, buildArgs()
                .put("KEY_TEMP_ACCESS_TOKEN", accessToken));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = getViewId(view);

        DialogLauncher.LaunchParams<String, Object> params;
        // Notice type 1 is used for the pass card itself and carries no sub_uid; type 0 below is
        // used for one chosen sub-account.
        if (id == R.id.logout_pass_card_btn) {
            params = buildArgs().put("KEY_NOTICE_TYPE", 1)
                    .put("KEY_BUTTON_SHOW_COUNT_DOWN", true)
                    .put("KEY_TEMP_ACCESS_TOKEN", accessToken);
        } else if (id == R.id.confirm_btn) {
            // selectedSubUid stays empty until a row is tapped, because populateList resets it on
            // every load.
            if (TextUtils.isEmpty(selectedSubUid)) {
                Utils.showToast("请选择一个小号进行操作");
                return;
            }

            params = buildArgs().put("KEY_NOTICE_TYPE", 0)
                    .put("KEY_BUTTON_SHOW_COUNT_DOWN", true)
                    .put("KEY_TEMP_ACCESS_TOKEN", accessToken)
                    .put("sub_uid", selectedSubUid);
        } else {
            // Any other clicked view launches nothing here; the base class has already handled the
            // click above.
            return;
        }

        DialogLauncher.show(activity, CustomNoticeDialog.class, params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts from a locked state, with all actions disabled and greyed until the
        // asynchronous checks re-enable them.
        setRightButtonEnabled(false);
        confirmButton.setEnabled(false);
        confirmButton.setDisabledBackgroundColor(Color.parseColor("#B7B7B7"));
        logoutPassCardButton.setEnabled(false);
        logoutPassCardButton.setDisabledBackgroundColor(Color.parseColor("#B7B7B7"));

        // The rows and choiceIcons are cleared together, so selectSubAccount never toggles the
        // icons of rows that are no longer shown.
        subAccountListLayout.removeAllViews();
        choiceIcons.clear();
        subAccountListLayout.addView(createEmptyView());
        // Starts the chain: the logout check runs first, and only its handler can trigger the list
        // request.
        requestLogoutCheck();
    }

    private TextView createEmptyView() {
        TextView emptyTv = new TextView(activity);
        emptyTv.setGravity(Gravity.CENTER);
        emptyTv.setPadding(0, dp2px(50), 0, 0);
        emptyTv.setText("当前无小号可注销");
        emptyTv.setTextColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_first_text_color)));
        emptyTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        return emptyTv;
    }

    private void requestSubAccounts() {
        RequestManager.getInstance().getSubAccountList(activity, accessToken, "0", result -> dispatchListResult(result));
    }

    private void dispatchListResult(BaseResult result) {
        // View changes are posted to the UI thread because the rows are built and added there.
        Utils.runOnUiThread(() -> handleListResult(result));
    }

    private void handleListResult(BaseResult result) {
        // A null result is dropped silently. A non-null failure, or a successful result of another
        // type, shows its error text as a toast.
        if (result != null && result.isSuccess() && result instanceof SubAccountListResult) {
            populateList(((SubAccountListResult) result).getSubAccounts());
        } else if (result != null) {
            Utils.showToast(result.mErrorDesc);
        }
    }

    private void populateList(List<SubAccount> models) {
        // Cleared before rebuilding, so a uid from an earlier list cannot be confirmed.
        selectedSubUid = "";
        // An empty list shows the placeholder again, and confirm stays disabled as onResume left
        // it.
        if (models.size() <= 0) {
            subAccountListLayout.addView(createEmptyView());
        } else {
            confirmButton.setEnabled(true);
            confirmButton.setBackgroundColor(
                    activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_main_visual_color)));

            for (final SubAccount model : models) {
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                int horizontalPadding = dp2px(10);
                int verticalPadding = dp2px(6);
                layout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp2px(46));
                layout.setLayoutParams(layoutParams);
                layout.setBackground(Utils.createRoundDrawable(
                        activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_round_drawable_bg_color)),
                        10.0f));

                ImageView avatarIv = new ImageView(activity);
                layoutParams = new LinearLayout.LayoutParams(dp2px(21), dp2px(21));
                layoutParams.setMarginEnd(dp2px(10));
                avatarIv.setLayoutParams(layoutParams);
                avatarIv.setBackgroundResource(ResourceHelper.getResId(activity, R.drawable.zzsdk_default_role_head_portrait));
                layout.addView(avatarIv);

                TextView titleTv = new TextView(activity);
                titleTv.setText(model.getNickname());
                titleTv.setTextColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_first_text_color)));
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                titleTv.setMaxLines(1);
                // Zero width with weight 1 lets the nickname take all the space left between the
                // avatar and the checkmark.
                layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                layoutParams.setMarginEnd(dp2px(10));
                titleTv.setLayoutParams(layoutParams);
                layout.addView(titleTv);

                ImageView choiceIv = new ImageView(activity);
                choiceIv.setBackgroundResource(
                        ResourceHelper.getResId(activity, R.drawable.zzsdk_icon_choose));
                choiceIv.setLayoutParams(new LinearLayout.LayoutParams(dp2px(16), dp2px(16)));
                // Hidden with GONE, so the checkmark takes no room in the row until the row is
                // selected.
                choiceIv.setVisibility(View.GONE);
                layout.addView(choiceIv);
                choiceIcons.add(choiceIv);

                // The lambda captures this row's own checkmark and model, so each row can select
                // only itself.
                layout.setOnClickListener(v -> selectSubAccount(choiceIv, model, v));

                subAccountListLayout.addView(layout);

                // Adds a 4 dp gap after every row, including the last one.
                View space = new View(activity);
                space.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp2px(4)));
                subAccountListLayout.addView(space);
            }
        }
    }

    private void selectSubAccount(ImageView choiceIv, SubAccount model, View parent) {
        // Enforces a single choice by hiding every checkmark before the tapped one is shown.
        for (ImageView imageView : choiceIcons) {
            imageView.setVisibility(View.GONE);
        }
        choiceIv.setVisibility(View.VISIBLE);
        selectedSubUid = model.getUid();
    }

    private void requestLogoutCheck() {
        RequestManager.getInstance().queryLogoutStatus(activity, accessToken, result -> dispatchCheckResult(result));
    }

    private void dispatchCheckResult(BaseResult result) {
        Utils.runOnUiThread(() -> handleCheckResult(result));
    }

    // The sub-account list is only requested when the check returns a non-empty value.
    private void handleCheckResult(BaseResult result) {
        // A failed, null or non-LogoutCheckResult result changes nothing, leaving the placeholder
        // and the disabled controls set in onResume.
        if (result != null && result.isSuccess()) {
            if (result instanceof LogoutCheckResult) {
                LogoutCheckResult checkResult = (LogoutCheckResult) result;
                if (!TextUtils.isEmpty(checkResult.getAccountInfo().getPassCardUid())) {
                    // Removes the placeholder added in onResume before the rows arrive. If the
                    // list comes back empty, populateList adds a fresh placeholder.
                    subAccountListLayout.removeAllViews();
                    setRightButtonEnabled(true);

                    logoutPassCardButton.setEnabled(true);
                    logoutPassCardButton.setBackgroundColor(Color.parseColor("#B7B7B7"));
                    logoutPassCardButton.setVisibility(View.VISIBLE);

                    requestSubAccounts();
                } else {
                    // Without a pass-card uid the pass-card button is hidden and the list is never
                    // fetched.
                    logoutPassCardButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Returns a fixed short identifier in place of the default class-name-and-hash string.
        return "SSAD";
    }
}
