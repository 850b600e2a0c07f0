// Download SDK stand-in (outside code): builds a download Task from its listeners, target file and URL.
package com.meta.android.mpg.mix.task;

import com.meta.android.mpg.mix.callback.DownloadCallback;
import com.meta.android.mpg.mix.callback.DownloadHandler;
import com.meta.android.mpg.mix.callback.DownloadListener;
import com.meta.android.mpg.mix.callback.DownloadObserver;

import java.io.File;

public interface TaskBuilder {
    TaskBuilder listener(DownloadListener listener);

    TaskBuilder callback(DownloadCallback callback);

    TaskBuilder observer(DownloadObserver observer);

    TaskBuilder handler(DownloadHandler handler);

    TaskBuilder file(File file) throws Exception;

    TaskBuilder url(String url);

    Task build() throws Exception;
}
