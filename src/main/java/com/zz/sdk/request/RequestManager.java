/*
 * Sends every SDK server request through one private post method. post runs the call on
 * TaskExecutor's thread and parses the reply into the result class the caller names. The public
 * methods only choose the endpoint, the reply type and the alternating key/value fields. The four
 * logins go through login, which wraps the caller's listener. On a successful reply it either
 * stores the account through AccountInfoHelper.completeLogin and then answers, or, when
 * cancelApplyTime marks a pending cancellation, keeps only the token and hands control to
 * SessionManager's cancel notice without answering. Constants.accountCancelInfo is the shared
 * state that logins set and revokeAccountCancel clears.
 */
package com.zz.sdk.request;

import android.app.Activity;

import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.entity.result.LoginResult2;
import com.zz.sdk.entity.result.LogoutCheckResult;
import com.zz.sdk.entity.result.RealNameCheckResult;
import com.zz.sdk.entity.result.SubAccountListResult;
import com.zz.sdk.entity.result.TempAccessTokenResult;
import com.zz.sdk.listener.ResultListener;
import com.zz.sdk.model.AccountCancelInfo;
import com.zz.sdk.third.domain.LoginResult;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.ConnectionUtil;
import com.zz.sdk.util.Constants;
import com.zz.sdk.util.SessionManager;
import com.zz.sdk.util.TaskExecutor;
import com.zz.sdk.util.Utils;

/**
 * The SDK's server calls. Each runs on TaskExecutor and hands its result to the listener on that
 * thread; logins also store the account, or, when its cancellation is pending, show the notice
 * that revokes it instead of answering.
 */
public class RequestManager {
    /**
     * Created when the class loads, so getInstance needs no locking and always returns the same
     * object.
     */
    private static final RequestManager instance = new RequestManager();

    public static RequestManager getInstance() {
        return instance;
    }

    /**
     * keyValues alternate key and value; for example "phone", phone, "type", "login" sends two
     * fields. A null listener is skipped, and a listener that is set runs on the executor's
     * thread, not the main thread.
     */
    private <T extends BaseResult> void post(final Class<T> cls, final Constants.Api api,
                                             final ResultListener listener, final String... keyValues) {
        TaskExecutor.getInstance().execute(() -> {
            // This call blocks the executor thread until the reply is parsed into cls; api
            // supplies the URL.
            T result = ConnectionUtil.getInstance(Utils.getContext()).request(cls, api.getUrl(), 1, keyValues);
            if (listener != null) {
                listener.onResult(result);
            }
        });
    }

    /**
     * isFastMode and isPhoneLogin are not sent to the server; they are only passed on to
     * completeLogin or the cancel notice.
     */
    private void login(final Constants.Api api, final boolean isFastMode,
                       final boolean isPhoneLogin, final ResultListener listener, final String... keyValues) {
        post(LoginResult2.class, api, result -> {
            if (result.isSuccess()) {
                LoginResult2 login = (LoginResult2) result;
                // Set again on every successful login, so an earlier account's pending
                // cancellation does not linger. A value of -1, the parse default for a missing
                // field, gives null.
                Constants.accountCancelInfo = login.cancelApplyTime == -1 ? null
                        : new AccountCancelInfo(login.cancelApplyTime, login.cancelExecuteTime);
                if (Constants.accountCancelInfo != null) {
                    // The notice revokes the cancellation and then finishes the login itself.
                    AccountInfoHelper.getInstance(Utils.getContext()).keepForRevoke(login);
                    SessionManager.getInstance().showCancelNotice(login, isFastMode, isPhoneLogin);
                    // Returning here means the caller's listener gets no reply for this login.
                    return;
                }
                // completeLogin gets a null listener so the caller is answered only once, by the
                // next line, after the account is stored.
                AccountInfoHelper.completeLogin(Utils.getContext(), login, null, isFastMode, isPhoneLogin);
            }
            // Failed replies also reach this line, without changing the stored account.
            listener.onResult(result);
        }, keyValues);
    }

    public void quickLogin(Activity activity, AccountInfoHelper helper, ResultListener listener, String type) {
        // The only login with isFastMode true.
        login(Constants.Api.LOGIN_QUICK, true, false, listener, "type", type);
    }

    public void thirdLogin(Activity activity, AccountInfoHelper helper, LoginResult third, ResultListener listener) {
        login(Constants.Api.LOGIN_THIRD, false, false, listener, "channel", third.getChannel().getTag(),
                "openId", third.getOpenId(), "accessToken", third.getAccessToken());
    }

