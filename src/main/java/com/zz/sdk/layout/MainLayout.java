package com.zz.sdk.layout;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The SDK's main login panel; dialogs hand it along in their data so that a later login screen can
 * return to it.
 */
public class MainLayout extends FrameLayout {
    public MainLayout(Context context) {
        super(context);
    }
}
