/*
 * Asks the user to confirm their identity, either with an SMS code sent to the stored phone number
 * or with the account's password, then opens SelectSubAccountDialog with the temporary access
 * token the server returns. initViews picks the bound phone, else the login phone, and shows both
 * identifiers masked; when no phone is known, the phone option and the radio group are hidden and
 * account verification is forced. Each click that starts a RequestManager request shows a loading
 * indicator; the callbacks switch to the UI thread, hide it and either proceed or show the error.
 * A successful code request starts a 60-second countdown on a Timer whose ticks are posted to the
 * handler, and onDestroy stops it.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zz.sdk.R;
import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.entity.result.TempAccessTokenResult;
import com.zz.sdk.lib.widget.fancybuttons.FancyButton;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.DialogHelper;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 安全验证对话框
 */
public class SecurityVerifyDialog extends BaseViewDialog implements RadioGroup.OnCheckedChangeListener {

    /**
     * Static caches shared by every instance; -1 means not yet computed, after which the first
     * computed size is reused.
     */
    private static int dialogWidth = -1;
    private static int dialogHeight = -1;

    private RadioGroup verifyTypeGroup;
    private View phoneVerifyLayout;
    private View accountVerifyLayout;

    private FancyButton nextButton;

    private EditText phoneNumberEdit;
    private EditText verificationCodeEdit;
    private Button getCodeButton;

    private EditText accountEdit;
    private EditText passwordEdit;

    /**
     * Unmasked values used in requests; the edit texts only display masked copies, and their
     * contents are never read back.
     */
    private String phoneNumber; // 电话号码
    private String account; // 帐号

    /**
     * Non-null only while a countdown runs, and the posted tick checks it to drop ticks queued
     * after stopCountDown. countDown holds the seconds left and is reset to 60 when it reaches 0.
     */
    private Timer countDownTimer = null;
    private int countDown = 60;

    public SecurityVerifyDialog(Activity activity) {
        this(activity, ResourceHelper.getResId(activity, R.style.ZZThemeCustomDialog));
    }

    public SecurityVerifyDialog(Activity activity, int theme) {
        super(activity, theme);
    }

