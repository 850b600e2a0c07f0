/*
 * Listener reporting upload success, or failure with status text.
 */
package com.teltavel.controller.callback;

public interface OnModuleUploadCallBack {
    void onFailed(String status);

    void onSuccess();
}
