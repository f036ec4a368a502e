/*
 * Lists the current user's sub-accounts so that one can be switched to. The sub-account named in
 * the stored login record is marked as last used and is also preselected. The list is fetched once
 * from initViews using the value of AccountInfoHelper.getToken(), and the callback is moved to the
 * UI thread before any rows are built. Tapping a row updates selectedSubUid. Confirm sends that
 * uid through switchSubAccount and, on success, opens LoginHistoryDialog with the user and layout
 * taken from the launch extras. The exit button opens the same dialog without making any request.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.model.LoginRecord;
import com.zz.sdk.model.SdkUser;
import com.zz.sdk.model.SubAccount;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.entity.result.SubAccountListResult;
import com.zz.sdk.layout.MainLayout;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.Constants;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SwitchSubAccountDialog extends BaseViewDialog {

    /**
     * Both fields come from the launch extras and are only forwarded to LoginHistoryDialog.
     */
    private SdkUser userAccount;
    private MainLayout layoutConfig;

    /**
     * Holds the value of AccountInfoHelper.getToken(), which is passed to both the list request
     * and the switch request.
     */
    private String currentUid;
    /**
     * Preset to the login record's sub uid when that sub-account appears in the list; otherwise it
     * stays null until a row is tapped.
     */
    private String selectedSubUid;

    private LinearLayout subAccountList;

    /**
     * Holds the checkmarks of all built rows. It is only ever appended to, since the list is built
     * once per dialog.
     */
    private List<ImageView> choiceIcons;

    private LoginRecord loginRecord;

    /**
     * These fields are static caches shared by all instances, so once positive they are never
     * recomputed.
     */
    private static int dialogWidth;
    private static int dialogHeight;

    public SwitchSubAccountDialog(Activity context) {
        super(context);
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        layoutConfig = getExtra("key_layout_main");
        userAccount = getExtra("sdk_user");
    }

    @Override
    public int getDialogHeight() {
        if (dialogHeight > 0) return dialogHeight;

        // The factor is 480 divided by the dpi, capped at 1. At 320 dpi it stays 1, so a 1080 px
        // shortest side gives 0.8 × 1080 = 864 px before the 270 dp cap.
        float density = 480f / displayMetrics.densityDpi;
        float assistDensity = density > 1 ? 1 : density;
        int smallestSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        dialogHeight = (int) (0.8 * (smallestSide * assistDensity));
        dialogHeight = Math.min(dialogHeight, dp2px(270));
        if (dialogHeight > smallestSide) dialogHeight = smallestSide;

        return dialogHeight;
    }

    @Override
    public int getDialogWidth() {
        if (dialogWidth > 0) return dialogWidth;

        float density = 480f / displayMetrics.densityDpi;
        float assistDensity = density > 1 ? 1 : density;
        int smallestSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Uses the same scheme as the height, with a 0.9 factor and a 360 dp cap. For example, 0.9
        // × 1080 gives 972 px before the cap.
        dialogWidth = (int) (0.9 * (smallestSide * assistDensity));
        dialogWidth = Math.min(dialogWidth, dp2px(360));
        if (dialogWidth > smallestSide) dialogWidth = smallestSide;

        return dialogWidth;
    }

    // Back is ignored; the dialog is left through its buttons only.
    @Override
    public void onBackPressed() {

    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_dialog_switch_sub_account;
    }

    @Override
    void initViews() {
        setTitle(R.string.zzsdk_change_account);

        // Read once here; populateList reads its sub uid for every row.
        loginRecord = Constants.loginRecord;
        currentUid = AccountInfoHelper.getInstance(activity).getToken();

        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.exit_pass_card_btn).setOnClickListener(this);

        subAccountList = findViewById(R.id.sub_account_list);

        choiceIcons = new ArrayList<>();

        // Fetched here rather than in onResume, so the rows are requested only once for this
        // dialog.
        requestSubAccounts();
    }

    private void requestSubAccounts() {
        RequestManager.getInstance().getSubAccountList(activity, currentUid, "0",
                result -> dispatchResult(result));
    }

    private void dispatchResult(BaseResult result) {
        // Posts to the UI thread because the rows are created and added there.
        Utils.runOnUiThread(() -> handleResult(result));
    }

    private void handleResult(BaseResult result) {
        // A null result is ignored. Any other failure, or a result of an unexpected type, shows
        // its error text as a toast.
        if (result != null && result.isSuccess() && result instanceof SubAccountListResult) {
            populateList(((SubAccountListResult) result).getSubAccounts());
        } else if (result != null) {
            Utils.showToast(result.mErrorDesc);
        }
    }

    private void populateList(List<SubAccount> models) {
        // An empty list adds no rows, so selectedSubUid stays null and confirm only shows the
        // toast.
        if (models.size() <= 0) return;

        for (final SubAccount subAccount : models) {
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
            titleTv.setText(subAccount.getNickname());
            titleTv.setTextColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_first_text_color)));
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            titleTv.setMaxLines(1);
            layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            layoutParams.setMarginEnd(dp2px(10));
            titleTv.setLayoutParams(layoutParams);
            layout.addView(titleTv);

            ImageView lastLoginIv = new ImageView(activity);
            lastLoginIv.setBackgroundResource(ResourceHelper.getResId(activity, R.drawable.zzsdk_last_login));
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMarginEnd(dp2px(14));
            lastLoginIv.setLayoutParams(layoutParams);
            layout.addView(lastLoginIv);

            // Marks the sub-account named in the login record; the same comparison below also
            // preselects that row.
            if (loginRecord.getSubUid().equals(subAccount.getUid())) {
                lastLoginIv.setVisibility(View.VISIBLE);
            } else {
                lastLoginIv.setVisibility(View.GONE);
            }

            ImageView choiceIv = new ImageView(activity);
            choiceIv.setBackgroundResource(
                    ResourceHelper.getResId(activity, R.drawable.zzsdk_icon_choose));
            choiceIv.setLayoutParams(new LinearLayout.LayoutParams(dp2px(16), dp2px(16)));
            if (loginRecord.getSubUid().equals(subAccount.getUid())) {
                choiceIv.setVisibility(View.VISIBLE);
                // This preselection lets confirm work without a tap when the last-used sub-account
                // is in the list.
                selectedSubUid = loginRecord.getSubUid();
            } else {
                // INVISIBLE keeps the 16 dp slot reserved, so the nickname width stays the same
                // whether or not a row is chosen.
                choiceIv.setVisibility(View.INVISIBLE);
            }
            layout.addView(choiceIv);
            choiceIcons.add(choiceIv);

            // The lambda captures this row's own checkmark and sub-account, so each row can select
            // only itself.
            layout.setOnClickListener(v -> selectSubAccount(choiceIv, subAccount, v));

            subAccountList.addView(layout);

            View space = new View(activity);
            space.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp2px(4)));
            subAccountList.addView(space);
        }
    }

    private void selectSubAccount(ImageView choiceIv, SubAccount model, View parent) {
        // Hides every checkmark with INVISIBLE, matching the unselected state set in populateList,
        // and then shows the tapped one.
        for (ImageView imageView : choiceIcons) {
            imageView.setVisibility(View.INVISIBLE);
        }
        choiceIv.setVisibility(View.VISIBLE);
        selectedSubUid = model.getUid();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = getViewId(view);
        if (id == R.id.confirm_btn) {
            if (TextUtils.isEmpty(selectedSubUid)) {
                Utils.showToast("请选择一个小号进行操作");
                return;
            }
            // Sends currentUid and the chosen sub uid; the result is handled on the UI thread.
            RequestManager.getInstance().switchSubAccount(activity, currentUid, selectedSubUid,
                    result -> dispatchSwitchResult(result));
        } else if (id == R.id.exit_pass_card_btn) {
            // Opens LoginHistoryDialog straight away, with the same extras used after a successful
            // switch.
            DialogLauncher.show(activity, LoginHistoryDialog.class, DialogLauncher.newParams()
                    .put("key_user", userAccount)
                    .put("key_layout_main", layoutConfig), true);
        }
    }

    private void dispatchSwitchResult(BaseResult result) {
        Utils.runOnUiThread(() -> handleSwitchResult(result));
    }

    private void handleSwitchResult(BaseResult result) {
        // Only a successful result opens the next dialog. A failure shows its error text, and a
        // null result does nothing.
        if (result != null && result.isSuccess()) {
            DialogLauncher.show(activity, LoginHistoryDialog.class, DialogLauncher.newParams()
                    .put("key_user", userAccount)
                    .put("key_layout_main", layoutConfig), true);
        } else if (result != null) {
            Utils.showToast(result.mErrorDesc);
        }
    }

    @Override
    public String toString() {
        // Returns a fixed short identifier in place of the default class-name-and-hash string.
        return "SSAD2";
    }
}