    /**
     * 倒计时
     */
    private void startCountDown() {
        // Cancels any earlier timer first, so repeated successful code requests never run two
        // countdowns at once.
        stopCountDown();
        getCodeButton.setEnabled(false);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // countDown changes only in the code posted through handler, on the main thread;
                // a tick posted before the countdown stopped is dropped.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (countDownTimer == null) return;
                            countDown--;
                            getCodeButton.setText(activity.getString(ResourceHelper.getResId(activity, R.string.zzsdk_count_down), String.valueOf(countDown)));
                            // On the 60th tick countDown reaches 0: the timer stops, the button
                            // shows the resend text and is re-enabled, and the counter is reset
                            // for the next request.
                            if (countDown == 0) {
                                stopCountDown();
                                getCodeButton.setText(ResourceHelper.getResId(activity, R.string.zzsdk_resend_code));
                                getCodeButton.setEnabled(true);
                                countDown = 60;
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        countDownTimer = new Timer();
        // The first tick fires at once, so the button shows 59 immediately and reaches 0 about 59
        // seconds later.
        countDownTimer.schedule(task, 0, 1000);
    }

    private void stopCountDown() {
        // Nulling the field after cancel is what makes ticks already posted to the handler return
        // early.
        if (countDownTimer != null) {
            countDownTimer.purge();
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * The countdown starts only after the server accepts the send; a null or failed result is
     * passed as is to DialogHelper.showError.
     */
    private void handleCodeResult(BaseResult result) {
        hideLoading();
        if (result != null && result.isSuccess()) {
            startCountDown();
        } else {
            DialogHelper.showError(activity, result, null);
        }
    }

    private void onCodeResult(final BaseResult result) {
        // Results go through Utils.runOnUiThread before any view or the countdown is touched.
        Utils.runOnUiThread(() -> handleCodeResult(result));
    }

    private void handlePhoneVerifyResult(BaseResult result) {
        hideLoading();
        // Success alone is not enough: the result must also be a TempAccessTokenResult, whose
        // token is added to the forwarded args under KEY_TEMP_ACCESS_TOKEN.
        if (result.isSuccess() && result instanceof TempAccessTokenResult) {
            String tempToken = ((TempAccessTokenResult) result).getTempAccessToken();
            DialogLauncher.show(activity, SelectSubAccountDialog.class, buildArgs()
                    .put("KEY_TEMP_ACCESS_TOKEN", tempToken));
        } else {
            DialogHelper.showError(activity, result, null);
        }
    }

    private void onPhoneVerifyResult(final BaseResult result) {
        Utils.runOnUiThread(() -> handlePhoneVerifyResult(result));
    }

    private void handleAccountVerifyResult(BaseResult result) {
        hideLoading();
        // Same handling as the phone path, so both verification methods lead to the same
        // sub-account selection.
        if (result.isSuccess() && result instanceof TempAccessTokenResult) {
            String tempToken = ((TempAccessTokenResult) result).getTempAccessToken();
            DialogLauncher.show(activity, SelectSubAccountDialog.class, buildArgs()
                    .put("KEY_TEMP_ACCESS_TOKEN", tempToken));
        } else {
            DialogHelper.showError(activity, result, null);
        }
    }

    private void onAccountVerifyResult(final BaseResult result) {
        Utils.runOnUiThread(() -> handleAccountVerifyResult(result));
    }

    @Override
    public int getDialogWidth() {
        if (dialogWidth > 0) {
            return dialogWidth;
        }
        // The scale is 480/densityDpi clamped to 1. At 480 dpi the scale is 1, and a 1080 px short
        // side gives 864 before the dp2px(270) cap. At 640 dpi the scale is 0.75, giving 648.
        float scale = 480f / displayMetrics.densityDpi > 1 ? 1 : 480f / displayMetrics.densityDpi;
        int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        dialogWidth = (int) (minSide * scale * 0.8);
        dialogWidth = Math.min(dialogWidth, dp2px(270));
        if (dialogWidth > minSide) {
            dialogWidth = minSide;
        }
        return dialogWidth;
    }

    @Override
    public int getDialogHeight() {
        if (dialogHeight > 0) {
            return dialogHeight;
        }
        float scale = 480f / displayMetrics.densityDpi > 1 ? 1 : 480f / displayMetrics.densityDpi;
        int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Height uses 0.9: 1080 × 1 × 0.9 = 972 before the dp2px(360) cap. It is then clamped to the
        // short side.
        dialogHeight = (int) (minSide * scale * 0.9);
        // The cap here is 360 dp, taller than RealNameTipDialog's 326 dp, with the same 270 dp
        // width cap.
        dialogHeight = Math.min(dialogHeight, dp2px(360));
        if (dialogHeight > minSide) {
            dialogHeight = minSide;
        }
        return dialogHeight;
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_dialog_security_verify;
    }

    @Override
    void initViews() {
        setTitle(R.string.zzsdk_security_verify);
        phoneNumber = AccountInfoHelper.getInstance(activity).getBindPhone();
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = AccountInfoHelper.getInstance(activity).getPhone();
        }
        account = AccountInfoHelper.getInstance(activity).getAccount();
        verifyTypeGroup = (RadioGroup) findViewById(R.id.security_verify_rg);
        verifyTypeGroup.setOnCheckedChangeListener(this);
        phoneVerifyLayout = findViewById(R.id.phone_number_verify_layout);
        accountVerifyLayout = findViewById(R.id.account_pwd_verify_layout);
        nextButton = (FancyButton) findViewById(R.id.verify_btn_next);
        nextButton.setOnClickListener(this);
        phoneNumberEdit = (EditText) findViewById(R.id.phone_number_et);
        phoneNumberEdit.setText(Utils.maskPhone(phoneNumber));
        verificationCodeEdit = (EditText) findViewById(R.id.verification_code_et);
        getCodeButton = (Button) findViewById(R.id.get_verification_code_btn);
        getCodeButton.setOnClickListener(this);
        accountEdit = (EditText) findViewById(R.id.account_et);
        accountEdit.setText(Utils.maskAccount(account));
        passwordEdit = (EditText) findViewById(R.id.pwd_et);
        // With no phone number, the account option is checked before the group is hidden; checking
        // it fires onCheckedChanged, which shows the account layout, so onClick later takes the
        // account branch.
        if (phoneNumber == null || phoneNumber.length() == 0) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.account_pwd_verify_rb);
            radioButton.setChecked(true);
            verifyTypeGroup.setVisibility(View.GONE);
            phoneVerifyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids are compared through ResourceHelper.getResId. Each branch slides the incoming layout
        // in and the outgoing one out over 300 ms, and both use the phone layout's width as the
        // distance.
        if (checkedId == ResourceHelper.getResId(activity, R.id.phone_number_verify_rb)) {
            phoneVerifyLayout.setVisibility(View.VISIBLE);
            Animation animation = new TranslateAnimation(-phoneVerifyLayout.getWidth(), 0, 0, 0);
            animation.setDuration(300);
            phoneVerifyLayout.setAnimation(animation);
            accountVerifyLayout.setVisibility(View.GONE);
            Animation animation1 = new TranslateAnimation(0, phoneVerifyLayout.getWidth(), 0, 0);
            animation1.setDuration(300);
            accountVerifyLayout.setAnimation(animation1);
        } else if (checkedId == ResourceHelper.getResId(activity, R.id.account_pwd_verify_rb)) {
            phoneVerifyLayout.setVisibility(View.GONE);
            Animation animation = new TranslateAnimation(0, -phoneVerifyLayout.getWidth(), 0, 0);
            animation.setDuration(300);
            phoneVerifyLayout.setAnimation(animation);
            accountVerifyLayout.setVisibility(View.VISIBLE);
            Animation animation1 = new TranslateAnimation(phoneVerifyLayout.getWidth(), 0, 0, 0);
            animation1.setDuration(300);
            accountVerifyLayout.setAnimation(animation1);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = getViewId(v);
        if (id == R.id.get_verification_code_btn) {
            showLoading("验证码请求中", true);
            // The code goes to the stored unmasked phoneNumber; the button is disabled only once
            // handleCodeResult sees a successful reply.
            RequestManager.getInstance().sendVerifyCode(activity, phoneNumber, this::onCodeResult);
        } else if (id == R.id.verify_btn_next) {
            // The visible layout decides which verification runs; if neither is visible, the click
            // does nothing.
            if (phoneVerifyLayout.getVisibility() == View.VISIBLE) {
                String codeText = verificationCodeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(codeText)) {
                    Utils.showToast(activity.getString(ResourceHelper.getResId(activity, R.string.zzsdk_hint_edit_phone_code)));
                    return;
                }
                showLoading("验证中", true);
                RequestManager.getInstance().verifyPhoneCode(activity, phoneNumber, codeText, this::onPhoneVerifyResult);
            } else if (accountVerifyLayout.getVisibility() == View.VISIBLE) {
                // The stored account, not the edit text, is checked and sent; each check returns a
                // pass flag and a message, which is shown as a toast on failure.
                Pair<Boolean, String> result = AccountInfoHelper.checkAccount(account);
                if (!result.first) {
                    Toast.makeText(activity, result.second, Toast.LENGTH_SHORT).show();
                    return;
                }
                String pwdText = passwordEdit.getText().toString().trim();
                result = AccountInfoHelper.checkPassword(pwdText);
                if (!result.first) {
                    Toast.makeText(activity, result.second, Toast.LENGTH_SHORT).show();
                    return;
                }
                showLoading("验证中", true);
                RequestManager.getInstance().verifyAccountPassword(activity, account, pwdText, this::onAccountVerifyResult);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so no further ticks are scheduled once the dialog is destroyed.
        stopCountDown();
    }

    @Override
    public String toString() {
        return "SVD";
    }
}
