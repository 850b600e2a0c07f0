/*
 * Tests DownloadBuilder against a stub server that serves a generated zip of about 1.6 MB. The
 * cases are a full download in ranged segments with progress, resuming after one segment failed,
 * the parameter checks in build(), and retries on a server error. download() starts one transfer
 * and returns what the callback delivered: a File on success or the Throwable on failure.
 */
package com.meta.p4n.download;

import static org.junit.Assert.*;

import com.meta.android.mpg.mix.callback.DownloadCallback;
import com.meta.android.mpg.mix.callback.DownloadListener;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.InvalidException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.NullException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadBuilderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Long> progress = new CopyOnWriteArrayList<>();
    /**
     * Callbacks hand their outcome over through this queue, so the test thread can wait for it
     * with a timeout.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Progress is scaled so that a finished transfer reads 100000; for example, 524288 bytes of
     * about 1.6 MB records roughly 32000. The long factor keeps current * 100000 from overflowing
     * int at this file size.
     */
    private DownloadListener listener = (current, total) -> progress.add(current * 100000L / total);
    private StubServer server;
    private byte[] zip;
    private File target;

    @Before
    public void startServer() throws IOException {
        // 4 entries of 400 KB: segments [0, 512K), [512K, 1M), [1M, end of the entries)
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A fixed seed gives the same zip on every run, and random bytes barely compress, so the
        // entries keep their size and cross the segment borders.
        Random random = new Random(5);
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < 4; i++) {
                byte[] entry = new byte[400 * 1024];
                random.nextBytes(entry);
                out.putNextEntry(new ZipEntry("assets/part" + i + ".bin"));
                out.write(entry);
            }
        }
        zip = bytes.toByteArray();
        File data = folder.newFolder("data");
        Files.write(new File(data, "game.zip").toPath(), zip);
        server = new StubServer(data).start(0);
        // The target lies outside the served data folder.
        target = new File(folder.getRoot(), "game.zip");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Object download() throws Exception {
        new DownloadBuilder()
                .listener(listener)
                .callback(new DownloadCallback() {
                    @Override
                    public void onSuccess(File file) {
                        results.add(file);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        results.add(error);
                    }
                })
                .file(target)
                .url(server.url() + "/game.zip")
                .build()
                .start();
        // Null if neither callback ran within 30 seconds.
        return results.poll(30, TimeUnit.SECONDS);
    }

    @Test
    public void downloadsZipInRangesWithRisingProgress() throws Exception {
        assertEquals(target, download());
        assertArrayEquals(zip, Files.readAllBytes(target.toPath()));
        // No second callback may follow the success.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        // size probe, zip directory at the tail, then the three segments
        assertEquals(5, server.requests.size());
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(100000L, (long) progress.get(progress.size() - 1));
        // No file with the .p4n suffix is left beside the finished target.
        assertFalse(new File(target.getPath() + ".p4n").exists());
    }

    @Test
    public void interruptedDownloadResumesWithOnlyTheMissingSegment() throws Exception {
        String lastSegment = "bytes=" + (1024 * 1024) + "-";
        // Requests whose Range starts at 1 MiB get a 503, so the first two segments succeed and
        // only the last fails; returning false leaves every other request to normal serving.
        server.routes.put("/game.zip", (stub, request, exchange) -> {
            if (!request.header("Range").startsWith(lastSegment)) {
                return false;
            }
            StubServer.send(exchange, 503, new byte[0]);
            return true;
        });
        assertTrue(download() instanceof IOException);
        assertFalse(target.exists());

        server.routes.clear();
        server.requests.clear();
        // The resumed run must also accept a null listener.
        listener = null;
        assertEquals(target, download());
        assertArrayEquals(zip, Files.readAllBytes(target.toPath()));
        // The resumed run sends a single request, for the failed segment, with no new size probe
        // or directory read.
        assertEquals(1, server.requests.size());
        assertTrue(server.requests.get(0).header("Range").startsWith(lastSegment));
    }

    @Test
    public void buildRefusesMissingOrMalformedParams() throws Exception {
        assertThrows(NullException.class, () -> new DownloadBuilder().url(server.url()).build());
        assertThrows(NullException.class, () -> new DownloadBuilder().file(target).build());
        // file(null) is refused at once, before build() is reached.
        assertThrows(NullException.class, () -> new DownloadBuilder().file(null));
        // A url without scheme and host is refused as InvalidException.
        assertThrows(InvalidException.class, () -> new DownloadBuilder().file(target).url("game.zip").build());
    }

    @Test
    public void serverErrorFailsAfterRetries() throws Exception {
        // The status side file makes the stub answer 500 for game.zip.
        Files.writeString(new File(server.dataDir, "game.zip.status").toPath(), "500");
        assertTrue(download() instanceof IOException);
        // the first try and 3 retries
        assertEquals(4, server.requests.size());
        assertFalse(target.exists());
    }
}
