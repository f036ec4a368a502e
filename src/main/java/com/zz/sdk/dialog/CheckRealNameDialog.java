/*
 * Before payment, this dialog decides whether the player must complete a real-name step, judging
 * by the stored account state, the SDK config and, when needed, a server check. When shown, it
 * switches the screen to landscape. It then either sends a real-name check request or goes
 * straight to the pay notice. The check result comes back through a listener and is posted to the
 * UI thread. There it opens GovAuthingDialog, FullScreenRealNameDialog or PreRealNameDialog,
 * carrying the `payLayout` received in initData. If no real-name dialog is opened, showPayNotice
 * ends the flow by showing a tip dialog or opening the pay center.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.entity.result.GlobalConfig;
import com.zz.sdk.entity.result.RealNameCheckResult;
import com.zz.sdk.layout.pay.PayLayout;
import com.zz.sdk.listener.IFancyButtonClickListener;
import com.zz.sdk.listener.ResultListener;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.Constants;
import com.zz.sdk.util.Utils;

import java.util.Map;

public class CheckRealNameDialog extends BaseViewDialog {
	
	/**
	 * Taken from the initData map and forwarded unchanged to whichever real-name dialog gets
	 * launched; it may be null if the key is absent.
	 */
	private PayLayout payLayout;

	public CheckRealNameDialog(Activity activity) {
		super(activity);
		
	}

	@Override
	public void initData(Map<String, Object> data) {
		super.initData(data);
		// The map must not be null, and a non-PayLayout value under "payLayout" throws
		// ClassCastException.
		payLayout = (PayLayout)data.get("payLayout");
	}
	
	@Override
	int getLayoutId() {
		return 0;
	}

	@Override
	protected View createView() {
		return null;
	}

	@Override
	void initViews() {
		ScreenHelper.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	@Override
	public void onShow() {
		super.onShow();
		// The check runs on every show, so showing the dialog again sends another request.
		checkRealName();
	}
	
	
	private void checkRealName() {
		// `config` may be null. The first branch tests it before each read, and the second branch
		// is only entered when it is non-null, so that callback reads it unchecked.
		final GlobalConfig config = Utils.getSdkConfig();
		
		AccountInfoHelper helper = AccountInfoHelper.getInstance(activity);
		int loginType = helper.getLoginType();
		int authStatus = helper.getAuthStatus();
		// A server check happens in two cases: login type 3 with auth status 3, or else a non-zero
		// payIcValidate in the config. Every other case skips straight to the pay notice.
		if (loginType == 3 && authStatus == 3) {
			String account = AccountInfoHelper.getInstance(activity).getAccount();
			
			// TextUtils.isEmpty treats both null and "" as empty, so the uid stands in for either.
			if (TextUtils.isEmpty(account)) {
				account = AccountInfoHelper.getInstance(activity).getUid();
			}
			
			RequestManager.getInstance().checkRealName(activity, account, AccountInfoHelper.getInstance(activity).getToken(), new ResultListener() {
				@Override
				public void onResult(BaseResult result) {
					final RealNameCheckResult checkResult = (RealNameCheckResult)result;
					
					Utils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Loading is hidden first so that every outcome, including the early
							// returns below, clears it.
							hideLoading();
							
							if(checkResult.isSuccess()) {
								if(!checkResult.realNameDone) {
									// 判断用户是否实名
									String id = AccountInfoHelper.getInstance(activity).getIdCard();
									// The locally stored ID card counts as real-named only when it
									// is non-null and non-empty.
									boolean isReal = id != null && id.length() > 0;
									
									// With no local ID card and a non-zero real-name mode, the
									// flow stops here, showing neither a real-name dialog nor the
									// pay notice.
									if(!isReal && config != null && config.getRealNameConfig().getRealNameMode() != 0) {
										return;
									}
									
									// Channel types 100 and 101 get GovAuthingDialog with neither
									// close nor back and a fixed tips text. Other channels get
									// PreRealNameDialog with a close button.
									if (Constants.channelType == 100 || Constants.channelType == 101) {
										DialogLauncher.show(activity, GovAuthingDialog.class, buildArgs().put("key_show_close", false).put("key_show_back", false).put("payLayout", payLayout)
										.put("realnameType", 1).put("gov_authing_tips", "亲爱的玩家：\n根据国际新闻出版署发布的《关于防止未成年人沉迷网络游戏的通知》，您的账号为非正式账号，禁止游戏内充值，请等待中宣部返回实名结果后再根据规则进行支付操作。") ,true);
										return;
									} else {
										DialogLauncher.show(activity, PreRealNameDialog.class, DialogLauncher.newParams().put("key_show_close", true).put("key_show_back", false).put("payLayout", payLayout)
												.put("realnameType", 1),
												true);
									}
									
									// A real-name dialog has been opened, so the pay notice is not
									// shown.
									return;
								}
								
								if(config != null && config.getPayCheckMode() != 0) {
									if(checkResult.needAuth) {
										
									} else {
										
									}
								}
							} else {
								// A failed check is only logged, and control still reaches
								// showPayNotice, so a server error does not stop payment.
								Log.e("zz_sdk", "checkRealName fail:" + checkResult.getErrDesc());
							}
							
							showPayNotice();
						}
					});
				}
				
			});
		} else if(config != null && config.getPayIcValidate() != 0) {
			String account = AccountInfoHelper.getInstance(activity).getAccount();
			
			if (TextUtils.isEmpty(account)) {
				account = AccountInfoHelper.getInstance(activity).getUid();
			}
			
			RequestManager.getInstance().checkRealName(activity, account, AccountInfoHelper.getInstance(activity).getToken(), new ResultListener() {
				@Override
				public void onResult(BaseResult result) {
					final RealNameCheckResult checkResult = (RealNameCheckResult)result;
					
					Utils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoading();
							
							if(checkResult.isSuccess()) {
								if(!checkResult.realNameDone) {
									// 判断用户是否实名
									String id = AccountInfoHelper.getInstance(activity).getIdCard();
									boolean isReal = id != null && id.length() > 0;
									
									if(!isReal && config.getRealNameConfig().getRealNameMode() != 0) {
										return;
									}
									
									// A payIcValidate of 1 takes precedence over the channel test
									// and opens FullScreenRealNameDialog. Other non-zero values
									// fall through to the channel test, and that value is also
									// passed to PreRealNameDialog.
									if (config.getPayIcValidate() == 1) {
										DialogLauncher.show(activity, FullScreenRealNameDialog.class, DialogLauncher.newParams().put("key_show_close", true).put("key_show_back", false).put("payIcValidate", config.getPayIcValidate()).put("payLayout", payLayout)
												.put("realnameType",1),
												true);
										return;
									} 
									if (Constants.channelType == 100 || Constants.channelType == 101) {
										DialogLauncher.show(activity, GovAuthingDialog.class, buildArgs().put("key_show_close", false).put("key_show_back", false).put("payLayout", payLayout)
										.put("realnameType", 1).put("gov_authing_tips", "亲爱的玩家：\n根据国际新闻出版署发布的《关于防止未成年人沉迷网络游戏的通知》，您的账号为非正式账号，禁止游戏内充值，请等待中宣部返回实名结果后再根据规则进行支付操作。") ,true);
										return;
									} else {
										DialogLauncher.show(activity, PreRealNameDialog.class, DialogLauncher.newParams().put("key_show_close", true).put("key_show_back", false).put("payIcValidate", config.getPayIcValidate()).put("payLayout", payLayout)
												.put("realnameType", 1),
												true);
									}
									return;
								}
								
								if(config.getPayCheckMode() != 0) {
									if(checkResult.needAuth) {
										
									} else {
										
									}
								}
							} else {
								Log.e("zz_sdk", "checkRealName fail:" + checkResult.getErrDesc());
							}
							
							showPayNotice();
						}
					});
				}
				
			});
			
		} else {
			// Neither the login condition nor payIcValidate applies, so no request is sent.
			showPayNotice();
		}
		
	}
	
	private void showPayNotice() {
		String title = "";
		String content = "";
		
		// The tip dialog appears only when the config and its notice config exist and the mode is
		// 1; otherwise the pay center opens directly.
		if (Utils.getSdkConfig() != null && Utils.getSdkConfig().getNoticeConfig() != null && Utils.getSdkConfig().getNoticeConfig().mode == 1) {
			try {
				// A missing "payNotice" entry or an empty list throws inside the try. The title or
				// content then stays "", and the dialog is still shown.
				title = Constants.notices.items.get("payNotice").get(0).title;
			} catch (Exception e) {}
			
			try {
				content = Constants.notices.items.get("payNotice").get(0).content;
			} catch (Exception e) {}
			
			// The tip's button opens the pay center, so payment continues once the notice is
			// acknowledged.
			IFancyButtonClickListener listener = new IFancyButtonClickListener() {
				@Override
				public void onClick() {
					DialogLauncher.openPayCenter(activity);
				}
			};
			DialogLauncher.show(activity, RealNameTipDialog.class, DialogLauncher.newParams().put("key_show_back", false).put("fancy_button_listener", listener).put("realNameTips", content).put("realNameTitle", title));
		} else {
			DialogLauncher.openPayCenter(activity);
		}
	}

	@Override
	public String toString() {
		return "CRND";
	}
}
