/*
 * Collects an SMS code for the phone number passed under "phone" and logs in with it once every
 * digit is entered. A one-second Timer counts secondsLeft down from 60 while the resend link is
 * disabled. At zero the Timer stops, resendCount rises and the link is re-enabled. Early resends
 * repeat the SMS request through a background registration check, and later ones open
 * CaptchaDialog, whose passing result requests a voice code. Each network result is posted to the
 * UI thread, where its handler hides loading and updates views.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.callback.ResultCallback;
import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.lib.widget.SecurityCodeView;
import com.zz.sdk.listener.ResultListener;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.ConnectionUtil;
import com.zz.sdk.util.Constants;
import com.zz.sdk.util.DialogHelper;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.TaskExecutor;
import com.zz.sdk.util.Utils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ResultCallback so CaptchaDialog can report its outcome back through onResult.
 */
public class UnrealInputCodeDialog extends BaseViewDialog implements ResultCallback<Boolean> {
	private TextView countDownView;
	/**
	 * Read from the launch args in initData; code login is skipped while it is null.
	 */
	private String phoneNumber;
	// 重发次数
	private int resendCount = 0;

	// 延迟定时器
	private Timer countDownTimer = null;
	// 倒计时秒数
	private int secondsLeft = 60;
		
	public UnrealInputCodeDialog(Activity context) {
		this(context, ResourceHelper.getResId(context, R.style.ZZThemeCustomDialog));
	}
	
	public UnrealInputCodeDialog(Activity context, final int theme) {
		super(context, theme);
	}
	
	@Override
	public void initData(Map<String, Object> args) {
		super.initData(args);
		phoneNumber = getExtra("phone");
	}
	
