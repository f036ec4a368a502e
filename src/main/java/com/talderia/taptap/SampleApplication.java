/*
 * Application entry point; onCreate only runs SdkApplication's own setup.
 */
package com.talderia.taptap;

import com.herosdk.SdkApplication;

public class SampleApplication extends SdkApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
