// Stand-in for the ad service SDK: plays no video and reports the outcome at once.
package com.herosdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.herosdk.listener.IAdVideoListener;

public class AdSdk {
    private static AdSdk instance;

    public static synchronized AdSdk getInstance() {
        if (instance == null) {
            instance = new AdSdk();
        }
        return instance;
    }

    /**
     * Reports through HeroSdk's ad listener on the UI thread: complete for a non-empty placement
     * id, failed for an empty or null one.
     */
    public void showAdVideo(Activity activity, final String placementId) {
        final IAdVideoListener listener = HeroSdk.getInstance().getAdVideoListener();
        if (listener == null) {
            Log.e("AdSdk", "no ad video listener set");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    listener.onPlayFailed("empty placement id");
                } else {
                    listener.onPlayComplete();
                }
            }
        });
    }
}
