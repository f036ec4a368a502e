package com.zz.sdk.model;

/**
 * The last login's record: which sub-account was played last.
 */
public class LoginRecord {
    private final String subUid;

    public LoginRecord(String subUid) {
        this.subUid = subUid;
    }

    public String getSubUid() {
        return subUid;
    }
}
