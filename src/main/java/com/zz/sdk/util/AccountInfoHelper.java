/*
 * Holds the logged-in account in one lazily created instance and offers static checks for the
 * values that the login and real-name screens collect. A login reaches it through completeLogin,
 * whose onLogin copies each field of the reply, derives the validate status and marks the
 * SessionManager session as logged in. keepForRevoke instead logs out, clears the fields and keeps
 * only the token and user that a cancellation revoke needs. The check methods share one shape: the
 * first failing rule returns its message, in the order empty, length, pattern, then checksum.
 */
package com.zz.sdk.util;

import android.content.Context;
import android.util.Pair;

import com.zz.sdk.entity.result.LoginResult2;
import com.zz.sdk.listener.ResultListener;
import com.zz.sdk.model.LoginRecord;
import com.zz.sdk.model.SdkUser;

/**
 * The one store of the logged-in account, and the rules its inputs are checked by. Each check
 * gives (true, null) or (false, the message to show).
 */
public class AccountInfoHelper {
    /**
     * Created on the first getInstance call. The context argument is not used to build it, so
     * every caller shares one store.
     */
    private static AccountInfoHelper instance;
    /**
     * Public, and kept by clear, so the last user stays visible after keepForRevoke.
     */
    public SdkUser currentUser;
    private String uid, account, token, phone, bindPhone, idCard, realName, captchaKey;
    private int loginType, authStatus, userType, validateStatus, realNameErrorCode;
    private boolean modifiedRealName;

