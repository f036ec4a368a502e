package com.zz.sdk.listener;

/**
 * Action handed to a dialog for its confirm button.
 */
public interface IFancyButtonClickListener {
    void onClick();
}
