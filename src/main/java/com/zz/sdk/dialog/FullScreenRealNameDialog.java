/*
 * Full-screen real-name form asking for a name and an ID number, plus a phone number and SMS code
 * when showsPhoneFields holds. The code button validates the name and phone and requests an SMS.
 * On success the button disables itself and runs a 60-second countdown on a Timer whose ticks are
 * posted to the main thread. After two countdowns have run out, the button opens a CaptchaDialog
 * instead, and its callback requests a voice code. Confirm validates the shown fields and sends
 * the verification on a background task, and the reply is applied on the UI thread, which stores
 * the status and opens RealNameInfoDialog.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.entity.result.RealNameResult;
import com.zz.sdk.lib.widget.fancybuttons.FancyButton;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.ConnectionUtil;
import com.zz.sdk.util.DialogHelper;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.TaskExecutor;
import com.zz.sdk.util.Utils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FullScreenRealNameDialog extends BaseViewDialog {

  private EditText realNameEt, phoneEt, verificationCodeEt, cardIdEt;
  private FancyButton verificationButton;
  /**
   * These are filled from the inputs during validateAndSubmit. phone and verificationCode are
   * assigned only when the phone fields are shown, so otherwise they are still null when
   * submitRealName sends them.
   */
  private String phone, realName, verificationCode, cardId;
  private AccountInfoHelper userInfoManager;

  public FullScreenRealNameDialog(Activity activity) {
    super(activity);
  }

  /**
   * Runs on the TaskExecutor. The blocking realNameVerify result is posted back so that
   * onRealNameResult can touch the UI.
   */
  private void submitRealName() {
    String accountName = userInfoManager.getAccount();
    RealNameResult result =
        ConnectionUtil.getInstance(activity)
            .realNameVerify(accountName, realName, cardId, phone, verificationCode, "");
    Utils.runOnUiThread(() -> onRealNameResult(result));
  }

  @Override
  public void initData(Map<String, Object> args) {
    super.initData(args);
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
    return R.layout.zzsdk_dialog_full_screen_real_name;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    int vId = getViewId(v);
    if (vId == R.id.get_verification_code_btn) {
      // Goes on only when checkPhoneInput returns non-null for the phone field. sendCount counts
      // countdowns that ran to zero, so the first two sends go by SMS and later ones go through
      // the captcha and voice-call path.
      if (DialogHelper.checkPhoneInput(phoneEt) != null) {
        if (sendCount < 2) {
          String accountName = userInfoManager.getAccount();
          checkAndSendCode(phoneEt.getText().toString().trim(),
              realNameEt.getText().toString().trim(),
              accountName);
        } else {
          // Once sendCount reaches 2, a CaptchaDialog is shown and its callback triggers
          // requestVoiceCode.
          new CaptchaDialog(activity, ResourceHelper.getResId(activity, R.style.ZZThemeCustomDialog),
              this::requestVoiceCode).show();
        }
      }
    } else if (vId == R.id.confirm_btn) {
      validateAndSubmit();
    }
  }

  @Override
  void initViews() {
    setupFullScreen();
    setTitle(R.string.zzsdk_realname_title);
    setBackgroundRes(R.color.zzsdk_real_name_status_bg);
    userInfoManager = AccountInfoHelper.getInstance(activity);
    if (!Utils.isPortrait(activity)) {
      findViewById(R.id.full_screen_real_name_root).setPadding(dp2px(20), 0, dp2px(20), 0);
    }
    // Drops the first nine characters of the tip string and colours the part from 《 through 》
    // inclusive. Both marks must be present after that cut, because indexOf returns -1 otherwise
    // and the span would start at a negative index.
    String tips = getString(R.string.zzsdk_tip).substring(9);
    TextView tipsTv = findViewById(R.id.real_name_tips);
    SpannableStringBuilder ssb = new SpannableStringBuilder();
    ssb.append(tips);
    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#1990FF")), tips.indexOf("《"),
        tips.indexOf("》") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    tipsTv.setText(ssb);
    realNameEt = findViewById(R.id.real_name_et);
    cardIdEt = findViewById(R.id.card_id_et);
    phoneEt = findViewById(R.id.phone_number_et);
    verificationCodeEt = findViewById(R.id.verification_code_et);
    verificationButton = findViewById(R.id.get_verification_code_btn);
    verificationButton.setOnClickListener(this);
    findViewById(R.id.confirm_btn).setOnClickListener(this);
    LinearLayout phoneNumberLayout = findViewById(R.id.phone_number_layout);
    LinearLayout verificationCodeLayout = findViewById(R.id.verification_code_layout);
    // When the phone fields are shown, the ID field's keyboard action moves to the next field.
    // Otherwise the ID field is the last one and gets Done.
    if (showsPhoneFields()) {
      phoneNumberLayout.setVisibility(View.VISIBLE);
      verificationCodeLayout.setVisibility(View.VISIBLE);
      cardIdEt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    } else {
      phoneNumberLayout.setVisibility(View.GONE);
      verificationCodeLayout.setVisibility(View.GONE);
      cardIdEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
  }

  /**
   * The phone and code fields are shown, read and sent for a non-zero phone mode when the account
   * has no bound phone.
   */
  private boolean showsPhoneFields() {
    return Utils.getSdkConfig().getRealNamePhoneMode() != 0 && TextUtils.isEmpty(userInfoManager.getBindPhone());
  }

  // region Countdown
  private int sendCount = 0;
  /**
   * sendCount lasts across countdowns, while countdownSeconds is reset to 60 each time a countdown
   * reaches zero.
   */
  private Timer countdownTimer = null;
  private int countdownSeconds = 60;

  private void startCountdown() {
    // Stopping first keeps a single timer alive. Two timers would each decrement the shared
    // counter and halve the countdown.
    stopCountdown();
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        // The counter is only touched in the posted code, on the main thread, where the reset to
        // 60 happens too; a tick posted before the countdown stopped is dropped.
        handler.post(this::updateCountdown);
      }

      private void updateCountdown() {
        if (countdownTimer == null) return;
        --countdownSeconds;
        verificationButton.setText(activity.getString(
            ResourceHelper.getResId(activity, R.string.zzsdk_get_code_time_), countdownSeconds + ""));
        // At zero the completed send is counted. After the first countdown sendCount is 1 and the
        // button reads "get code" again. After the second it is 2, the button shows the
        // not-received label, and the next click takes the captcha path.
        if (countdownSeconds == 0) {
          ++sendCount;
          stopCountdown();
          if (sendCount < 2) {
            verificationButton.setText(getString(R.string.zzsdk_get_code));
          } else {
            verificationButton.setText(getString(R.string.zzsdk_not_get_code));
          }
          verificationButton.setEnabled(true);
          countdownSeconds = 60;
        }
      }
    };
    countdownTimer = new Timer();
    // There is no initial delay, so the first tick runs at once and shows 59. The 60th tick, about
    // a minute later, reaches 0.
    countdownTimer.schedule(timerTask, 0, 1000L);
  }

  private void stopCountdown() {
    if (countdownTimer != null) {
      countdownTimer.purge();
      countdownTimer.cancel();
      // The tick's null check relies on this field being cleared in order to drop pending updates.
      countdownTimer = null;
    }
  }
  // endregion Countdown

  // region Submit
  private void validateAndSubmit() {
    // Checks the name, then the ID, then the optional phone fields, stopping at the first failure
    // after focusing that field and toasting its message. Only when all pass does it show loading
    // and start the background submit.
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

    // Phone and code are read and validated only when their fields are shown. The code is only
    // checked for being non-empty.
    if (showsPhoneFields()) {
      result = AccountInfoHelper.checkPhone(phone = phoneEt.getText().toString().trim());
      if (!result.first) {
        phoneEt.requestFocus();
        showToast(result.second);
        return;
      }

      if ((verificationCode = verificationCodeEt.getText().toString().trim()).length() == 0) {
        verificationCodeEt.requestFocus();
        showToast(getString(R.string.zzsdk_v_code_is_null));
        return;
      }
    }

    showLoading(getString(R.string.zzsdk_wait), true);
    TaskExecutor.getInstance().execute(this::submitRealName);
  }

  // endregion Submit

  private void onSendSmsResult(BaseResult result) {
    hideLoading();
    // A null result takes the error branch and is passed as it is to DialogHelper.showError.
    if (result != null && result.isSuccess()) {
      verificationButton.setEnabled(false);
      showToast(R.string.zzsdk_get_code_succeed);
      startCountdown();
    } else {
      DialogHelper.showError(activity, result, null);
    }
  }

  private void onRealNameResult(RealNameResult result) {
    if (result.isSuccess()) {
      int status;
      int errorCode = result.mErrorCode;
      // Uses the same status mapping as the modify dialog: 3 for error code 100 or 101, otherwise
      // 2 (validate status 20) for a non-zero adult flag, or else 1 (validate status 10). For
      // example, code 101 gives status 3 and stores 101.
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
      DialogLauncher.closeDialog(activity, RealNameInfoDialog.class);
      DialogLauncher.show(activity, RealNameInfoDialog.class,
          buildArgs().put("KEY_REAL_NAME_STATUS", status), true);
    } else {
      hideLoading();
      showToast(result.getErrDesc());
    }
  }

  // region Voice
  private void requestVoiceCode(Boolean passed) {
    // Voice codes use type 4, and the user's uid is passed where requestCode expects an account
    // name.
    requestCode(phoneEt.getText().toString().trim(), 4,
        userInfoManager.getUid());
  }

  private void requestCode(String phoneNumber, int type, String accountName) {
    // Records the voice-code request before sending it.
    ActionTracker.trackVoiceCodeRequest();

    RequestManager.getInstance().requestVoiceCode(activity, phoneNumber, type, accountName, this::onVoiceCallback);
  }
  // endregion Voice

  private void checkAndSendCode(String phoneNumber, String name, String accountName) {
    // Validates the name before the phone and toasts the first failure. The request goes out only
    // when both pass, and loading is shown until onSendSmsResult hides it.
    Pair<Boolean, String> nameResult = AccountInfoHelper.checkRealName(name);
    if (!nameResult.first) {
      showToast("" + nameResult.second);
      return;
    }

    Pair<Boolean, CharSequence> result = AccountInfoHelper.checkPhone(phoneNumber);
    if (!result.first) {
      showToast(result.second);
      return;
    }

    showLoading(null, true);
    RequestManager.getInstance().sendRealNameSmsCode(activity, accountName, name, phoneNumber, this::onSmsCallback);
  }

  private void onSmsCallback(BaseResult baseResult) {
    // Re-posts the result to the UI thread, where onSendSmsResult updates the views.
    Utils.runOnUiThread(() -> onSendSmsResult(baseResult));
  }

  private void onVoiceCallback(BaseResult baseResult) {
    // Re-posts the result to the UI thread, where onVoiceCodeResult updates the views.
    Utils.runOnUiThread(() -> onVoiceCodeResult(baseResult));
  }

  private void onVoiceCodeResult(BaseResult baseResult) {
    hideLoading();
    // On success the button is disabled and the same countdown runs as for SMS, so its end also
    // increments sendCount.
    if (baseResult.isSuccess()) {
      showToast(R.string.zzsdk_call_you_later);
      verificationButton.setEnabled(false);
      startCountdown();
    } else {
      showToast(R.string.zzsdk_get_voice_code_failed);
    }
  }

  @Override
  public String toString() {
    return "FSRND";
  }
}
