// Download SDK stand-in (outside code): progress listener: told the progress of a download out of its whole.
package com.meta.android.mpg.mix.callback;

public interface DownloadListener {
    void onProgress(long progress, long total);
}
