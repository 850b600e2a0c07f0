/*
 * Builds download tasks, adapting the inherited DownloadTask.Builder setters to the fluent
 * TaskBuilder interface and assembling a DownloadJob. Each chained method stores its argument
 * through the parent setter and returns this, so the calls can come in any order before build.
 * Seven volatile hook fields start from static method-reference defaults. The stage resolver
 * returns 0 for every name, the name checker rejects every name, the file factory returns null,
 * and the remaining hooks do nothing. build validates the collected state first, then passes every
 * field, these hooks included, to the DownloadJob constructor.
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
import com.meta.android.mpg.mix.task.TaskBuilder;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.InvalidException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.NullException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Set;

public class DownloadBuilder extends DownloadTask.Builder implements TaskBuilder {
    /**
     * The default stage resolver gives every entry stage 0.
     */
    private static final EntryStageResolver DEFAULT_STAGE_RESOLVER = DownloadBuilder::stageOf;

    private static int stageOf(String name) {
        return 0;
    }

    private static final ChunkWriter DEFAULT_WRITER = DownloadBuilder::writeChunk;

    private static void writeChunk(String name, long start, long end) {
    }

    private static final FileFactory DEFAULT_FILE_FACTORY = DownloadBuilder::resolveFile;

    /**
     * The default factory supplies no file.
     */
    private static File resolveFile(String name) {
        return null;
    }

    private static final FileConsumer DEFAULT_FILE_CONSUMER = DownloadBuilder::consumeFile;

    private static void consumeFile(File file) {
    }

    /**
     * The default name checker returns false for every name.
     */
    private static final EntryFilter DEFAULT_NAME_CHECKER = DownloadBuilder::isValidName;

    private static boolean isValidName(String name) {
        return false;
    }

    private static final EntrySetConsumer DEFAULT_SET_CONSUMER = DownloadBuilder::acceptSet;

    private static void acceptSet(Set names) {
    }

    private static final FinishCallback DEFAULT_FINISHER = DownloadBuilder::onFinish;

    private static void onFinish() {
    }

    /**
     * These fields are volatile so that a hook assigned on one thread is seen by the thread that
     * calls build.
     */
    private volatile EntryStageResolver stageResolver;
    private volatile ChunkWriter writer;
    private volatile FileFactory fileFactory;
    private volatile FileConsumer fileConsumer;
    private volatile EntryFilter nameChecker;
    private volatile EntrySetConsumer setConsumer;
    private volatile FinishCallback finisher;

    /**
     * Every hook starts from its default, so build never passes null for any of these seven.
     */
    public DownloadBuilder() {
        this.stageResolver = DEFAULT_STAGE_RESOLVER;
        this.writer = DEFAULT_WRITER;
        this.fileFactory = DEFAULT_FILE_FACTORY;
        this.fileConsumer = DEFAULT_FILE_CONSUMER;
        this.nameChecker = DEFAULT_NAME_CHECKER;
        this.setConsumer = DEFAULT_SET_CONSUMER;
        this.finisher = DEFAULT_FINISHER;
    }

    @Override
    public TaskBuilder listener(DownloadListener listener) {
        super.setListener(listener);
        return this;
    }

    @Override
    public TaskBuilder callback(DownloadCallback callback) {
        super.setCallback(callback);
        return this;
    }

    @Override
    public TaskBuilder observer(DownloadObserver observer) {
        super.setObserver(observer);
        return this;
    }

    @Override
    public TaskBuilder handler(DownloadHandler handler) {
        super.setHandler(handler);
        return this;
    }

    @Override
    public TaskBuilder file(File file) throws NullException {
        super.setFile(file);
        return this;
    }

    @Override
    public TaskBuilder url(String url) {
        super.setUrl(url);
        return this;
    }

    @Override
    public Task build() throws FileException, InvalidException, NullException {
        // Parameter validation runs before the URL is parsed or any job is created.
        checkParams();

        try {
            // The URL string is both parsed and passed as text. The inherited fields and this
            // class's hooks are passed by position, so their order must match the DownloadJob
            // constructor.
            return new DownloadJob(this, new URL(this.url), this.url, this.observer, this.handler, this.targetFile, this.callback, this.listener, this.chunkWriter, this.partFile, this.resumeJob, this.connectTimeout, this.readTimeout, this.retryCount, this.threadCount, this.nameChecker, this.setConsumer, this.stageResolver, this.writer, this.fileFactory, this.fileConsumer, this.finishCallback, this.entrySetConsumer, this.entryFilter, this.entryStageResolver, this.fileHandler, this.finisher, this.fileSupplier);
        } catch (IOException e) {
            // A malformed URL surfaces as an IOException and is reported as an InvalidException
            // with code 5.
            throw new InvalidException(e, 5L);
        }
    }
}
