/*
 * Shows the "encounter problems" menu for a forgotten password. It has five clickable rows, and
 * each row is hidden when the server-side forget-password config sets its switch to 0. onClick
 * sends each row to another dialog, or for recharge problems to an external URL. initViews must
 * run before any click arrives, because it makes this dialog the listener of every row. The dialog
 * size is computed once from the display metrics and kept in static fields that all instances
 * share.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.zz.sdk.R;
import com.zz.sdk.util.ConnectionUtil;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.Utils;

import java.util.Map;

/**
 * 忘记密码弹窗
 */
public class ForgetPwdDialog extends BaseViewDialog {
	private LinearLayout accountCenterLayout;
	private LinearLayout peopleAppealLayout;
	private LinearLayout phoneVerificationLayout;
	private LinearLayout accountProblemLayout;
	private LinearLayout rechargeProblemLayout; // 充值问题

	/**
	 * These are static, so the first computed size is reused by every later instance, and 0 means
	 * the size is not yet computed. Both sizes are based on the shorter screen side, so the cached
	 * values do not depend on orientation.
	 */
	private static int cachedWidth = 0;
	private static int cachedHeight = 0;

	public ForgetPwdDialog(Activity activity) {
		// Resolves the custom dialog style through ResourceHelper and passes it on as the theme.
		this(activity, ResourceHelper.getResId(activity, R.style.ZZThemeCustomDialog));
	}

	public ForgetPwdDialog(Activity activity, int theme) {
		super(activity, theme);
	}

	@Override
	public void initData(final Map<String, Object> args) {
		super.initData(args);
	}

	@Override
	public int getDialogHeight() {
		if (cachedHeight > 0) {
			return cachedHeight;
		} else {

			// The scale factor is 480/dpi, capped at 1. At 480 dpi it is 1 and at 640 dpi it is
			// 0.75, so only screens denser than 480 dpi shrink the result.
			float density = (float) 480 / displayMetrics.densityDpi;
			if (density > 1) {
				density = 1;
			}
			int heightPixels = Math.min(displayMetrics.widthPixels,
					displayMetrics.heightPixels);
			// Takes 80% of the scaled shorter side, capped at dp2px(190). For example, at 640 dpi
			// with a 1440 px short side, 1440 × 0.75 × 0.8 = 864 px before the cap.
			cachedHeight = Math.min((int) (heightPixels * density * 0.8), dp2px(190));
			// Makes sure the height never exceeds the shorter screen side.
			if (cachedHeight > heightPixels) {
				cachedHeight = heightPixels;
			}
		}
		return cachedHeight;
	}

	@Override
	public int getDialogWidth() {
		if (cachedWidth > 0) {
			return cachedWidth;
		} else {

			float density = (float) 480 / displayMetrics.densityDpi;
			if (density > 1) {
				density = 1;
			}
			int widthPixels = Math.min(displayMetrics.widthPixels,
					displayMetrics.heightPixels);
			// Uses the same scaling as the height, but with 90% and a dp2px(326) cap. For example,
			// a 1080 px short side at 480 dpi gives 1080 × 1 × 0.9 = 972 px before the cap.
			cachedWidth = Math.min((int) (widthPixels * density * 0.9), dp2px(326));
			if (cachedWidth > widthPixels) {
				cachedWidth = widthPixels;
			}
		}
		return cachedWidth;
	}

	@Override
	int getLayoutId() {
		return R.layout.zzsdk_dialog_forget_pwd;
	}

