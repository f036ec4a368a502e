package com.zz.sdk.util;

import com.zz.sdk.entity.result.GlobalConfig;
import com.zz.sdk.model.AccountCancelInfo;
import com.zz.sdk.model.LoginRecord;

/**
 * The SDK's shared state and its server paths.
 */
public class Constants {
    /** Channel type from the settings; 100 and 101 are the channels that wait for the government check. */
    public static int channelType;
    /** Notices from the settings. */
    public static GlobalConfig.NoticeConfig notices = new GlobalConfig.NoticeConfig();
    /** Set by a login whose account is being cancelled, else null. */
    public static AccountCancelInfo accountCancelInfo;
    /** Set by each login. */
    public static LoginRecord loginRecord;
    /** True once the logged-in account has a real name. */
    public static boolean realNameVerified;

    /**
     * The SDK server's paths, below the server URL of the settings.
     */
    public enum Api {
        SEND_CODE("code/send"), LOGIN_PHONE_REGC("phone/regc"), VOICE_CODE("code/voice"),
        CAPTCHA_GET("captcha/get"), CAPTCHA_CHECK("captcha/check"),
        LOGIN_PHONE("login/phone"), LOGIN_ACCOUNT("login/account"), LOGIN_QUICK("login/quick"),
        LOGIN_THIRD("login/third"), REALNAME_CHECK("realname/check"), REALNAME_SMS("realname/sms"),
        REALNAME_VERIFY("realname/verify"), VERIFY_PHONE("verify/phone"), VERIFY_ACCOUNT("verify/account"),
        LOGOUT_CHECK("logout/check"), SUB_LIST("sub/list"), SUB_SWITCH("sub/switch"),
        LOGOUT_MAIN("logout/main"), LOGOUT_SUB("logout/sub"), LOGOUT_REVOKE("logout/revoke"),
        RESET_PWD("password/reset"), EVENT("event");

        private final String path;

        Api(String path) {
            this.path = path;
        }

        public String getUrl() {
            return Utils.getSdkConfig().getServerUrl() + path;
        }
    }
}
