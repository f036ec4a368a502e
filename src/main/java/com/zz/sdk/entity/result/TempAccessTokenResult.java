package com.zz.sdk.entity.result;

import org.json.JSONObject;

/**
 * Reply to a security verification: a short-lived token for the account-cancellation screens.
 */
public class TempAccessTokenResult extends BaseResult {
    private String tempAccessToken;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        tempAccessToken = json.optString("tempAccessToken");
    }

    public String getTempAccessToken() {
        return tempAccessToken;
    }
}
