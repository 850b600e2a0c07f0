// Download SDK stand-in (outside code): result callback: told once that a download succeeded or failed.
package com.meta.android.mpg.mix.callback;

import java.io.File;

public interface DownloadCallback {
    void onSuccess(File file);

    void onFailure(Throwable error);
}
