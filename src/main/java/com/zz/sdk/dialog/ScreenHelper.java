package com.zz.sdk.dialog;

import android.app.Activity;

import com.zz.sdk.util.Utils;

/**
 * Screen settings of the activity the SDK is shown on.
 */
class ScreenHelper {
    private static final ScreenHelper instance = new ScreenHelper();

    static ScreenHelper getInstance() {
        return instance;
    }

    /**
     * Sets the top activity's requested orientation (ActivityInfo.SCREEN_ORIENTATION_*).
     */
    void setOrientation(int orientation) {
        Activity top = Utils.getTopActivity();
        if (top != null) {
            top.setRequestedOrientation(orientation);
        }
    }
}
