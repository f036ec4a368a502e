package com.zz.sdk.model;

/**
 * The logged-in user as the login history shows it.
 */
public class SdkUser {
    private final String uid;
    private final String account;

    public SdkUser(String uid, String account) {
        this.uid = uid;
        this.account = account;
    }

    public String getUid() {
        return uid;
    }

    public String getAccount() {
        return account;
    }
}
