/*
 * Receives init success or failure with status text, plus three ad-show notifications.
 */
package com.teltavel.controller.callback;

public interface OnInitCallBack {
    void onInitSuccess();

    void onInitFailed(String status);

    void onOtherAdShow();

    void onShowRewarded();

    void onShowFullScreen();
}
