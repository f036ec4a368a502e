package com.zz.sdk.util;

/**
 * Facts about the platform account that the settings give.
 */
public class PlatformUtil {
    /**
     * True when this channel uses the common account instead of the platform's own one.
     */
    public static boolean isCommonAccount() {
        return Utils.getSdkConfig().isCommonAccount();
    }
}
