package com.zz.sdk.entity.result;

import org.json.JSONObject;

/**
 * Whether the account has finished real-name verification, and whether payment needs it.
 */
public class RealNameCheckResult extends BaseResult {
    public boolean realNameDone;
    public boolean needAuth;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        realNameDone = json.optBoolean("realNameDone", false);
        needAuth = json.optBoolean("needAuth", false);
    }
}
