/*
 * Parses the cancellable pass card's uid from the nested accountInfo object. getAccountInfo never
 * returns null, because the field starts as an empty holder and parse always replaces it with a
 * new one.
 */
package com.zz.sdk.entity.result;

import org.json.JSONObject;

/**
 * Reply to the logout check: the pass card (main account) that may be cancelled.
 */
public class LogoutCheckResult extends BaseResult {
    private AccountInfo accountInfo = new AccountInfo("");

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        JSONObject info = json.optJSONObject("accountInfo");
        // A missing accountInfo object gives an empty uid rather than null, so callers can read
        // the uid without a null check.
        accountInfo = new AccountInfo(info == null ? "" : info.optString("passCardUid"));
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public static class AccountInfo {
        private final String passCardUid;

        AccountInfo(String passCardUid) {
            this.passCardUid = passCardUid;
        }

        public String getPassCardUid() {
            return passCardUid;
        }
    }
}
