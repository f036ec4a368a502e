/*
 * Full-screen form for changing the account's real-name details. The user enters a name and an ID
 * number, both are checked locally, and the request is sent on a background task. When the age
 * derived from the ID is under 18, a confirmation alert appears first, and its confirm button
 * reruns the checks before submitting. The server reply is handled on the UI thread: it updates
 * the stored account state and replaces any open RealNameInfoDialog with a new one that shows the
 * resulting status. initViews must run first, because it sets userInfoManager and the input fields
 * that every later step reads.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.entity.result.RealNameResult;
import com.zz.sdk.lib.widget.CommonAlertDialog;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.ConnectionUtil;
import com.zz.sdk.util.DialogHelper;
import com.zz.sdk.util.TaskExecutor;
import com.zz.sdk.util.Utils;

public class FullScreenModifyRealNameDialog extends BaseViewDialog {

  /**
   * cardId and realName are filled from the inputs during validation, and submitRequest reads them
   * later on the worker thread.
   */
  private String cardId, realName, extraInfoOne, extraInfoTwo;
  private AccountInfoHelper userInfoManager;
  private EditText realNameEt, cardIdEt;

  public FullScreenModifyRealNameDialog(Activity activity) {
    super(activity);
  }

  /**
   * Runs on the TaskExecutor, so realNameVerify blocks there. The result is posted to the UI
   * thread because handleModifyResult touches views and dialogs.
   */
  private void submitRequest() {
    String accountName = userInfoManager.getAccount();
    RealNameResult result =
        ConnectionUtil.getInstance(activity)
            .realNameVerify(accountName, realName, cardId, extraInfoOne, extraInfoTwo, "");
    Utils.runOnUiThread(() -> handleModifyResult(result));
  }

  /**
   * Re-reads and re-checks both fields, then shows a loading indicator and hands the submission to
   * the executor. At the first failing check it focuses that field, toasts the checker's message
   * and returns.
   */
  private void validateAndSubmit() {
    Pair<Boolean, String> nameResult = AccountInfoHelper.checkRealName(realName = realNameEt.getText().toString().trim());
    if (!nameResult.first) {
      realNameEt.requestFocus();
      showToast("" + nameResult.second);
      return;
    }

    Pair<Boolean, CharSequence> result = AccountInfoHelper.checkIdCard(cardId = cardIdEt.getText().toString().trim());
    if (!result.first) {
      cardIdEt.requestFocus();
      showToast(result.second);
      return;
    }
    showLoading(getString(R.string.zzsdk_wait), true);
    TaskExecutor.getInstance().execute(this::submitRequest);
  }

  /**
   * Handles confirm on the under-age alert: it closes the alert, then validates and submits.
   */
  private void onConfirmDialogClick(DialogInterface dialogInterface, int i) {
    dialogInterface.dismiss();
    validateAndSubmit();
  }

  private void handleModifyResult(RealNameResult result) {
    if (result.isSuccess()) {
      AccountInfoHelper.getInstance(activity).setRealNameInfo(result.getRealNameInfo());
      int status;
      int errorCode = result.mErrorCode;
      // Sets the status passed to RealNameInfoDialog: 3 for error code 100 or 101, and the code is
      // also stored. Otherwise it is 2 with validate status 20 for a non-zero adult flag, or else
      // 1 with validate status 10. For example, code 0 with adult flag 1 gives status 2.
      if (errorCode == 100 || errorCode == 101) {
        status = 3;
        AccountInfoHelper.getInstance(activity).setRealNameErrorCode(result.mErrorCode);
      } else {
        if (result.getAdultFlag() != 0) {
          status = 2;
          AccountInfoHelper.getInstance(activity).setValidateStatus(20);
        } else {
          status = 1;
          AccountInfoHelper.getInstance(activity).setValidateStatus(10);
        }
      }
      // Closes any RealNameInfoDialog already shown, so only the new one with the fresh status
      // remains.
      DialogLauncher.closeDialog(activity, RealNameInfoDialog.class);
      DialogLauncher.show(activity, RealNameInfoDialog.class,
          buildArgs().put("KEY_REAL_NAME_STATUS", status), true);
    } else {
      // On failure the form stays open: the loading indicator is hidden and the server's error
      // text is toasted.
      hideLoading();
      showToast(result.getErrDesc());
    }
  }

  /**
   * Cancel only dismisses the alert. Nothing is submitted and the inputs stay as entered.
   */
  private static void onCancelDialogClick(DialogInterface dialogInterface, int i) {
    dialogInterface.dismiss();
  }

  @Override
  public int getDialogHeight() {
    return ViewGroup.LayoutParams.MATCH_PARENT;
  }

  @Override
  public int getDialogWidth() {
    return ViewGroup.LayoutParams.MATCH_PARENT;
  }

  @Override
  int getLayoutId() {
    return R.layout.zzsdk_dialog_full_screen_modify_real_name;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);

    if (getViewId(v) == R.id.confirm_btn) {

      Pair<Boolean, String> nameResult = AccountInfoHelper.checkRealName(realName = realNameEt.getText().toString().trim());
      if (!nameResult.first) {
        realNameEt.requestFocus();
        showToast("" + nameResult.second);
        return;
      }

      Pair<Boolean, CharSequence> result = AccountInfoHelper.checkIdCard(cardId = cardIdEt.getText().toString().trim());
      if (!result.first) {
        cardIdEt.requestFocus();
        showToast(result.second);
        return;
      }

      // The age comes from the ID number. An age of 17 triggers the reminder, while 18 or more
      // submits at once.
      int age = Utils.getAgeByIdCard(cardIdEt.getText().toString().trim());
      if (age < 18) {
        new CommonAlertDialog(activity).setTitle(getString(R.string.zzsdk_kindly_reminder))
            .setTitleSize(16).applyTitleStyle().setMessage("您提交的实名信息为未成年，更改为未成年信息后将纳入国家防沉迷系统，请确认您要更改为未成年。")
            .setMessageSize(14).setMessageColor(R.color.zzsdk_first_text_color).setMessagePadding(14).applyMessageStyle()
            .applyButtonStyle().setPositiveButton(getString(R.string.zzsdk_confirm), this::onConfirmDialogClick)
            .setNegativeButton(getString(R.string.zzsdk_cancle), FullScreenModifyRealNameDialog::onCancelDialogClick)
            .show();

      } else {
        validateAndSubmit();
      }
    }
  }

  @Override
  void initViews() {
    setupFullScreen();
    setTitle(R.string.zzsdk_modify_real_name_info);
    setBackgroundRes(R.color.zzsdk_real_name_status_bg);
    userInfoManager = AccountInfoHelper.getInstance(activity);
    // In landscape, extra padding is added around the account block and the form.
    if (!Utils.isPortrait(activity)) {
      findViewById(R.id.account_info_layout).setPadding(dp2px(20), dp2px(20), dp2px(20), dp2px(20));
      findViewById(R.id.full_screen_modify_real_name_root).setPadding(dp2px(20), 0, dp2px(20), 0);
    }
    ImageView userTypeImg = findViewById(R.id.icon_user_type_img);
    DialogHelper.setUserTypeIcon(userTypeImg, AccountInfoHelper.getInstance(activity).getUserType());
    TextView accountTxt = findViewById(R.id.account_txt);
    String accountName = AccountInfoHelper.getInstance(activity).getBindPhone();
    // Shows the bound phone when there is one, and the account name otherwise.
    accountTxt.setText(TextUtils.isEmpty(accountName) ? AccountInfoHelper.getInstance(activity).getAccount() : accountName);
    realNameEt = findViewById(R.id.real_name_et);
    cardIdEt = findViewById(R.id.card_id_et);
    findViewById(R.id.confirm_btn).setOnClickListener(this);
  }

  @Override
  public String toString() {
    return "FSMRND";
  }
}