    public static synchronized AccountInfoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AccountInfoHelper();
        }
        return instance;
    }

    /**
     * Stores a login's account and makes the session logged in, then hands the result on.
     */
    public static void completeLogin(Context context, LoginResult2 result, ResultListener listener,
                                     boolean isFastMode, boolean isPhoneLogin) {
        // The account is stored before the listener runs, so the listener can read it through the
        // getters.
        getInstance(context).onLogin(result);
        if (listener != null) {
            listener.onResult(result);
        }
    }

    /**
     * Synchronized together with keepForRevoke and clear, so a login and a revoke hold do not
     * interleave their writes.
     */
    synchronized void onLogin(LoginResult2 r) {
        uid = r.uid;
        account = r.account;
        token = r.token;
        phone = r.phone;
        bindPhone = r.bindPhone;
        idCard = r.idCard;
        realName = r.realName;
        loginType = r.loginType;
        authStatus = r.authStatus;
        userType = r.userType;
        modifiedRealName = r.modifiedRealName;
        // authStatus 2 maps to 20, 1 maps to 10, and anything else to 0. For example, authStatus 1
        // gives 10, which sets Constants.realNameVerified to true.
        setValidateStatus(r.authStatus == 2 ? 20 : r.authStatus == 1 ? 10 : 0);
        currentUser = new SdkUser(uid, account);
        Constants.loginRecord = new LoginRecord(r.subUid);
        // The session is marked logged in only after every field above is set.
        SessionManager.getInstance().setLoggedIn(true);
    }

    /**
     * Keeps the token that revoking a pending cancellation needs, and the user, without logging in.
     */
    public synchronized void keepForRevoke(LoginResult2 r) {
        // Logged out first, so the held token is not treated as a finished login.
        SessionManager.getInstance().setLoggedIn(false);
        clear();
        token = r.token;
        currentUser = new SdkUser(r.uid, r.account);
    }

    /**
     * Forgets the account; currentUser stays, the user the login history shows.
     */
    synchronized void clear() {
        // captchaKey is not cleared either.
        uid = account = token = phone = bindPhone = idCard = realName = null;
        loginType = authStatus = userType = validateStatus = realNameErrorCode = 0;
        modifiedRealName = false;
    }

    public String getUid() {
        return uid;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }

    public String getPhone() {
        return phone;
    }

    public String getBindPhone() {
        return bindPhone;
    }

    public String getIdCard() {
        return idCard;
    }

    public int getLoginType() {
        return loginType;
    }

    public int getAuthStatus() {
        return authStatus;
    }

    public int getUserType() {
        return userType;
    }

    public String getCaptchaKey() {
        return captchaKey;
    }

    public void setCaptchaKey(String captchaKey) {
        this.captchaKey = captchaKey;
    }

    public void setRealNameErrorCode(int code) {
        realNameErrorCode = code;
    }

    /**
     * 0 none, 10 minor, 20 adult.
     */
    public void setValidateStatus(int status) {
        validateStatus = status;
        // Any status above 0, minor or adult, counts as verified.
        Constants.realNameVerified = status > 0;
    }

    /**
     * Stores a changed real name (name, ID card); a real name may be changed once.
     */
    public void setRealNameInfo(Pair<String, String> info) {
        // validateStatus and authStatus are left unchanged.
        realName = info.first;
        idCard = info.second;
        modifiedRealName = true;
    }

    public boolean hasModifiedRealName() {
        return modifiedRealName;
    }

    public static Pair<Boolean, String> checkRealName(String name) {
        if (name == null || name.isEmpty()) {
            return new Pair<>(false, "请输入真实姓名");
        }
        if (!name.matches("[\\u4e00-\\u9fa5·]{2,15}")) {
            return new Pair<>(false, "请输入正确的中文姓名");
        }
        return new Pair<>(true, null);
    }

    /**
     * 18 characters: 17 digits and the check character of GB 11643.
     */
    public static Pair<Boolean, CharSequence> checkIdCard(String idCard) {
        if (idCard == null || idCard.isEmpty()) {
            return new Pair<>(false, "请输入身份证号码");
        }
        // Checked before the pattern so a wrong length gets its own message.
        if (idCard.length() != 18) {
            return new Pair<>(false, "身份证号码应为18位");
        }
        // Here \d matches only ASCII digits, so the loop below can subtract '0'. A lowercase x
        // passes and is upper-cased at the comparison.
        if (!idCard.matches("\\d{17}[0-9Xx]")) {
            return new Pair<>(false, "身份证号码格式不正确");
        }
        // Weights for the first 17 digits. They sum to 100, so the total is at most 900 and cannot
        // overflow.
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * weights[i];
        }
        // The remainder indexes the check characters: a remainder of 0 expects '1', 2 expects 'X'
        // and 10 expects '2'.
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(idCard.charAt(17))) {
            return new Pair<>(false, "身份证号码不正确");
        }
        return new Pair<>(true, null);
    }

    public static Pair<Boolean, CharSequence> checkPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return new Pair<>(false, "请输入手机号码");
        }
        // Exactly eleven digits, starting with 1.
        if (!phone.matches("1\\d{10}")) {
            return new Pair<>(false, "手机号码格式不正确");
        }
        return new Pair<>(true, null);
    }

    public static Pair<Boolean, String> checkAccount(String account) {
        // Blankness is tested after trimming, but the length and pattern checks below use the
        // untrimmed text, so leading or trailing spaces fail the pattern.
        if (account == null || account.trim().isEmpty()) {
            return new Pair<>(false, "请输入账号");
        }
        // Lengths 4 to 20 inclusive pass; a 3-character account fails here, before the pattern is
        // checked.
        if (account.length() < 4 || account.length() > 20) {
            return new Pair<>(false, "账号长度应为4-20位");
        }
        // Accepts letters, digits, underscore, @ and dot.
        if (!account.matches("[A-Za-z0-9_@.]+")) {
            return new Pair<>(false, "账号只能包含字母、数字和下划线");
        }
        return new Pair<>(true, null);
    }

    public static Pair<Boolean, String> checkPassword(String password) {
        if (password == null || password.isEmpty()) {
            return new Pair<>(false, "请输入密码");
        }
        // Only the length, 6 to 20 characters inclusive, is checked; any characters are allowed.
        if (password.length() < 6 || password.length() > 20) {
            return new Pair<>(false, "密码长度应为6-20位");
        }
        return new Pair<>(true, null);
    }
}
