/*
 * Builds a read-only sub-account from one JSON object of a list reply. Missing text fields become
 * empty strings and missing times become -1.
 */
package com.zz.sdk.model;

import org.json.JSONObject;

/**
 * A sub-account ("小号") of the logged-in account, with its cancellation times (-1 when not
 * being cancelled).
 */
public class SubAccount {
    private final String uid;
    private final String nickname;
    private final long applyTime;
    private final long executeTime;

    /**
     * The JSON object must not be null, since its fields are read directly. SubAccountListResult
     * passes each list entry here.
     */
    public SubAccount(JSONObject json) {
        uid = json.optString("uid");
        nickname = json.optString("nickname");
        applyTime = json.optLong("applyTime", -1);
        executeTime = json.optLong("executeTime", -1);
    }

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public long getApplyTime() {
        return applyTime;
    }

    public long getExecuteTime() {
        return executeTime;
    }
}
