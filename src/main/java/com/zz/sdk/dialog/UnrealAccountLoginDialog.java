/*
 * Runs an account-name-plus-password login and, on success, replaces the login dialogs with
 * AccountCenterDialog. The login button's onClick validates the inputs and calls requestLogin. The
 * request's callback goes through postLoginResult, which moves onto the UI thread before
 * onLoginResult hides the loading view and switches dialogs. Focus listeners keep shared view
 * state. The account field's focus and text decide whether the clear icon shows. The password
 * field's focus sets switchVisible, which gates the plain/masked toggle in onClick.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.zz.sdk.R;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.lib.widget.EditTextWithDel;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.DialogHelper;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.Utils;

/**
 * 用户名直接登录
 * 
 */
public class UnrealAccountLoginDialog extends BaseViewDialog {
	/**
	 * Set by DialogHelper.updateSwitchIcon whenever the password field's focus changes; while
	 * false, taps on the switch icon are ignored.
	 */
	private boolean switchVisible = false;
	/**
	 * Current plain/masked state, handed to DialogHelper.togglePassword and replaced by its return
	 * value on each accepted switch tap.
	 */
	private boolean passwordVisible = false;
	
	private ImageView clearView, switchView;
	private MultiAutoCompleteTextView accountEdit;
	private EditTextWithDel pwdEdit;
	
	public UnrealAccountLoginDialog(Activity context) {
		this(context, ResourceHelper.getResId(context, R.style.ZZThemeCustomDialog));
	}

	public UnrealAccountLoginDialog(Activity context, final int theme) {
		super(context, theme);
	}
	
	@Override
	int getLayoutId() {
		return R.layout.zzsdk_dialog_account_login;
	}

	@Override
	protected boolean isCancelable() {
		return true;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int viewId = getViewId(v);
		if (viewId == R.id.img_clear) {
			accountEdit.setText("");
		} else if(viewId == R.id.img_switch) {
			// 明文/密文切换
			if(switchVisible) {
				passwordVisible = DialogHelper.togglePassword(passwordVisible, activity, pwdEdit, switchView);
			}
		} else if (viewId == R.id.btn_login) {
			// The checks run in order and each stops at the first failure with a message, so a
			// login request is sent only once every check passes.
			if(Utils.checkSpecialChar(accountEdit, getString(R.string.zzsdk_account_into_special_char))) return;
			// The phone-number test uses the trimmed text, while checkAccount and the request
			// receive the untrimmed text read just below.
			if(DialogHelper.isPhoneNumber(accountEdit.getText().toString().trim())) {
				Utils.showToast(getString(ResourceHelper.getResId(activity, R.string.zzsdk_account_not_allow_phone_number)));
				return;
			}
			// 账号校验
			final String account = accountEdit.getText().toString();
			// checkAccount returns a pair of the pass flag and the message to show on failure.
			Pair<Boolean, String> validateInfo = AccountInfoHelper.checkAccount(account);
			if(!validateInfo.first) {
				Toast.makeText(activity, validateInfo.second, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// 密码校验
			final String password = pwdEdit.getText().toString().trim();
			validateInfo = AccountInfoHelper.checkPassword(password);
			if(!validateInfo.first) {
				Toast.makeText(activity, validateInfo.second, Toast.LENGTH_SHORT).show();
				return;
			}
			
			requestLogin(account, password);
		}
	}
	
	private void requestLogin(String account, String password) {
		// Loading is shown before the request and hidden in onLoginResult on both the success and
		// the error branch.
		showLoading(null, true);
		RequestManager.getInstance().accountLogin(null, AccountInfoHelper.getInstance(activity), 
				account, password, this::postLoginResult);
	}
	
	private void onLoginResult(BaseResult result) {
		hideLoading();
		if(result.isSuccess()) {
			// Closes this dialog and UnrealLoginDialog before showing AccountCenterDialog with
			// this dialog's args.
			DialogLauncher.closeDialog(activity, UnrealAccountLoginDialog.class);
			DialogLauncher.closeDialog(activity, UnrealLoginDialog.class);
			DialogLauncher.show(activity, AccountCenterDialog.class, buildArgs());
		} else {
			DialogHelper.showError(activity, result, null);
		}
	}
	
	private void postLoginResult(BaseResult result) {
		// onLoginResult updates views and dialogs, so the callback's result is handed to it on the
		// UI thread.
		Utils.runOnUiThread(() -> onLoginResult(result));
	}
	
	@Override
	void initViews() {
		setTitle("用户名登录授权");
		
		clearView = (ImageView) findViewById(R.id.img_clear);
		clearView.setOnClickListener(this);
		
		// 输入用户名
		accountEdit = (MultiAutoCompleteTextView) findViewById(R.id.edit_zzsdk_account);
		accountEdit.setOnFocusChangeListener(this::onAccountFocusChange);
		accountEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only while the field has focus and its trimmed text is
				// non-empty; for example, typing just spaces keeps it hidden.
				clearView.setVisibility(accountEdit.hasFocus() && !TextUtils.isEmpty(accountEdit.getText().toString().trim())
						? View.VISIBLE : View.GONE);
			}
		});
		// Returns true only for IME_ACTION_GO, marking that action handled; any other action is
		// left to the default handling.
		accountEdit.setOnEditorActionListener(UnrealAccountLoginDialog::isGoAction);
		
		// 密码输入
		pwdEdit = (EditTextWithDel) findViewById(R.id.edit_zzsdk_pwd);
		pwdEdit.setTransformationMethod(new PasswordTransformationMethod());
		pwdEdit.setOnFocusChangeListener(this::onPwdFocusChange);
		// Tapping the password field wipes its content.
		pwdEdit.setOnClickListener(this::clearPassword);
		pwdEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		pwdEdit.init();
		
		// 明文密码按钮
		switchView = (ImageView) findViewById(R.id.img_switch);
		switchView.setOnClickListener(this);
		
		// INVISIBLE hides the history icon and the problems link while keeping their layout space.
		findViewById(R.id.img_history).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.txt_encounter_problems).setVisibility(View.INVISIBLE);
	}

	@Override
	public String toString() {
		return "UALD";
	}
	
	private void clearPassword(final View v) {
		pwdEdit.setText("");
	}
	
	private static boolean isGoAction(final TextView v, final int actionId, final KeyEvent event) {
		return actionId == EditorInfo.IME_ACTION_GO;
	}
	
	/**
	 * With show true and a blank account, visibility is left as it is rather than set to GONE.
	 */
	private void updateClearButton(final boolean show) {
		if(show) {
			String account = accountEdit.getText().toString().trim();
			if(TextUtils.isEmpty(account)) {
				return;
			}
			clearView.setVisibility(View.VISIBLE);
		} else {
			clearView.setVisibility(View.GONE);
		}
	}
	
	private void onPwdFocusChange(final View v, final boolean hasFocus) {
		// 设置显示明文图标
		switchVisible = DialogHelper.updateSwitchIcon(hasFocus, switchView);
				
		if(hasFocus) {
			// Each time the password field gains focus its content is cleared, so the password
			// must be retyped.
			pwdEdit.setText("");
		}
	}
	
	private void onAccountFocusChange(final View v, final boolean hasFocus) {
		updateClearButton(hasFocus); 
	}
}
