package com.zz.sdk.dialog;

import com.zz.sdk.util.ConnectionUtil;
import com.zz.sdk.util.Utils;

/**
 * Counts the user's actions in the SDK's event log.
 */
class ActionTracker {
    static void trackVoiceCodeRequest() {
        ConnectionUtil.getInstance(Utils.getContext()).logEvent("Voice_code", "voice_code_request", 1);
    }
}
