/*
 * Base type for download tasks. Its Builder collects the url, the target file with its derived
 * part file, the timeouts, retry and thread counts, and the listener, callback, observer and
 * handler. checkParams confirms that the file and url are set. DownloadJob extends it and runs the
 * download.
 */
package com.meta.p4n.download;

import com.meta.android.mpg.mix.callback.ChunkWriter;
import com.meta.android.mpg.mix.callback.DownloadCallback;
import com.meta.android.mpg.mix.callback.DownloadHandler;
import com.meta.android.mpg.mix.callback.DownloadListener;
import com.meta.android.mpg.mix.callback.DownloadObserver;
import com.meta.android.mpg.mix.callback.EntryFilter;
import com.meta.android.mpg.mix.callback.EntrySetConsumer;
import com.meta.android.mpg.mix.callback.EntryStageResolver;
import com.meta.android.mpg.mix.callback.FileConsumer;
import com.meta.android.mpg.mix.callback.FileFactory;
import com.meta.android.mpg.mix.callback.FinishCallback;
import com.meta.android.mpg.mix.task.Task;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.NullException;

import java.io.File;

public abstract class DownloadTask implements Task {

    abstract static class Builder {
        String url;
        File targetFile;
        // 下载中的文件：数据之后保存分段计划，完成后改名为目标文件
        File partFile;
        /**
         * Defaults: resume on, 15000 for both timeouts, 3 retries and 3 threads.
         */
        boolean resumeJob = true;
        int connectTimeout = 15000;
        int readTimeout = 15000;
        int retryCount = 3;
        int threadCount = 3;
        DownloadListener listener;
        DownloadCallback callback;
        DownloadObserver observer;
        DownloadHandler handler;
        // 以下钩子没有设置入口，下载使用 DownloadBuilder 中带默认值的同名钩子
        ChunkWriter chunkWriter;
        FinishCallback finishCallback;
        EntrySetConsumer entrySetConsumer;
        EntryFilter entryFilter;
        EntryStageResolver entryStageResolver;
        FileConsumer fileHandler;
        FileFactory fileSupplier;

        void setListener(DownloadListener listener) {
            this.listener = listener;
        }

        void setCallback(DownloadCallback callback) {
            this.callback = callback;
        }

        void setObserver(DownloadObserver observer) {
            this.observer = observer;
        }

        void setHandler(DownloadHandler handler) {
            this.handler = handler;
        }

        /**
         * The part file is the target path plus .p4n (game.zip gives game.zip.p4n), so setting the
         * file also sets partFile; null is rejected at once.
         */
        void setFile(File file) throws NullException {
            if (file == null) {
                throw new NullException("file");
            }
            this.targetFile = file;
            this.partFile = new File(file.getPath() + ".p4n");
        }

        void setUrl(String url) {
            this.url = url;
        }

        /**
         * setUrl stores the url unchecked, so a null url is caught only here; the file is checked
         * first, so a task missing both reports the file.
         */
        void checkParams() throws NullException {
            if (this.targetFile == null) {
                throw new NullException("file");
            }
            if (this.url == null) {
                throw new NullException("url");
            }
        }
    }
}
