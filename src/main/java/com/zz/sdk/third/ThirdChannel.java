package com.zz.sdk.third;

/**
 * Third-party sign-in channels. The tag names the channel's section in zzsdk_config.json and is
 * sent to the server.
 */
public enum ThirdChannel {
    QQ("qq"), WE_CHAT("wechat"), TAPTAP("taptap");

    private final String tag;

    ThirdChannel(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * True when the channel's sign-in SDK is in this build.
     */
    public boolean isSupport() {
        return ThirdController.isSupport(this);
    }
}
