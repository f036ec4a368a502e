/*
 * Connects rewarded video ads to the JavaScript side. The constructor registers a play listener on
 * the HeroSdk singleton, and showAdVideo asks AdSdk to play a placement. A finished or failed play
 * is then passed on through sendMsgToJs.
 */
package com.ellavex;

import com.herosdk.AdSdk;
import com.herosdk.HeroSdk;
import com.herosdk.listener.IAdVideoListener;
import com.talderia.taptap.MainActivity;

import org.json.JSONArray;

public class TapTapAd {
    private MainActivity activity;
    public TapTapAd(MainActivity activity){
        this.activity = activity;
        HeroSdk.getInstance().setAdVideoListener(new IAdVideoListener() {
            @Override
            public void onPlayComplete() {
                sendMsgToJs(true,"");
            }

            @Override
            public void onPlayFailed(String msg) {
                sendMsgToJs(false,msg);
            }

            @Override
            public void onClicked() {
            }

            @Override
            public void onClosed() {
            }
        });
    }

    public void showAdVideo(String placementId){
        AdSdk.getInstance().showAdVideo(activity,placementId);
    }


    private void sendMsgToJs(Boolean isSuccess,String msg){
        JSONArray params = new JSONArray();
        // The array is [true, ""] on completion or [false, msg] on failure. A null failure message
        // leaves just [false].
        params.put(isSuccess);
        if(msg!=null) params.put(msg);
        activity.callJs("NativeCordovaUtils.showRewardedVideoRet",params);
    }
}
