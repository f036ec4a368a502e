package com.herosdk;

import android.app.Application;

import com.zz.sdk.util.Utils;

/**
 * Application base of the game: sets the SDK up once per process.
 */
public class SdkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application context, top-activity tracking and assets/zzsdk_config.json.
        Utils.init(this);
    }
}
