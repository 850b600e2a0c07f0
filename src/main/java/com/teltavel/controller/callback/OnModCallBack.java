/*
 * Listener reporting success, or failure with status text.
 */
package com.teltavel.controller.callback;

public interface OnModCallBack {
    void onFailed(String status);

    void onSuccess();
}
