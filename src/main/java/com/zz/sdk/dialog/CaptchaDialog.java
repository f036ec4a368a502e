/*
 * Runs a server captcha round before a voice code is requested: initViews starts a background load
 * of a question, and the confirm button posts the typed answer with the key that came with that
 * question. Both requests run on TaskExecutor and hand their result back through
 * Utils.runOnUiThread, so views are only touched on the UI thread. captchaKey is the state shared
 * between loading and checking, and a failed check clears the answer and loads a new captcha,
 * which replaces the key.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.callback.ResultCallback;
import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.ConnectionUtil;
import com.zz.sdk.util.Constants;
import com.zz.sdk.util.TaskExecutor;
import com.zz.sdk.util.Utils;

import org.json.JSONObject;

/**
 * Captcha from the server, shown before a voice code is sent. A right answer stores the captcha
 * key, closes the dialog and calls back true; a wrong one shows the error and a new captcha.
 */
public class CaptchaDialog extends BaseViewDialog {
    /**
     * Called with true only after the server accepts an answer; a wrong answer leaves it uncalled
     * and starts another round instead.
     */
    private final ResultCallback<Boolean> callback;
    private TextView questionText;
    private EditText answerEdit;
    /**
     * Null until the first load succeeds, so confirm does nothing before a question has arrived;
     * each later successful load overwrites it, while a failed load keeps the previous key.
     */
    private String captchaKey;

    public CaptchaDialog(Activity activity, int theme, ResultCallback<Boolean> callback) {
        super(activity, theme);
        this.callback = callback;
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_dialog_captcha;
    }

    @Override
    void initViews() {
        setTitle(R.string.zzsdk_captcha_title);
        questionText = findViewById(R.id.captcha_question);
        answerEdit = findViewById(R.id.captcha_answer_et);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        loadCaptcha();
    }

    private void loadCaptcha() {
        TaskExecutor.getInstance().execute(() -> {
            CaptchaResult result = ConnectionUtil.getInstance(activity)
                    .request(CaptchaResult.class, Constants.Api.CAPTCHA_GET.getUrl(), 1);
            Utils.runOnUiThread(() -> {
                if (result.isSuccess()) {
                    captchaKey = result.captchaKey;
                    questionText.setText(result.question);
                } else {
                    showToast(result.getErrDesc());
                }
            });
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (getViewId(v) == R.id.confirm_btn && captchaKey != null) {
            // Key and answer are copied before the task starts, so a reload that replaces
            // captchaKey meanwhile cannot change what is checked, and the key passed to
            // onCheckResult is the one that was answered.
            final String key = captchaKey;
            final String answer = answerEdit.getText().toString().trim();
            TaskExecutor.getInstance().execute(() -> {
                BaseResult result = ConnectionUtil.getInstance(activity).request(BaseResult.class,
                        Constants.Api.CAPTCHA_CHECK.getUrl(), 1, "captchaKey", key, "answer", answer);
                Utils.runOnUiThread(() -> onCheckResult(result, key));
            });
        }
    }

    private void onCheckResult(BaseResult result, String key) {
        if (result.isSuccess()) {
            // The key is stored before dismiss and the callback, so any code that reacts to true
            // already finds it in AccountInfoHelper.
            AccountInfoHelper.getInstance(activity).setCaptchaKey(key);
            dismiss();
            callback.onResult(true);
        } else {
            showToast(result.getErrDesc());
            // Clearing the field and reloading means every wrong answer is met with a new
            // question; the old key stays in captchaKey until the new load succeeds.
            answerEdit.setText("");
            loadCaptcha();
        }
    }

    @Override
    public String toString() {
        return "CD";
    }

    /**
     * The server's captcha: its key and question.
     */
    public static class CaptchaResult extends BaseResult {
        String captchaKey, question;

        @Override
        public void parse(JSONObject json) {
            super.parse(json);
            captchaKey = json.optString("captchaKey");
            question = json.optString("question");
        }
    }
}
