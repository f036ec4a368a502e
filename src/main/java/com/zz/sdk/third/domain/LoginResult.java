package com.zz.sdk.third.domain;

import com.zz.sdk.third.ThirdChannel;

/**
 * What a third-party sign-in hands back: the channel, the user's open id there and its token.
 */
public class LoginResult {
    private final ThirdChannel channel;
    private final String openId;
    private final String accessToken;

    public LoginResult(ThirdChannel channel, String openId, String accessToken) {
        this.channel = channel;
        this.openId = openId;
        this.accessToken = accessToken;
    }

    public ThirdChannel getChannel() {
        return channel;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
