package com.zz.sdk.callback;

/**
 * Typed outcome of a step, such as a captcha check.
 */
public interface ResultCallback<T> {
    void onResult(T params);
}
