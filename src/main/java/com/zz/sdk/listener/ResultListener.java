package com.zz.sdk.listener;

import com.zz.sdk.entity.result.BaseResult;

/**
 * Receives the result of a server request, on the request's own thread.
 */
public interface ResultListener {
    void onResult(BaseResult result);
}
