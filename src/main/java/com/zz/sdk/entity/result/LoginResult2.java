package com.zz.sdk.entity.result;

import org.json.JSONObject;

/**
 * Reply to a login: the account, its token and its real-name and cancellation state.
 */
public class LoginResult2 extends BaseResult {
    public String uid, account, token, phone, bindPhone, realName, idCard, subUid;
    public int userType, loginType, authStatus;
    public boolean modifiedRealName;
    /** Cancellation times; -1 when the account is not being cancelled. */
    public long cancelApplyTime, cancelExecuteTime;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        uid = json.optString("uid");
        account = json.optString("account");
        token = json.optString("token");
        phone = json.optString("phone");
        bindPhone = json.optString("bindPhone");
        realName = json.optString("realName");
        idCard = json.optString("idCard");
        subUid = json.optString("subUid");
        userType = json.optInt("userType");
        loginType = json.optInt("loginType");
        authStatus = json.optInt("authStatus");
        modifiedRealName = json.optBoolean("modifiedRealName");
        cancelApplyTime = json.optLong("cancelApplyTime", -1);
        cancelExecuteTime = json.optLong("cancelExecuteTime", -1);
    }
}
