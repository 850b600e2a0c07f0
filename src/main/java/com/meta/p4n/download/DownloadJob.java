/*
 * Downloads one zip file into a part file over HTTP range requests, splits it into segments
 * fetched on a thread pool, then renames it to the target. The segment plan and each segment's
 * progress are stored after the data in the part file, so a later run with the same url resumes
 * where it stopped. download runs the steps in order: load or build the plan, fetch unfinished
 * segments, write back the central directory, cut the file to size, move it, then call the hooks.
 * Progress flows through report into ProgressTracker and the listener, and run hands any failure
 * to the callback.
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
import com.meta.android.mpg.mix.logging.SdkLog;
import com.meta.android.mpg.mix.zip.ZipEntryInfo;
import com.meta.p4n.download.ProgressTracker.Stage;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

// 按分段计划多线程下载一个 zip 文件，计划保存在下载中的文件里，中断后可续传
class DownloadJob extends DownloadTask {
    private static final long SEGMENT_SIZE = 512L * 1024L;
    // 结束目录记录 22 字节，加上最长 65535 字节的注释
    private static final int TAIL_SIZE = 22 + 65535;

    private final URL source;
    private final String fileKey;
    private final File targetFile;
    private final File partFile;
    private final DownloadCallback callback;
    private final DownloadListener listener;
    private final boolean resumeJob;
    private final int connectTimeout;
    private final int readTimeout;
    private final int retryCount;
    private final int threadCount;
    private final EntryFilter nameChecker;
    private final EntrySetConsumer setConsumer;
    private final EntryStageResolver stageResolver;
    private final ChunkWriter writer;
    private final FileConsumer fileConsumer;
    private final FinishCallback finisher;
    private final ProgressTracker tracker = new ProgressTracker();
    /**
     * Volatile because the download thread sets it while pool workers and report read it; report
     * skips the byte ratio while it is still null.
     */
    private volatile ZipSegmentDownloader plan;

    DownloadJob(DownloadTask.Builder builder, URL source, String url, DownloadObserver observer, DownloadHandler handler, File targetFile, DownloadCallback callback, DownloadListener listener, ChunkWriter chunkWriter, File partFile, boolean resumeJob, int connectTimeout, int readTimeout, int retryCount, int threadCount, EntryFilter nameChecker, EntrySetConsumer setConsumer, EntryStageResolver stageResolver, ChunkWriter writer, FileFactory fileFactory, FileConsumer fileConsumer, FinishCallback finishCallback, EntrySetConsumer entrySetConsumer, EntryFilter entryFilter, EntryStageResolver entryStageResolver, FileConsumer fileHandler, FinishCallback finisher, FileFactory fileSupplier) {
        this.source = source;
        // The url text is the plan's key: a saved plan is reused only when its stored key equals
        // it.
        this.fileKey = url;
        this.targetFile = targetFile;
        this.partFile = partFile;
        this.callback = callback;
        this.listener = listener;
        this.resumeJob = resumeJob;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.retryCount = retryCount;
        this.threadCount = threadCount;
        this.nameChecker = nameChecker;
        this.setConsumer = setConsumer;
        this.stageResolver = stageResolver;
        this.writer = writer;
        this.fileConsumer = fileConsumer;
        this.finisher = finisher;
    }

    @Override
    public void start() {
        // Returns at once; the download runs on its own thread, and its outcome reaches only the
        // callback and listener.
        new Thread(this::run, "p4n-download").start();
    }

    private void run() {
        try {
            download();
        } catch (Exception e) {
            // Worker failures arrive wrapped by Future.get in fetchAll, so the cause is unwrapped
            // to report the real error.
            Throwable error = e instanceof ExecutionException ? e.getCause() : e;
            SdkLog.debug("<h4xd6d> download %s failed: %s", fileKey, error);
            if (callback != null) {
                callback.onFailure(error);
            }
        }
    }

    private void download() throws Exception {
        tracker.setRatio(Stage.FAKE, 1.0D);
        report();
        try (RandomAccessFile raf = new RandomAccessFile(partFile, "rw")) {
            // A fresh plan is built when resuming is off, none loads, or its key differs; it is
            // saved at offset fileSize with a sync, which keeps bytes [0, fileSize) for data.
            ZipSegmentDownloader saved = resumeJob ? ZipSegmentDownloader.create(partFile, raf) : null;
            if (saved == null || !fileKey.equals(saved.fileKey)) {
                saved = createPlan();
                saved.writeTo(raf, saved.fileSize, true);
            }
            plan = saved;
            tracker.setRatio(Stage.INIT, 1.0D);
            report();
            if (!saved.isReady()) {
                fetchAll(raf);
            }
            // headerBytes runs from the central directory to the end, so it is written back at its
            // own place; setLength then drops the saved plan. Example: fileSize 1,000,000 with
            // 20,000 header bytes writes offsets 980,000 to 999,999.
            raf.seek(saved.fileSize - saved.headerBytes.length);
            raf.write(saved.headerBytes);
            raf.setLength(saved.fileSize);
        }
        // A failure before this point leaves the part file with its plan for a later resume; the
        // move replaces any existing target.
        Files.move(partFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        tracker.setRatio(Stage.EXT, 1.0D);
        report();
        // fileConsumer and finisher are called without a null check, so both must be set; only the
        // callback is optional.
        fileConsumer.accept(targetFile);
        finisher.onFinish();
        if (callback != null) {
            callback.onSuccess(targetFile);
        }
    }

    // 先取文件大小和尾部的中央目录，再按条目生成分段计划
    private ZipSegmentDownloader createPlan() throws Exception {
        // A one-byte request (bytes=0-0) gives the total after the slash of Content-Range, e.g.
        // bytes 0-0/1000000 gives 1000000.
        String range = withRetry(() -> open(0L, 0L).getHeaderField("Content-Range"));
        long fileSize = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
        // Example: fileSize 1,000,000 gives tailStart 934,443 and a 65,557-byte tail; a file
        // shorter than TAIL_SIZE is read whole from 0.
        long tailStart = Math.max(0L, fileSize - TAIL_SIZE);
        byte[] tail = read(tailStart, fileSize - 1L);
        ByteBuffer buffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
        // The end record is at least 22 bytes long, so the search starts 22 bytes before the end
        // and walks back to the nearest 0x06054b50 signature.
        int end = tail.length - 22;
        while (end >= 0 && buffer.getInt(end) != 0x06054b50) {
            end--;
        }
        if (end < 0) {
            throw new IOException("no zip directory in " + fileKey);
        }
        // Offset 16 of the end record holds the directory start, read unsigned. Example: dirStart
        // 980,000 with tailStart 934,443 copies from index 45,557; a directory before the tail is
        // fetched instead.
        long dirStart = buffer.getInt(end + 16) & 0xFFFFFFFFL;
        byte[] header = dirStart >= tailStart ? Arrays.copyOfRange(tail, (int) (dirStart - tailStart), tail.length) : read(dirStart, fileSize - 1L);
        return ZipSegmentDownloader.createFromSegments(entries(header, dirStart), nameChecker, setConsumer, stageResolver, fileKey, header, dirStart, fileSize, SEGMENT_SIZE);
    }

    // 从中央目录读出各条目在文件中的起止位置
    private static List<ZipEntryInfo> entries(byte[] header, long dirStart) {
        ByteBuffer dir = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        TreeMap<Long, String> names = new TreeMap<>();
        int position = 0;
        // Records are 46 fixed bytes: name length at +28, extra and comment lengths at +30 and
        // +32, and the local header offset at +42. The walk stops at any other signature; the
        // TreeMap orders entries by offset.
        while (position + 46 <= header.length && dir.getInt(position) == 0x02014b50) {
            int nameLength = dir.getShort(position + 28) & 0xFFFF;
            names.put(dir.getInt(position + 42) & 0xFFFFFFFFL, new String(header, position + 46, nameLength, StandardCharsets.UTF_8));
            position += 46 + nameLength + (dir.getShort(position + 30) & 0xFFFF) + (dir.getShort(position + 32) & 0xFFFF);
        }

        List<ZipEntryInfo> entries = new ArrayList<>();
        for (Map.Entry<Long, String> entry : names.entrySet()) {
            Long next = names.higherKey(entry.getKey());
            // Each entry ends where the next begins, the last at dirStart. Example: offsets 0,
            // 500, 1200 with dirStart 3000 give [0,500), [500,1200), [1200,3000).
            entries.add(new ZipEntryInfo(entry.getValue(), entry.getKey(), next != null ? next : dirStart));
        }
        return entries;
    }

    // threadCount 个线程取各段，每段完成后保存计划；全部结束后再报告失败
    private void fetchAll(RandomAccessFile raf) throws Exception {
        FileChannel channel = raf.getChannel();
        // newFixedThreadPool rejects 0, so threadCount must be at least 1; each chunk goes to one
        // worker only, and a failure stops just that worker.
        ExecutorService pool = Executors.newFixedThreadPool(threadCount);
        List<Future<Object>> workers = new ArrayList<>();
        for (int i = 0; i < threadCount; i++) {
            workers.add(pool.submit(() -> {
                for (SegmentDownloader.Chunk chunk = plan.nextChunk(); chunk != null; chunk = plan.nextChunk()) {
                    fetch(chunk, channel);
                    writer.write(fileKey, chunk.start, chunk.end);
                    // Each finished chunk is saved without a sync; writeTo is synchronized, so
                    // saves from several workers do not interleave.
                    plan.writeTo(raf, plan.fileSize, false);
                }
                return null;
            }));
        }
        pool.shutdown();
        pool.awaitTermination(1L, TimeUnit.DAYS);
        // The synced save comes before errors are raised, so finished chunks survive; get then
        // rethrows the first failed worker's error in submit order.
        plan.writeTo(raf, plan.fileSize, true);
        for (Future<Object> worker : workers) {
            worker.get();
        }
    }

    // 从已下载处接着取一段，出错时重试
    private void fetch(SegmentDownloader.Chunk chunk, FileChannel channel) throws Exception {
        withRetry(() -> {
            // The range starts after the bytes already written, so a retry resumes mid-chunk.
            // Example: [0, 524288) with 100,000 done asks for bytes=100000-524287.
            try (InputStream in = open(chunk.start + chunk.downloaded, chunk.end - 1L).getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                    // Positional channel writes leave the file pointer that writeTo seeks with
                    // untouched; downloaded grows only after each write.
                    channel.write(ByteBuffer.wrap(buffer, 0, count), chunk.start + chunk.downloaded);
                    chunk.downloaded += count;
                    report();
                }
            }
            // EOFException is an IOException, so withRetry tries again from the new position.
            if (!chunk.isDone()) {
                throw new EOFException("segment " + chunk + " ended early");
            }
            return null;
        });
    }

    private byte[] read(long from, long to) throws Exception {
        return withRetry(() -> {
            try (InputStream in = open(from, to).getInputStream()) {
                return in.readAllBytes();
            }
        });
    }

    private HttpURLConnection open(long from, long to) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) source.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // Range ends are inclusive; any status but 206, including 200 from a server ignoring
        // Range, throws an IOException that withRetry retries.
        connection.setRequestProperty("Range", "bytes=" + from + "-" + to);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for bytes " + from + "-" + to);
        }
        return connection;
    }

    // 首次之外再试 retryCount 次
    private <T> T withRetry(Callable<T> attempt) throws Exception {
        // Only IOException is retried, with no pause. retryCount 3 allows up to 4 attempts; zero
        // or less allows one.
        for (int tries = 0; ; tries++) {
            try {
                return attempt.call();
            } catch (IOException e) {
                if (tries >= retryCount) {
                    throw e;
                }
            }
        }
    }

    /**
     * Synchronized because workers call it after every buffer. Example: 262,144 of 1,048,576 bytes
     * gives ratio 0.25; with no segments it is 0.0/0.0, NaN.
     */
    private synchronized void report() {
        ZipSegmentDownloader current = plan;
        if (current != null) {
            long done = 0L;
            long total = 0L;
            for (SegmentDownloader.Chunk chunk : current.segments) {
                done += chunk.downloaded;
                total += chunk.end - chunk.start;
            }
            tracker.setRatio(Stage.REAL, (double) done / (double) total);
        }
        if (listener != null) {
            listener.onProgress(tracker.totalUsed(), 100000L);
        }
    }
}
