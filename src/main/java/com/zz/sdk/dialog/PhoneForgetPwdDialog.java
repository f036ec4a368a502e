/*
 * Resets a password by phone in two server calls: the code button checks the phone and asks the
 * server to send a code of type "reset", and confirm checks phone, code and password before
 * posting the reset. Both go through submit, which shows a loading indicator, runs the request on
 * TaskExecutor and handles the reply on the UI thread. Only the reset closes the dialog on
 * success; after a code is sent the dialog stays open so the code can be typed in.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.zz.sdk.R;
import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.ConnectionUtil;
import com.zz.sdk.util.Constants;
import com.zz.sdk.util.DialogHelper;
import com.zz.sdk.util.TaskExecutor;
import com.zz.sdk.util.Utils;

/**
 * 手机找回密码：phone, the SMS code the server sends, and a new password, reset on the server.
 */
public class PhoneForgetPwdDialog extends BaseViewDialog {
    private EditText phoneEdit, codeEdit, pwdEdit;

    public PhoneForgetPwdDialog(Activity activity) {
        super(activity);
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_dialog_phone_forget_pwd;
    }

    @Override
    void initViews() {
        setTitle(R.string.zzsdk_phone_forget_pwd);
        phoneEdit = findViewById(R.id.phone_number_et);
        codeEdit = findViewById(R.id.verification_code_et);
        pwdEdit = findViewById(R.id.pwd_et);
        findViewById(R.id.get_verification_code_btn).setOnClickListener(this);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = getViewId(v);
        if (id == R.id.get_verification_code_btn) {
            // checkPhoneInput returns null when it rejects the input, and no request is sent then.
            String phone = DialogHelper.checkPhoneInput(phoneEdit);
            if (phone != null) {
                submit(Constants.Api.SEND_CODE, R.string.zzsdk_get_code_succeed, false, "phone", phone, "type", "reset");
            }
        } else if (id == R.id.confirm_btn) {
            String phone = DialogHelper.checkPhoneInput(phoneEdit);
            if (phone == null) {
                return;
            }
            // Checks run in the order phone, code, password and stop at the first failure with its
            // message, so an empty code never reaches the password rule.
            String code = codeEdit.getText().toString().trim();
            if (code.isEmpty()) {
                showToast(R.string.zzsdk_v_code_is_null);
                return;
            }
            String password = pwdEdit.getText().toString().trim();
            // checkPassword gives a pair of (ok, message); when ok is false its message is shown
            // as it is and nothing is posted.
            Pair<Boolean, String> check = AccountInfoHelper.checkPassword(password);
            if (!check.first) {
                showToast(check.second);
                return;
            }
            submit(Constants.Api.RESET_PWD, R.string.zzsdk_reset_pwd_succeed, true, "phone", phone, "code", code,
                    "password", password);
        }
    }

    /**
     * Posts to api; success shows doneMsg (and closes this dialog when asked), failure the error.
     */
    private void submit(final Constants.Api api, final int doneMsg, final boolean closeOnSuccess, final String... params) {
        showLoading(null, true);
        TaskExecutor.getInstance().execute(() -> {
            BaseResult result = ConnectionUtil.getInstance(activity).request(BaseResult.class, api.getUrl(), 1, params);
            Utils.runOnUiThread(() -> {
                // Loading is hidden before the branch, so both success and failure clear the
                // indicator.
                hideLoading();
                if (!result.isSuccess()) {
                    // On failure the dialog stays open with its inputs kept, so the user can
                    // correct them and try again.
                    DialogHelper.showError(activity, result, null);
                    return;
                }
                showToast(doneMsg);
                if (closeOnSuccess) {
                    closeDialog();
                }
            });
        });
    }

    @Override
    public String toString() {
        return "PFPD";
    }
}
