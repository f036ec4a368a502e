/*
 * Callbacks for the three outcomes of a third-party sign-in; only success carries a LoginResult
 * with the open id and token.
 */
package com.zz.sdk.third.interfaces;

import com.zz.sdk.third.ThirdChannel;
import com.zz.sdk.third.domain.LoginResult;

/**
 * Outcome of a third-party sign-in.
 */
public interface OnLoginListener {
    void onLoginCancel(ThirdChannel channel);

    void onLoginFailed(ThirdChannel channel, String errMsg);

    void onLoginSucceed(ThirdChannel channel, LoginResult result);
}
