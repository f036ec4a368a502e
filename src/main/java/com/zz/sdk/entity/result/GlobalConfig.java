/*
 * Holds the SDK configuration parsed from one JSON object: parse keeps the whole object for
 * getConfig lookups and also copies the top-level values and three nested sections into typed
 * fields and small holder classes. Missing keys fall back to optString and optInt defaults, so an
 * empty {} gives empty strings, zeros and all six forget-password switches at 1. The notice and
 * forget-password holders are rebuilt on each parse, while the real-name holder is reused and only
 * its mode is overwritten. Getters return the holders themselves, so callers can change their
 * public fields.
 */
package com.zz.sdk.entity.result;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SDK's settings (assets/zzsdk_config.json): server, channel and product, real-name, notice
 * and forget-password settings, and the per-feature sections read by getConfig(tag, key, def).
 */
public class GlobalConfig extends BaseResult {
    /**
     * Starts as an empty object, so getConfig returns def for every tag until parse has run.
     */
    private JSONObject json = new JSONObject();
    private String serverUrl, channelId, productId, antiAddictionUrl;
    private int channelType, commonAccount, realNamePhoneMode, payCheckMode, payIcValidate;
    private RealNameConfig realNameConfig = new RealNameConfig();
    private NoticeConfig noticeConfig = new NoticeConfig();
    private ForgetPwdConfig forgetPwdConfig = new ForgetPwdConfig();

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        this.json = json;
        serverUrl = json.optString("serverUrl");
        channelId = json.optString("channelId");
        productId = json.optString("productId");
        antiAddictionUrl = json.optString("antiAddictionUrl");
        channelType = json.optInt("channelType");
        commonAccount = json.optInt("commonAccount");
        realNamePhoneMode = json.optInt("realNamePhoneMode");
        payCheckMode = json.optInt("payCheckMode");
        payIcValidate = json.optInt("payIcValidate");
        JSONObject realName = json.optJSONObject("realName");
        // A missing "realName" section sets the mode to 0 rather than keeping an earlier value.
        realNameConfig.realNameMode = realName == null ? 0 : realName.optInt("mode");

        noticeConfig = new NoticeConfig();
        JSONObject notice = json.optJSONObject("notice");
        if (notice != null) {
            noticeConfig.mode = notice.optInt("mode");
            JSONObject items = notice.optJSONObject("items");
            // A missing "items" object gives a null iterator and the loop ends at once; otherwise
            // each key becomes a notice place, e.g. {"payNotice":[{"title":"a","content":"b"}]}
            // yields "payNotice" mapped to one Notice("a","b").
            for (Iterator<String> keys = items == null ? null : items.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                // A key whose value is not an array still gets an entry, with an empty list.
                JSONArray array = items.optJSONArray(key);
                List<Notice> list = new ArrayList<>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    // A missing title or content becomes an empty string through optString.
                    list.add(new Notice(item.optString("title"), item.optString("content")));
                }
                noticeConfig.items.put(key, list);
            }
        }

        JSONObject forget = json.optJSONObject("forgetPwd");
        forgetPwdConfig = new ForgetPwdConfig();
        if (forget != null) {
            // Inside a present section, each switch left out of it stays 1, the same as the field
            // defaults, so only a value written in the section changes a switch.
            forgetPwdConfig.phoneVerificationSwitch = forget.optInt("phoneVerificationSwitch", 1);
            forgetPwdConfig.accountProblemSwitch = forget.optInt("accountProblemSwitch", 1);
            forgetPwdConfig.rechargeProblemSwitch = forget.optInt("rechargeProblemSwitch", 1);
            forgetPwdConfig.peopleAppealSwitch = forget.optInt("peopleAppealSwitch", 1);
            forgetPwdConfig.accountCenterSwitch = forget.optInt("accountCenterSwitch", 1);
            forgetPwdConfig.verifyCenterSwitch = forget.optInt("verifyCenterSwitch", 1);
            // Missing URLs become empty strings, matching the holder's defaults.
            forgetPwdConfig.accountProblemUrl = forget.optString("accountProblemUrl");
            forgetPwdConfig.rechargeProblemUrl = forget.optString("rechargeProblemUrl");
        }
    }

    /**
     * The value of key in the section tag, or def when either is missing.
     */
    public String getConfig(String tag, String key, String def) {
        JSONObject section = json.optJSONObject(tag);
        // The section must be a JSON object, so a tag that names a string or a number also gives
        // def; a present non-string value comes back as text, e.g. 5 returns "5".
        return section == null ? def : section.optString(key, def);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getProductId() {
        return productId;
    }

    public String getAntiAddictionUrl() {
        return antiAddictionUrl;
    }

    public int getChannelType() {
        return channelType;
    }

    public boolean isCommonAccount() {
        // Only exactly 1 counts; 0, 2 or a missing key all give false.
        return commonAccount == 1;
    }

    public int getRealNamePhoneMode() {
        return realNamePhoneMode;
    }

    public int getPayCheckMode() {
        return payCheckMode;
    }

    public int getPayIcValidate() {
        return payIcValidate;
    }

    public RealNameConfig getRealNameConfig() {
        return realNameConfig;
    }

    public NoticeConfig getNoticeConfig() {
        return noticeConfig;
    }

    public ForgetPwdConfig getForgetPwdConfig() {
        return forgetPwdConfig;
    }

    public static class RealNameConfig {
        private int realNameMode;

        public int getRealNameMode() {
            return realNameMode;
        }
    }

    /**
     * Notices by place (e.g. "payNotice"); mode 1 shows them.
     */
    public static class NoticeConfig {
        public int mode;
        /**
         * Keyed by the names under "notice" → "items"; it stays empty when the section or its
         * items are missing.
         */
        public Map<String, List<Notice>> items = new HashMap<>();
    }

    public static class Notice {
        public final String title;
        public final String content;

        Notice(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }

    /**
     * Switches (0 hides the entry) and links of the forget-password screen.
     */
    public static class ForgetPwdConfig {
        public int phoneVerificationSwitch = 1, accountProblemSwitch = 1, rechargeProblemSwitch = 1,
                peopleAppealSwitch = 1, accountCenterSwitch = 1, verifyCenterSwitch = 1;
        public String accountProblemUrl = "", rechargeProblemUrl = "";
    }
}
