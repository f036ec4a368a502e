package com.herosdk.listener;

/**
 * Results of a rewarded video shown through AdSdk.
 */
public interface IAdVideoListener {
    void onPlayComplete();

    void onPlayFailed(String msg);

    void onClicked();

    void onClosed();
}
