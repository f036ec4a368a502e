package com.herosdk;

import android.content.Context;
import android.provider.Settings;

import com.herosdk.listener.IAdVideoListener;
import com.zz.sdk.util.Utils;

/**
 * Entry point the game uses for channel and device facts and for the rewarded-video listener.
 */
public class HeroSdk {
    private static HeroSdk instance;
    private IAdVideoListener adVideoListener;

    public static synchronized HeroSdk getInstance() {
        if (instance == null) {
            instance = new HeroSdk();
        }
        return instance;
    }

    /**
     * The channel id from assets/zzsdk_config.json.
     */
    public String getChannelId() {
        return Utils.getSdkConfig().getChannelId();
    }

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setAdVideoListener(IAdVideoListener listener) {
        this.adVideoListener = listener;
    }

    public IAdVideoListener getAdVideoListener() {
        return adVideoListener;
    }
}