	@Override
	public void onClick(final View widget) {
		super.onClick(widget);
		// Branches on the id of the clicked row. A click on any other view gets only the base
		// handling above.
		int id = getViewId(widget);
		if (id == R.id.account_center_layout) {
			DialogLauncher
					.show(activity, AccountCenterTipsDialog.class, buildArgs());
		} else if (id == R.id.phone_verification_layout) {
			// Phone verification and people appeal log a Forget_platform event before opening
			// their dialog, while the other rows open without logging.
			ConnectionUtil.getInstance(activity).logEvent("Forget_platform",
					"forget_platform_sms", 1);
			DialogLauncher
					.show(activity, PhoneForgetPwdDialog.class, buildArgs());
		} else if (id == R.id.account_problem_layout) {
			DialogLauncher
					.show(activity, AccountProblemWebviewDialog.class,
							buildArgs());
		} else if (id == R.id.recharge_problem_layout) {
			// 充值问题，跳转到对应链接
			String link = "";
			// The link stays empty unless both the SDK config and its forget-password section
			// exist.
			if (Utils.getSdkConfig() != null
					&& Utils.getSdkConfig().getForgetPwdConfig() != null)
				link = Utils.getSdkConfig().getForgetPwdConfig().rechargeProblemUrl;
			// The app's product id is appended only when the configured URL equals this fixed
			// base. Any other configured URL is opened as it is.
			if (link.equals("https://support.example/Mobile/SelfService.html?option=6&productId="))
				link += Utils.getProductId(activity);
			Utils.openUrl(activity, link);
		} else if (id == R.id.people_appeal_layout) {
			ConnectionUtil.getInstance(activity).logEvent("Forget_platform",
					"forget_platform_customer", 1);
			DialogLauncher.show(activity, PeopleAppealDialog.class, buildArgs());
		}
	}

	@Override
	void initViews() {
		setTitle(R.string.zzsdk_encounter_problems);
		phoneVerificationLayout = (LinearLayout) findViewById(R.id.phone_verification_layout);
		// 如果后台返回手机验证的值为 0，则不显示手机验证
		if (Utils.getSdkConfig() != null
				&& Utils.getSdkConfig().getForgetPwdConfig() != null
				&& Utils.getSdkConfig().getForgetPwdConfig().phoneVerificationSwitch == 0) {
			phoneVerificationLayout.setVisibility(View.GONE);
		}
		phoneVerificationLayout.setOnClickListener(this);
		accountProblemLayout = (LinearLayout) findViewById(R.id.account_problem_layout);
		// 如果后台返回账号问题的值为 0，则不显示账号问题
		if (Utils.getSdkConfig() != null
				&& Utils.getSdkConfig().getForgetPwdConfig() != null
				&& Utils.getSdkConfig().getForgetPwdConfig().accountProblemSwitch == 0) {
			accountProblemLayout.setVisibility(View.GONE);
		}
		accountProblemLayout.setOnClickListener(this);
		rechargeProblemLayout = (LinearLayout) findViewById(R.id.recharge_problem_layout);
		accountProblemLayout = (LinearLayout) findViewById(R.id.account_problem_layout);
		// 如果后台返回充值问题的值为 0，则不显示充值问题
		if (Utils.getSdkConfig() != null
				&& Utils.getSdkConfig().getForgetPwdConfig() != null
				&& Utils.getSdkConfig().getForgetPwdConfig().rechargeProblemSwitch == 0) {
			rechargeProblemLayout.setVisibility(View.GONE);
		}
		rechargeProblemLayout.setOnClickListener(this);
		peopleAppealLayout = (LinearLayout) findViewById(R.id.people_appeal_layout);
		// 如果后台返回找人申诉的值为 0，则不显示找人申诉
		if (Utils.getSdkConfig() != null
				&& Utils.getSdkConfig().getForgetPwdConfig() != null
				&& Utils.getSdkConfig().getForgetPwdConfig().peopleAppealSwitch == 0) {
			peopleAppealLayout.setVisibility(View.GONE);
		}
		peopleAppealLayout.setOnClickListener(this);
		accountCenterLayout = (LinearLayout) findViewById(R.id.account_center_layout);
		// 如果后台返回的两个开关值都为 0，则不显示账号中心
		if (Utils.getSdkConfig() != null
				&& Utils.getSdkConfig().getForgetPwdConfig() != null
				&& Utils.getSdkConfig().getForgetPwdConfig().accountCenterSwitch == 0
				&& Utils.getSdkConfig().getForgetPwdConfig().verifyCenterSwitch == 0) {
			accountCenterLayout.setVisibility(View.GONE);
		}
		// Listeners are also set on hidden rows, but as GONE views they receive no clicks.
		accountCenterLayout.setOnClickListener(this);
	}

	@Override
	public String toString() {
		return "FPD2";
	}

}
