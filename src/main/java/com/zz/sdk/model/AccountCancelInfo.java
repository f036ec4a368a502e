package com.zz.sdk.model;

/**
 * Cancellation state of the logged-in account: when it was applied for and when it executes.
 */
public class AccountCancelInfo {
    private final long applyTime;
    private final long executeTime;

    public AccountCancelInfo(long applyTime, long executeTime) {
        this.applyTime = applyTime;
        this.executeTime = executeTime;
    }

    public long getApplyTime() {
        return applyTime;
    }

    public long getExecuteTime() {
        return executeTime;
    }
}
