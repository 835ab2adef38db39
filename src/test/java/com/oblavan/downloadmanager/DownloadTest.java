/*
 * Tests the download engine against a local TestServer holding 400000 bytes, driving each Download
 * through start, pause, resume, cancel and restart and then checking the file's bytes, the status
 * and the counters. A Recorder callback collects the engine's events on its threads and counts
 * down latches so the test thread can block until start, pause or the end. At success the Recorder
 * also snapshots the file and the downloaded counter. The download helper builds and wires a
 * Download into a folder, and run starts it and waits for whichever end comes. Each URL's query
 * string, such as ranges, length, chunked, name or ignore, picks the kind of reply the assertions
 * expect from the server.
 */
package com.oblavan.downloadmanager;

import static org.junit.Assert.*;

import android.app.Application;
import android.net.Uri;

import com.oblavan.TestServer;
import com.oblavan.android_util.classes.FileWrapper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** The engine on a local server, ranged and not. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A fresh folder per test, so a name clash such as report_1.pdf can only come from downloads
     * within the same test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * With 400000 bytes and 131072-byte chunks, a ranged fetch needs four requests: three full
     * chunks make 393216 bytes, and a fourth carries the last 6784.
     */
    private final TestServer server = new TestServer(400_000);

    @After
    public void stopServer() {
        server.close();
    }

    /** Records what the engine reports; at success, what the file and counters held. */
    static class Recorder implements Download.Callback {
        /**
         * Each latch starts at one, so only the first start, pause or end releases waiters, and
         * later events leave it at zero.
         */
        final CountDownLatch started = new CountDownLatch(1), paused = new CountDownLatch(1), ended = new CountDownLatch(1);
        /**
         * These fields are volatile because the engine writes them from its own threads while the
         * test thread reads them after a latch opens.
         */
        volatile String end;
        volatile Exception error;
        /**
         * The file is read inside onSuccess, so the test sees the file as it stood when success
         * was reported.
         */
        volatile byte[] bytesAtSuccess;
        volatile long downloadedAtSuccess;
        volatile int progressCalls;

        public void onConnect(Download d, HttpURLConnection c) { }
        public void onStart(Download d, DownloadInfo i) { started.countDown(); }
        /**
         * This count is only checked for being above zero, to show that progress was reported at
         * all.
         */
        public void onProgress(Download d, int p, long done, long total, long speed) { progressCalls++; }
        public void onPause(Download d) { paused.countDown(); }
        public void onResume(Download d) { }

        public void onSuccess(Download d, FileWrapper file) {
            try {
                // If the read fails, bytesAtSuccess stays null, which makes the later
                // assertArrayEquals fail instead of throwing inside the engine's callback.
                bytesAtSuccess = Files.readAllBytes(file.getFile().toPath());
            } catch (Exception ignored) { }
            downloadedAtSuccess = d.getDownloaded();
            finish("success");
        }

        public void onCancel(Download d) { finish("cancel"); }
        public void onError(Download d, Exception e) { error = e; finish("error"); }

        private void finish(String how) {
            // The end is recorded before the latch opens, so await always returns a set value.
            end = how;
            ended.countDown();
        }

        String await() throws InterruptedException {
            // Bounds every wait at 20 seconds, so a stuck engine fails the test instead of hanging
            // it.
            assertTrue(ended.await(20, TimeUnit.SECONDS));
            return end;
        }
    }

    private Download download(String url, File dir, String name, Recorder recorder) {
        Download download = new Download(() -> app);
        download.initialize(url, new FileWrapper(app, Uri.fromFile(dir)), name);
        download.setCallback(recorder);
        // A short progress period makes even a quick download report progress for the
        // progressCalls check.
        download.setProgressPeriod(20);
        return download;
    }

    /**
     * Returns after any end (success, cancel or error), so each caller must assert which end it
     * got.
     */
    private Download run(String url, String name, Recorder recorder) throws InterruptedException {
        Download download = download(url, tmp.getRoot(), name, recorder);
        download.start();
        recorder.await();
        return download;
    }

    @Test
    public void rangedServerIsFetchedInChunksBySeveralThreads() throws Exception {
        // Slows the server so that several chunk workers are running at the same time.
        server.delay = 3;
        Recorder recorder = new Recorder();
        Download download = run(server.url("/f/movie.mp4?ranges=1"), "movie.mp4", recorder);

        assertEquals("success", recorder.end);
        assertEquals(Download.STATUS_SUCCESS, download.getStatus());
        assertTrue(download.isResumable());
        assertEquals(4, server.rangeRequests.get()); // 400000 bytes in 131072-byte chunks
        assertArrayEquals(server.data, recorder.bytesAtSuccess);
        // The counter equals the total only if no chunk was counted twice or missed.
        assertEquals(download.getTotal(), recorder.downloadedAtSuccess);
        assertTrue(recorder.progressCalls > 0);
        assertEquals(new File(tmp.getRoot(), "movie.mp4"), download.getFile().getFile());
    }

    /** Widens the gap between a worker reading shared download state and writing it back, as a busy phone may. */
    @Implements(DownloadChunck.class)
    public static class SlowChunck {
        /**
         * The shadowed chunk instance, whose private fields are read and written by reflection
         * after each pause.
         */
        @RealObject
        private DownloadChunck chunck;

        @Implementation
        protected long getSize() {
            // Parks about 5 ms before reading the size, so other workers can change the state in
            // between.
            LockSupport.parkNanos(5_000_000);
            return ReflectionHelpers.getField(chunck, "size");
        }

        @Implementation
        protected void setDownloading(boolean downloading) {
            // Parks about 5 ms before writing the flag, widening the same window on the write
            // side.
            LockSupport.parkNanos(5_000_000);
            ReflectionHelpers.setField(chunck, "downloading", downloading);
        }
    }

    @Test
    @Config(shadows = SlowChunck.class)
    public void everyChunkIsFetchedOnceAndCountedOnce() throws Exception {
        // Repeats the race three times, each run under its own file name so that no run renames
        // around an earlier file.
        for (int i = 0; i < 3; i++) {
            Recorder recorder = new Recorder();
            run(server.url("/f/many.bin?ranges=1"), "many" + i + ".bin", recorder);
            assertEquals(server.data.length, recorder.downloadedAtSuccess);
        }
        // The server's counter is shared by all runs: 3 runs of 4 chunks each give 12 range
        // requests.
        assertEquals(3 * 4, server.rangeRequests.get());
    }

    @Test
    public void serverWithoutLengthIsFetchedInOneStream() throws Exception {
        Recorder recorder = new Recorder();
        Download download = run(server.url("/f/song"), "song", recorder);
        assertEquals("success", recorder.end);
        assertEquals(0, server.rangeRequests.get());
        // Without a length, the total stays -1 and the download cannot be resumed.
        assertEquals(-1, download.getTotal());
        assertFalse(download.isResumable());
        assertArrayEquals(server.data, recorder.bytesAtSuccess);
    }

    @Test
    public void rangesWithoutALengthCannotBePaused() throws Exception {
        // Slows the stream so the download is still running when pause is tried.
        server.delay = 5;
        Recorder recorder = new Recorder();
        Download download = download(server.url("/f/live?ranges=1&chunked=1"), tmp.getRoot(), "live", recorder);
        download.start();
        DownloadServiceTest.until(() -> download.getStatus() == Download.STATUS_DOWNLOADING);
        assertFalse(download.isResumable());
        // A pause on a download that cannot be resumed is ignored: isPause stays false and the
        // download runs on to success.
        download.pause();
        assertFalse(download.isPause());
        assertEquals("success", recorder.await());
    }

    @Test
    public void fileIsNamedBySuggestionHeaderTypeOrIdAndNeverOverwritten() throws Exception {
        String named = server.url("/f/x?length=1&name=data.pdf&type=application/pdf");
        String typed = server.url("/f/x?length=1&type=video/mp4;%20codecs=avc1");
        String bare = server.url("/f/x?length=1");
        // A name without an extension gains .pdf from the server's hints, and a second run with
        // the same name takes a _1 suffix instead of overwriting.
        assertEquals("report.pdf", run(named, "report", new Recorder()).getResolvedFilename());
        assertEquals("report_1.pdf", run(named, "report", new Recorder()).getResolvedFilename());
        // A null name falls back to the server's suggested file name.
        assertEquals("data.pdf", run(named, null, new Recorder()).getResolvedFilename());
        assertEquals("clip.mp4", run(typed, "clip", new Recorder()).getResolvedFilename());
        // An empty name with only a content type gives the id plus the extension from the type,
        // without the codecs parameter.
        Download byType = run(typed, "", new Recorder());
        assertEquals(byType.getId() + ".mp4", byType.getResolvedFilename());
        // With no name and no hints, the file name is just the id.
        Download byId = run(bare, "", new Recorder());
        assertEquals(byId.getId() + "", byId.getResolvedFilename());
        // A given name that already has an extension is kept as it is.
        assertEquals("keep.txt", run(bare, "keep.txt", new Recorder()).getResolvedFilename());
    }

    /** A ranged download that has started on a slow server. */
    private Download startSlow(Recorder recorder) throws InterruptedException {
        server.delay = 5;
        Download download = download(server.url("/f/big.bin?ranges=1"), tmp.getRoot(), "big.bin", recorder);
        download.start();
        // Waits for onStart, so a pause or cancel that follows hits a running transfer.
        assertTrue(recorder.started.await(10, TimeUnit.SECONDS));
        return download;
    }

    @Test
    public void pauseAndResumeOnARangedServerStillGiveTheWholeFile() throws Exception {
        Recorder recorder = new Recorder();
        Download download = startSlow(recorder);
        download.pause();
        assertTrue(recorder.paused.await(10, TimeUnit.SECONDS));
        // The status must already read paused when the pause callback has fired.
        assertEquals(Download.STATUS_PAUSE, download.getStatus());
        download.resume();
        assertEquals("success", recorder.await());
        assertArrayEquals(server.data, recorder.bytesAtSuccess);
        assertEquals(download.getTotal(), recorder.downloadedAtSuccess);
    }

    @Test
    public void cancelRemovesTheFile() throws Exception {
        Recorder recorder = new Recorder();
        Download download = startSlow(recorder);
        download.cancel();
        assertEquals("cancel", recorder.await());
        assertEquals(Download.STATUS_CANCEL, download.getStatus());
        // Cancelling deletes the partly written file.
        assertFalse(new File(tmp.getRoot(), "big.bin").exists());
    }

    @Test
    public void failuresEndInErrorWithoutAFile() throws Exception {
        Recorder missing = new Recorder();
        run(server.url("/missing"), "gone", missing);
        assertEquals("error", missing.end);
        Recorder refused = new Recorder();
        // Port 1 on the loopback address, where the connection is expected to be refused.
        Download unreachable = run("http://127.0.0.1:1/x", "x", refused);
        assertEquals("error", refused.end);
        assertEquals(Download.STATUS_ERROR, unreachable.getStatus());

        // A folder where no file can be made.
        File notADir = tmp.newFile("plain");
        Recorder unwritable = new Recorder();
        // A folder under a plain file cannot exist, so the output file cannot be made.
        Download noFile = download(server.url("/f/a.txt?length=1"), new File(notADir, "sub"), "a.txt", unwritable);
        noFile.start();
        assertEquals("error", unwritable.await());
        assertEquals("Impossible to resolve output file", unwritable.error.getMessage());
        assertEquals(Download.STATUS_ERROR, noFile.getStatus());

        // Ranges announced but not served: the chunks fail after the file was made.
        Recorder cut = new Recorder();
        run(server.url("/f/cut.bin?ranges=1&ignore=1"), "cut.bin", cut);
        assertEquals("error", cut.end);
        // The file made before the chunks failed is removed again.
        assertFalse(new File(tmp.getRoot(), "cut.bin").exists());

    }

    @Test
    public void restartStartsOverFromAFinishedDownload() throws Exception {
        Recorder first = new Recorder();
        Download download = run(server.url("/f/again.bin?length=1"), "again.bin", first);
        Downloads downloads = new Downloads();
        downloads.add(download);
        Recorder second = new Recorder();
        download.setCallback(second);
        // Restarts through the Downloads registry after the download finished, with a new callback
        // so the latches start fresh.
        downloads.restartById(download.getId());
        assertEquals("success", second.await());
        // The restart keeps the old name instead of taking a _1 suffix.
        assertEquals("again.bin", download.getResolvedFilename());
        assertArrayEquals(server.data, second.bytesAtSuccess);
    }

    @Test
    public void restartAfterAnErrorCanSucceed() throws Exception {
        // Makes every reply ignore ranges, so the ranged fetch fails as with ignore=1.
        server.ignoreRanges = true;
        Recorder first = new Recorder();
        Download download = run(server.url("/f/retry.bin?ranges=1"), "retry.bin", first);
        assertEquals("error", first.end);
        server.ignoreRanges = false;
        Recorder second = new Recorder();
        download.setCallback(second);
        // Start is called again on the same object after its error.
        download.start();
        assertEquals("success", second.await());
        assertArrayEquals(server.data, second.bytesAtSuccess);
    }
}