    public void accountLogin(Activity activity, AccountInfoHelper helper, String account, String password,
                             ResultListener listener) {
        login(Constants.Api.LOGIN_ACCOUNT, false, false, listener, "account", account, "password", password);
    }

    public void codeLogin(Activity activity, AccountInfoHelper helper, String phone, String code,
                          ResultListener listener) {
        // The only login with isPhoneLogin true, which is passed on to completeLogin or the cancel
        // notice.
        login(Constants.Api.LOGIN_PHONE, false, true, listener, "phone", phone, "code", code);
    }

    public void requestPhoneCode(Activity activity, String phone, ResultListener listener) {
        // Uses the same endpoint as sendVerifyCode; only the type field, "login" here, differs.
        post(BaseResult.class, Constants.Api.SEND_CODE, listener, "phone", phone, "type", "login");
    }

    /**
     * Asks for a code by phone call; the server wants the key of a passed captcha.
     */
    public void requestVoiceCode(Activity activity, String phone, int type, String account, ResultListener listener) {
        // The captcha key is read from the helper when this request is built, so setCaptchaKey
        // must have stored it before the call.
        post(BaseResult.class, Constants.Api.VOICE_CODE, listener, "phone", phone, "type", String.valueOf(type),
                "account", account, "captchaKey", AccountInfoHelper.getInstance(activity).getCaptchaKey());
    }

    public void checkRealName(Activity activity, String account, String token, ResultListener listener) {
        post(RealNameCheckResult.class, Constants.Api.REALNAME_CHECK, listener, "account", account, "token", token);
    }

    public void sendRealNameSmsCode(Activity activity, String account, String realName, String phone,
                                    ResultListener listener) {
        post(BaseResult.class, Constants.Api.REALNAME_SMS, listener, "account", account, "realName", realName,
                "phone", phone);
    }

    public void sendVerifyCode(Activity activity, String phone, ResultListener listener) {
        post(BaseResult.class, Constants.Api.SEND_CODE, listener, "phone", phone, "type", "verify");
    }

    public void verifyPhoneCode(Activity activity, String phone, String code, ResultListener listener) {
        // Both verifications reply with a TempAccessTokenResult that carries the short-lived
        // token.
        post(TempAccessTokenResult.class, Constants.Api.VERIFY_PHONE, listener, "phone", phone, "code", code);
    }

    public void verifyAccountPassword(Activity activity, String account, String password, ResultListener listener) {
        post(TempAccessTokenResult.class, Constants.Api.VERIFY_ACCOUNT, listener, "account", account,
                "password", password);
    }

    public void queryLogoutStatus(Activity activity, String token, ResultListener listener) {
        post(LogoutCheckResult.class, Constants.Api.LOGOUT_CHECK, listener, "token", token);
    }

    /**
     * status "0": sub-accounts in use; "1": those being cancelled.
     */
    public void getSubAccountList(Activity activity, String token, String status, ResultListener listener) {
        post(SubAccountListResult.class, Constants.Api.SUB_LIST, listener, "token", token, "status", status);
    }

    public void switchSubAccount(Activity activity, String token, String subUid, ResultListener listener) {
        post(BaseResult.class, Constants.Api.SUB_SWITCH, listener, "token", token, "subUid", subUid);
    }

    /**
     * type "0" applies for the main account's cancellation.
     */
    public void logout(Activity activity, String token, String type, ResultListener listener) {
        // The reply is parsed as a sub-account list, like logoutSubAccount's.
        post(SubAccountListResult.class, Constants.Api.LOGOUT_MAIN, listener, "token", token, "type", type);
    }

    /**
     * type "0" applies for a sub-account's cancellation, "1" withdraws it.
     */
    public void logoutSubAccount(Activity activity, String token, String type, String subUid, ResultListener listener) {
        post(SubAccountListResult.class, Constants.Api.LOGOUT_SUB, listener, "token", token, "type", type,
                "subUid", subUid);
    }

    public void revokeAccountCancel(Activity activity, String token, String type, final ResultListener listener) {
        post(BaseResult.class, Constants.Api.LOGOUT_REVOKE, result -> {
            if (result.isSuccess()) {
                // Cleared only on success and before the listener runs, so the listener already
                // sees no pending cancellation. A failure leaves the value in place.
                Constants.accountCancelInfo = null;
            }
            listener.onResult(result);
        }, "token", token, "type", type);
    }
}