	@Override
	int getLayoutId() {
		return R.layout.zzsdk_dialog_input_code;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int viewId = getViewId(v);
		// resendCount rises only when a countdown reaches zero, and the link is only enabled then.
		// After the first countdown the count is 1 and a tap resends the SMS. After the second the
		// count is 2 and a tap opens CaptchaDialog.
		if (viewId == R.id.count_down) {
			// 重新获取验证码
			if(resendCount < 2) {
				checkPhoneAndSend(phoneNumber);
			} else {
				new CaptchaDialog(activity, ResourceHelper.getResId(activity, R.style.ZZThemeCustomDialog), this).show();
			}
		} else if(viewId == R.id.question) {
			DialogLauncher.show(activity, PeopleAppealDialog.class, buildArgs());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the Timer so no tick is posted after the dialog is gone.
		stopCountDown();
	}
	
	@Override
	void initViews() {
		TextView textView = (TextView)findViewById(R.id.phone_number);
		textView.setText(getString(R.string.zzsdk_send_message_to) + phoneNumber);
		
		countDownView = (TextView) findViewById(R.id.count_down);
		countDownView.setOnClickListener(this);
		
		// The countdown starts as soon as the views exist, with the link disabled until it ends.
		startCountDown();
		countDownView.setEnabled(false);
		
		final SecurityCodeView codeView = (SecurityCodeView) findViewById(R.id.code_view);
		codeView.setInputListener(new SecurityCodeView.CodeInputListener() {
			@Override
			public void onCodeChanged(boolean completed) {
			}
			
			@Override
			public void onCodeComplete() {
				// 收起软键盘
				Utils.hideKeyboard(activity, codeView.findFocus());
				// Reads the code only once the view reports it complete; without a phone number no
				// login is attempted.
				if(phoneNumber != null) {
					String code = codeView.getCode();
					loginWithCode(phoneNumber, code);
				}
			}
		});
		findViewById(R.id.question).setOnClickListener(this);
	}
	
	@Override
	public String toString() {
		return "UICD";
	}
	
	
	private void startCountDown() {
		// Stopping any running Timer first keeps at most one Timer ticking, even when a countdown
		// is restarted before it ends.
		stopCountDown();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The decrement and the text update are posted to the handler; a tick posted
				// before the countdown stopped is dropped.
				handler.post(this::updateCountDown);
			}
			
			private void updateCountDown() {
				if(countDownTimer == null) return;
				// The first tick runs at once, so the text shows 59 right away, and the 60th tick
				// reaches 0.
				secondsLeft--;
				countDownView.setText(activity.getString(
						ResourceHelper.getResId(activity, R.string.zzsdk_count_down), String.valueOf(secondsLeft)));
				if(secondsLeft == 0) {
					// 关闭定时器
					resendCount++;
					stopCountDown();
					countDownView.setText(ResourceHelper.getResId(activity, 
							resendCount < 2 ? R.string.zzsdk_resend_code : R.string.zzsdk_not_get_code));
					// Sets the count back so the next startCountDown starts from 60.
					countDownView.setEnabled(true);
					// 重置秒数
					secondsLeft = 60;
				}
			}
		};
		countDownTimer = new Timer();
		// The task first runs with no delay and then every 1000 ms on the Timer's own thread,
		// which is why each tick is posted to the handler.
		countDownTimer.schedule(task, 0, 1000); 
	}
	
	private void stopCountDown() {
		if(countDownTimer != null) {
			countDownTimer.purge();
			countDownTimer.cancel();
			// A null countDownTimer marks the countdown as stopped; updateCountDown checks it to
			// drop late ticks.
			countDownTimer = null;
		}
	}
	
	private void checkPhoneAndSend(String phoneNumber) {
		showLoading(null, true);
		// ConnectionUtil.request returns its result directly, so the check runs on TaskExecutor
		// and reports back through postSendCodeResult.
		TaskExecutor.getInstance().execute(() -> checkPhoneRegistered(phoneNumber, this::postSendCodeResult));
	}
	
	private void checkPhoneRegistered(String phone, ResultListener listener) {
		BaseResult result = ConnectionUtil.getInstance(activity).request(BaseResult.class, 
				Constants.Api.LOGIN_PHONE_REGC.getUrl(), 1, "phone", phone);
		// A null result reaches the listener too, whose handler shows the network error.
		listener.onResult(result);
	}
	
	private void postSendCodeResult(BaseResult result) {
		Utils.runOnUiThread(() -> onSendCodeResult(result));
	}
	
	private void onSendCodeResult(BaseResult result) {
		hideLoading();
		// A failed or null result keeps the link enabled, so the user can tap it again.
		if(result != null && result.isSuccess()) {
			showToast(R.string.zzsdk_get_code_succeed);
			startCountDown();
			countDownView.setEnabled(false);
		} else {
			DialogHelper.showError(activity, result, null);
		}
	}

	@Override
	public void onResult(Boolean passed) {
		// A failed captcha does nothing, leaving the link enabled.
		if (passed) {
			String captchaKey = AccountInfoHelper.getInstance(activity).getCaptchaKey();
			submitCode(phoneNumber, 3, captchaKey);
		}
	}
	
	private void loginWithCode(String phone, String code) {
		showLoading(null, true);
		RequestManager.getInstance().codeLogin(null, AccountInfoHelper.getInstance(activity), phone, code, 
				this::postCodeLoginResult);
	}
	
	private void onVoiceCodeResult(BaseResult result) {
		hideLoading();
		// On success the countdown restarts as after an SMS. On failure only a toast is shown and
		// the link stays enabled.
		if(result.isSuccess()) {
			showToast(R.string.zzsdk_call_you_later);
			
			startCountDown();
			countDownView.setEnabled(false);
		} else showToast(R.string.zzsdk_get_voice_code_failed);
	}
	
	//提交数据
	private void submitCode(String phone, int type, String captchaKey) {
		// Records the voice-code request before the request is sent.
		ActionTracker.trackVoiceCodeRequest();
		RequestManager.getInstance().requestVoiceCode(activity, phone, type, captchaKey,
                this::postVoiceResult);
	}
	
	private void postVoiceResult(BaseResult result) {
		Utils.runOnUiThread(() -> onVoiceCodeResult(result));
	}
	
	private void onCodeLoginResult(BaseResult result) {
		hideLoading();
		if (result.isSuccess()) {
			// Closes this dialog and UnrealLoginDialog before opening AccountCenterDialog with
			// this dialog's args.
			DialogLauncher.closeDialog(activity, UnrealInputCodeDialog.class);
			DialogLauncher.closeDialog(activity, UnrealLoginDialog.class);
			DialogLauncher.show(activity, AccountCenterDialog.class, buildArgs());
		} else {
			DialogHelper.showError(activity, result, null);
		}
	}
	
	private void postCodeLoginResult(BaseResult result) {
		// onCodeLoginResult touches views and dialogs, so the result is handed to it on the UI
		// thread.
		Utils.runOnUiThread(() -> onCodeLoginResult(result));
	}
}
