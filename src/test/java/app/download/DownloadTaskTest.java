/*
 * Runs DownloadTask end to end against a local HttpServer and checks the codes each Recorder
 * receives, the entry fields and the files written. serve picks each answer from the path and from
 * seen, the count of earlier requests for that path, so a URL's length probe and its later
 * transfers can be answered differently. One CountDownLatch, release, holds chosen answers until a
 * test counts it down. Messages posted to the main looper arrive only when a test idles it.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.event.EventCodes;
import app.util.HashUtils;

/**
 * Downloads as an app runs them through DownloadTask, against an HTTP server of the test's own on 127.0.0.1.
 * /slow.bin holds the second half of its transfers until released, /held* its answers, /ranged.bin takes ranges and breaks its first transfer,
 * /dropped.bin takes ranges and breaks its transfers when released, /broken.bin breaks every transfer, /error.bin answers 500 to transfers,
 * /missing.bin 404. An answer to a client that accepts gzip is compressed.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * 200 KiB from a fixed seed, so every run serves the same bytes and a saved file can be
     * compared byte for byte.
     */
    private static final byte[] BODY = new byte[200 * 1024];

    static {
        new Random(7).nextBytes(BODY);
    }

    /**
     * Holds each request as "path range". Server threads append to it while the test thread reads
     * it, hence a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        EventCodes.appContext = context;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A thread pool lets other requests be served while one is held in awaitRelease.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        // Frees any handler still held so that no server thread is left waiting once the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Counted before this request is added, so the first request to a path sees 0; for
        // /ranged.bin the probe sees 0, the first transfer 1 and a retry 2.
        long seen = requests.stream().filter(r -> r.startsWith(path + " ")).count();
        requests.add(path + " " + range);
        if (path.startsWith("/held")) {
            awaitRelease();
        }
        String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (encoding != null && encoding.contains("gzip")) {
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            // Length 0 makes the response chunked, and the whole body is sent compressed whatever
            // the path or Range.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                out.write(BODY);
            }
            return;
        }
        // /error.bin answers its first request, the length probe, normally, so only its transfers
        // fail; -1 sends no body.
        if (path.equals("/missing.bin") || (path.equals("/error.bin") && seen > 0)) {
            exchange.sendResponseHeaders(path.equals("/missing.bin") ? 404 : 500, -1);
            exchange.close();
            return;
        }
        int from = 0;
        int to = BODY.length - 1;
        boolean ranged = (path.equals("/ranged.bin") || path.equals("/dropped.bin")) && range != null;
        if (ranged) {
            // For "bytes=0-" split drops the trailing empty string and leaves one bound, so to
            // stays at 204799; "bytes=1000-1999" gives from 1000 and to 1999.
            String[] bounds = range.substring("bytes=".length()).split("-");
            from = Integer.parseInt(bounds[0]);
            to = bounds.length > 1 ? Math.min(to, Integer.parseInt(bounds[1])) : to;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + BODY.length);
        }
        int length = to - from + 1;
        // broken and dropped cut every request after the probe, while ranged cuts only its first
        // transfer so that its retry can complete.
        boolean cut = seen > 0 && (path.equals("/broken.bin") || path.equals("/dropped.bin") || (path.equals("/ranged.bin") && seen == 1));
        // a cut transfer is chunked, so that the client sees the break as an error
        exchange.sendResponseHeaders(ranged ? 206 : 200, cut ? 0 : length);
        OutputStream out = exchange.getResponseBody();
        // The first half, 102400 bytes of a whole body, is sent and flushed before any hold or
        // break, so the client sees progress first.
        out.write(BODY, from, length / 2);
        out.flush();
        if ((path.equals("/slow.bin") || path.equals("/dropped.bin")) && seen > 0) {
            awaitRelease();
        }
        if (cut) {
            // Thrown while the chunked body is still open, so the client's read ends with an error
            // instead of a short body.
            throw new IOException("transfer broken on purpose");
        }
        // For an odd length the second part is one byte longer than the first.
        out.write(BODY, from + length / 2, length - length / 2);
        exchange.close();
    }

    private void awaitRelease() throws IOException {
        try {
            // The result of await is ignored, so after 30 s the handler goes on as if released.
            release.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A handler on the main looper that records each message's what in arrival order.
     */
    private static class Recorder extends Handler {
        final List<Integer> whats = new ArrayList<>();

        Recorder() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            whats.add(msg.what);
        }

        void waitFor(int what) throws InterruptedException {
            // Fails after 60 s with an assertion that lists the codes seen so far.
            long end = System.currentTimeMillis() + 60_000;
            while (!whats.contains(what)) {
                assertTrue("no message " + what + " in " + whats, System.currentTimeMillis() < end);
                // Delivers what is queued on the main looper; without it no message would reach
                // handleMessage.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    private DownloadTask start(DownloadEntry entry, Recorder recorder) {
        DownloadTask task = new DownloadTask(context, entry, recorder);
        task.start();
        return task;
    }

    /**
     * Checks an entry after a full transfer: status 7, progress text of 204800 / 204800, and a
     * file equal to BODY.
     */
    private void assertWhole(DownloadEntry entry) throws IOException {
        assertEquals(7, entry.status);
        assertEquals(BODY.length + " / " + BODY.length, entry.toString());
        assertArrayEquals(BODY, Files.readAllBytes(new File(entry.resolveAbsFilePath()).toPath()));
    }

    @Test
    public void downloadsEachUrlWholeUnderTheMd5OfItsUrl() throws Exception {
        // the suffix comes from the last segment of the URL's path, and there is none without a dot
        String[] paths = {"/a.bin", "/b.apk", "/c.bin?v=2", "/plain"};
        // Matched to paths by index; the query in /c.bin?v=2 does not reach the suffix.
        String[] suffixes = {".bin", ".apk", ".bin", ""};
        List<DownloadEntry> entries = new ArrayList<>();
        List<Recorder> recorders = new ArrayList<>();
        for (String path : paths) {
            entries.add(DownloadEntry.builder().setDownloadUrl(url(path)).build());
            recorders.add(new Recorder());
            // All four downloads are started before any is awaited, so they run at the same time.
            start(entries.get(entries.size() - 1), recorders.get(recorders.size() - 1));
        }
        File dir = new File(context.getFilesDir(), "download");
        for (int i = 0; i < paths.length; i++) {
            recorders.get(i).waitFor(4);
            assertWhole(entries.get(i));
            // The file name is the md5 of the full URL, port included, so it differs between runs.
            assertEquals(new File(dir, HashUtils.md5(url(paths[i])) + suffixes[i]).getPath(), entries.get(i).resolveAbsFilePath());
        }
        List<Integer> whats = recorders.get(0).whats;
        // Only the first three codes and the last are fixed, because the number of codes in
        // between can vary.
        assertEquals(Arrays.asList(6, 1, 2), whats.subList(0, 3));
        assertEquals(4, (int) whats.get(whats.size() - 1));
    }

    @Test
    public void pauseHoldsTheFileAndResumeFinishesIt() throws Exception {
        // paused while asking for the length: one resumed later, one at once
        DownloadEntry pausedConnecting = DownloadEntry.builder().setDownloadUrl(url("/held.bin")).build();
        Recorder pausedRecorder = new Recorder();
        DownloadTask pausedTask = start(pausedConnecting, pausedRecorder);
        // Paused while the server holds its length probe.
        pausedTask.pause();
        DownloadEntry resumedConnecting = DownloadEntry.builder().setDownloadUrl(url("/held2.bin")).build();
        Recorder resumedRecorder = new Recorder();
        DownloadTask resumedTask = start(resumedConnecting, resumedRecorder);
        resumedTask.pause();
        // Paused and resumed at once, and later checked to finish with no 5.
        resumedTask.resume();

        DownloadEntry entry = DownloadEntry.builder().setDownloadUrl(url("/slow.bin")).build();
        Recorder recorder = new Recorder();
        DownloadTask task = start(entry, recorder);
        // The pause comes after code 2, while /slow.bin is held after its first half.
        recorder.waitFor(2);
        task.pause();
        // Releases every held answer, both probes and the slow transfer.
        release.countDown();
        // The probe paused earlier reports 7 and leaves its entry at status 4 until resumed.
        pausedRecorder.waitFor(7);
        assertEquals(4, pausedConnecting.status);
        pausedTask.resume();
        pausedRecorder.waitFor(4);
        assertWhole(pausedConnecting);
        resumedRecorder.waitFor(4);
        assertFalse(resumedRecorder.whats.contains(5));
        assertWhole(resumedConnecting);

        recorder.waitFor(3);
        assertEquals(4, entry.status);
        File file = new File(entry.resolveAbsFilePath());
        // While paused, the file length must stay the same over the next 300 ms.
        long held = file.length();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(held, file.length());
        assertEquals(3, (int) recorder.whats.get(recorder.whats.size() - 1));

        task.resume();
        // Resuming gives an 8 before the download ends with 4.
        recorder.waitFor(8);
        recorder.waitFor(4);
        assertWhole(entry);
    }

    @Test
    public void cancelResetsProgressAndDeletesThePartialFile() throws Exception {
        DownloadEntry connecting = DownloadEntry.builder().setDownloadUrl(url("/held.bin")).build();
        Recorder connectingRecorder = new Recorder();
        // Cancelled while the server holds its length probe.
        start(connecting, connectingRecorder).cancel();

        DownloadEntry entry = DownloadEntry.builder().setDownloadUrl(url("/slow.bin")).build();
        Recorder recorder = new Recorder();
        DownloadTask task = start(entry, recorder);
        // a ranged transfer that breaks after the cancel ends there, without retries
        DownloadEntry dropped = DownloadEntry.builder().setDownloadUrl(url("/dropped.bin")).setUseRange(true).build();
        Recorder droppedRecorder = new Recorder();
        // Requests ranges and breaks its transfer once released, so a retry would show up as a
        // third request.
        DownloadTask droppedTask = start(dropped, droppedRecorder);
        recorder.waitFor(2);
        // the first half read, the transfer waits for the release
        for (int i = 0; i < 1000 && dropped.currentLength < BODY.length / 2; i++) {
            Thread.sleep(10);
        }
        // Both cancels arrive while the two transfers are held after their first half.
        task.cancel();
        droppedTask.cancel();
        // cancel must not leave the calling thread's interrupt flag set.
        assertFalse(Thread.interrupted());
        release.countDown();
        recorder.waitFor(7);
        connectingRecorder.waitFor(7);
        droppedRecorder.waitFor(7);
        // longer than the 5 s before a retry
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idle();

        // A single 7 and only two requests, the probe and one transfer, show that no retry
        // followed the break.
        assertEquals(1, Collections.frequency(droppedRecorder.whats, 7));
        assertEquals(2, requests.stream().filter(r -> r.startsWith("/dropped.bin")).count());
        assertEquals(0, dropped.currentLength);
        assertFalse(new File(dropped.resolveAbsFilePath()).exists());
        // The probe cancelled while held gets only 6 and 7.
        assertEquals(Arrays.asList(6, 7), connectingRecorder.whats);
        assertEquals(6, connecting.status);
        assertEquals(6, entry.status);
        assertEquals(0, entry.currentLength);
        assertEquals(0, entry.percent);
        assertFalse(new File(entry.resolveAbsFilePath()).exists());
    }

    @Test
    public void aFinishedDownloadIsReusedFromTheHistoryUntilItsFileIsGone() throws Exception {
        Recorder recorder = new Recorder();
        start(DownloadEntry.builder().setDownloadUrl(url("/a.bin")).build(), recorder);
        recorder.waitFor(4);
        // the history is saved just after 4
        for (int i = 0; i < 100 && DownloadManager.getInstance().getDownloadCache(context).isEmpty(); i++) {
            Thread.sleep(10);
        }

        DownloadEntry again = DownloadEntry.builder().setDownloadUrl(url("/a.bin")).build();
        Recorder againRecorder = new Recorder();
        start(again, againRecorder);
        // A second download of the same URL is answered from the history with 9, after a length
        // probe but without a transfer.
        againRecorder.waitFor(9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(6, 9), againRecorder.whats);
        assertEquals(100, again.percent);
        // one transfer, two length requests
        assertEquals(3, requests.size());
        assertWhole(again);

        // Once the file is deleted the history entry is not reused, and the URL is downloaded
        // again without a 9.
        new File(again.resolveAbsFilePath()).delete();
        DownloadEntry third = DownloadEntry.builder().setDownloadUrl(url("/a.bin")).build();
        Recorder thirdRecorder = new Recorder();
        start(third, thirdRecorder);
        thirdRecorder.waitFor(4);
        assertFalse(thirdRecorder.whats.contains(9));
        assertWhole(third);
    }

    @Test
    public void aRangedDownloadGoesOnFromTheByteReachedAfterABreak() throws Exception {
        DownloadEntry entry = DownloadEntry.builder().setDownloadUrl(url("/ranged.bin")).setUseRange(true).build();
        Recorder recorder = new Recorder();
        start(entry, recorder);
        recorder.waitFor(4);

        assertWhole(entry);
        // Three requests: the length probe, the first transfer cut at half, and one retry.
        assertEquals(3, requests.size());
        assertTrue(requests.get(1), requests.get(1).startsWith("/ranged.bin bytes=0-"));
        String retried = requests.get(2).substring("/ranged.bin bytes=".length());
        // The retry's start is above 0, so the bytes already saved are not requested again.
        assertTrue(requests.get(2), Integer.parseInt(retried.substring(0, retried.indexOf('-'))) > 0);
    }

    @Test
    public void failuresAnswerFive() throws Exception {
        int closedPort;
        // The port comes from a socket that is closed at once, so a connection to it is expected
        // to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The first three fail at the length probe: a 404, a refused connection and a string that
        // is no URL. error.bin and broken.bin pass the probe and fail in transfer.
        String[] urls = {url("/missing.bin"), "http://127.0.0.1:" + closedPort + "/a.bin", "no url.bin",
                url("/error.bin"), url("/broken.bin")};
        List<Recorder> recorders = new ArrayList<>();
        List<DownloadEntry> entries = new ArrayList<>();
        for (String url : urls) {
            entries.add(DownloadEntry.builder().setDownloadUrl(url).build());
            recorders.add(new Recorder());
            start(entries.get(entries.size() - 1), recorders.get(recorders.size() - 1));
        }
        for (int i = 0; i < urls.length; i++) {
            recorders.get(i).waitFor(5);
            // Every one of these failures leaves the entry at status 8.
            assertEquals(urls[i], 8, entries.get(i).status);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(urls[i], Arrays.asList(6, 5), recorders.get(i).whats);
        }
        // error.bin gets 1 after its probe succeeds, then 5 once its transfer is answered with
        // 500.
        assertEquals(Arrays.asList(6, 1, 5), recorders.get(3).whats);
        // the length request, then the transfer and its five retries
        assertEquals(7, requests.stream().filter(r -> r.startsWith("/broken.bin")).count());
    }
}
