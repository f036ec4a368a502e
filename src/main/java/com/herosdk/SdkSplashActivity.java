package com.herosdk;

import android.app.Activity;

/**
 * Base of the game's launch activity.
 */
public class SdkSplashActivity extends Activity {
    /**
     * Called when an SDK splash ends. This build ships no SDK splash, so nothing calls it; a
     * subclass overrides it to go on to its own screen.
     */
    public void onSplashStop() {
    }
}
