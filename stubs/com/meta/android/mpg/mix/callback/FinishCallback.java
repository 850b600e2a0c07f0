// Download SDK stand-in (outside code): hook told when a download has finished.
package com.meta.android.mpg.mix.callback;

public interface FinishCallback {
    void onFinish();
}
