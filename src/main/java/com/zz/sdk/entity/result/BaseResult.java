package com.zz.sdk.entity.result;

import org.json.JSONObject;

/**
 * A server reply: {"success":..., "code":..., "desc":...}. Subclasses read their own fields in
 * parse.
 */
public class BaseResult {
    public int mErrorCode;
    public String mErrorDesc;
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public String getErrDesc() {
        return mErrorDesc;
    }

    public void parse(JSONObject json) {
        success = json.optBoolean("success", false);
        mErrorCode = json.optInt("code", 0);
        mErrorDesc = json.optString("desc", "");
    }
}
