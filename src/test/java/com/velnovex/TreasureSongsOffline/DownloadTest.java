/*
 * Tests FileDownloader on its own and behind AudioCacheService. A SongServer serves files from a
 * fresh temporary folder in each test. req builds a download request carrying an extra of its own,
 * "mine", which each broadcast is expected to return. AndroidHost.run runs each IntentService to
 * its end, so results can be checked as soon as it returns. The cancel test uses its own
 * HttpServer that stalls halfway, so a download is still running when the cancels arrive.
 */
package com.velnovex.TreasureSongsOffline;

import static com.velnovex.TreasureSongsOffline.AndroidHost.*;
import static com.velnovex.TreasureSongsOffline.FileDownloader.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildService;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String P = "com.velnovex.TreasureSongsOffline.", AC = P + "AudioCache.broadcast.", FILE = P + "extra.FILE";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    SongServer server;
    File songs;

    @Before public void setUp() throws Exception {
        server = new SongServer(songs = tmp.newFolder());
    }

    @After public void tearDown() {
        server.close();
    }

    byte[] song(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // The seed is the size, so the content is repeatable, and the songs in a test differ
        // because their sizes do.
        new Random(size).nextBytes(data);
        Files.write(new File(songs, name).toPath(), data);
        return data;
    }

    Intent req(String url, String to) {
        // "mine" = 7 is unknown to the downloader. The test expects it copied onto DOWNLOADING,
        // PROGRESS and DOWNLOADED.
        return new Intent(app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_TO_PATH, to).putExtra("mine", 7);
    }

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(Path.of(path));
    }

    static String msg(Intent i) {
        return i.getStringExtra(EXTRA_ERROR_MESSAGE);
    }

    @Test public void downloadsToFileOrFolderWithRequestExtras() throws Exception {
        byte[] data = song("a.mp3", 5000);
        var host = new AndroidHost(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED);
        var out = tmp.getRoot() + "/out.mp3";
        run(req(server.url("a.mp3"), out));
        for (String a : List.of(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED))
            assertEquals(7, host.await(a).getIntExtra("mine", 0));
        // TOTAL_BYTES is expected to equal the 5000 bytes the server sends for a.mp3.
        assertEquals(5000, host.await(BROADCAST_PROGRESS).getLongExtra(EXTRA_TOTAL_BYTES, 0));
        assertArrayEquals(data, read(out));
        // TO_PATH a folder: the name comes from the URL
        var folder = tmp.newFolder();
        run(req(server.url("a.mp3"), folder.getPath()));
        assertArrayEquals(data, read(folder + "/a.mp3"));
    }

    @Test public void badTypeMissingFileOrNoUrlGiveError() throws Exception {
        song("page.html", 100);
        var host = new AndroidHost(BROADCAST_ERROR, BROADCAST_DOWNLOADED);
        var out = tmp.getRoot() + "/out";
        // The served type is rejected, so the error message is expected to name text/html.
        run(req(server.url("page.html"), out).putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html"))));
        run(req(server.url("gone.mp3"), out));
        // Without a URL, the message is expected to be the error_invalid_parameters string, with
        // no DOWNLOADED for any of the three requests.
        run(req(null, out));
        var errors = host.received(BROADCAST_ERROR);
        assertEquals(3, errors.size());
        assertTrue(msg(errors.get(0)).contains("text/html"));
        assertTrue(msg(errors.get(1)).contains("404"));
        assertEquals(app.getString(R.string.error_invalid_parameters), msg(errors.get(2)));
        assertTrue(host.received(BROADCAST_DOWNLOADED).isEmpty());
    }

    @Test public void cancelStopsRunningDownload() throws Exception {
        // Completes itself after 10 seconds, so the server thread cannot block forever if the test
        // fails before releasing it.
        var release = new CompletableFuture<>().completeOnTimeout(0, 10, SECONDS);
        var http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // 3 of 6 MiB now, the rest after the cancel
        http.createContext("/", ex -> {
            // Declares 6 MiB (6 << 20 = 6291456 bytes) but sends only 3 MiB before blocking on
            // release.
            ex.sendResponseHeaders(200, 6 << 20);
            try (OutputStream body = ex.getResponseBody()) {
                body.write(new byte[3 << 20]);
                body.flush();
                release.join();
                body.write(new byte[3 << 20]);
            }
        });
        http.start();
        var big = new File(tmp.getRoot(), "big");
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        // Progress goes to its own host, so ends.broadcasts holds only end events and their order
        // can be compared.
        AndroidHost host = new AndroidHost(BROADCAST_PROGRESS), ends = new AndroidHost(BROADCAST_CANCELLED, BROADCAST_DOWNLOADED, BROADCAST_ERROR);
        var c = buildService(FileDownloader.class, req(url, big.getPath())).create().startCommand(0, 1);
        // A PROGRESS broadcast shows the transfer is under way before any cancel is sent.
        host.await(BROADCAST_PROGRESS);
        // A cancel for another URL does nothing; one for this URL is told once, not again by the worker
        c.withIntent(new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, "other")).startCommand(0, 2);
        c.withIntent(new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, url)).startCommand(0, 3);
        release.complete(0);
        // Cancel everything, with no extras; then a request with none, whose ERROR ends the queue
        c.withIntent(new Intent(ACTION_CANCEL)).startCommand(0, 4);
        // The start ids 1 to 5 are distinct, as they would be for real successive start commands.
        c.withIntent(new Intent(app, FileDownloader.class)).startCommand(0, 5);
        waitFor(() -> !ends.received(BROADCAST_ERROR).isEmpty());
        c.destroy();
        http.stop(0);
        // Expected order: two CANCELLED, then the ERROR for the empty request, and no DOWNLOADED.
        assertEquals(List.of(BROADCAST_CANCELLED, BROADCAST_CANCELLED, BROADCAST_ERROR), ends.broadcasts.stream().map(Intent::getAction).toList());
        // A file under 6 MiB shows the transfer stopped before the rest of the body arrived.
        assertTrue(big.length() < 6 << 20);
    }

    void download(ServiceController<?> c, String url, PendingIntent play) {
        // With AUTOPLAY, the service is expected to send the given PendingIntent after a download
        // succeeds.
        c.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(EXTRA_FROM_URI, url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
    }

    static Intent find(AndroidHost host, String action, String key, String url) {
        // get() throws when nothing matches, which fails the test.
        return host.received(action).stream().filter(i -> url.equals(i.getStringExtra(key))).findFirst().get();
    }

    @Test public void cacheServiceDownloadsAutoplaysAndLeavesForeground() throws Exception {
        byte[][] data = {song("a.mp3", 3000), song("b.mp3", 4000)};
        String[] urls = {server.url("a.mp3"), server.url("b.mp3"), server.url("gone.mp3")};
        var host = new AndroidHost(AC + "STATUS_CHANGE", AC + "DOWNLOADING", AC + "DOWNLOADED", AC + "ERROR", AC + "ALREADY_IN_CACHE");
        var c = buildService(AudioCacheService.class).create();
        var s = c.get();
        var play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Three requests: two that exist and "gone.mp3", which gets a 404.
        for (String u : urls) download(c, u, play);
        // While downloads are queued, the service is expected to run in the foreground.
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        host.runStartedServices();
        for (int n = 0; n < 2; n++) {
            String u = urls[n], path = find(host, AC + "DOWNLOADED", EXTRA_FROM_URI, u).getStringExtra(EXTRA_TO_PATH);
            // DOWNLOADING and DOWNLOADED must report the same path, inside the cache folder, with
            // the served bytes.
            assertEquals(path, find(host, AC + "DOWNLOADING", EXTRA_FROM_URI, u).getStringExtra(EXTRA_TO_PATH));
            assertEquals(s.getCacheDirectory(), new File(path).getParent());
            assertArrayEquals(data[n], read(path));
            assertTrue(s.isItemCached(u));
            // Each URL must pass through QUEUED, DOWNLOADING and DOWNLOADED in that order, with no
            // other status.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), host.received(AC + "STATUS_CHANGE").stream()
                    .filter(i -> u.equals(i.getStringExtra(FILE))).map(i -> i.getStringExtra(P + "extra.STATUS")).toList());
        }
        // The cache's ERROR is looked up by FILE rather than FROM_URI.
        assertTrue(msg(find(host, AC + "ERROR", FILE, urls[2])).contains("404"));
        // "play" is sent twice, once for each successful download and none for the 404.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
        // After the queue empties, the service is expected to leave the foreground.
        assertNull(shadowOf(s).getLastForegroundNotification());
        // A cached song: no download, no foreground
        download(c, urls[0], play);
        host.await(AC + "ALREADY_IN_CACHE");
        // A song already cached yields ALREADY_IN_CACHE and starts no downloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(s).getLastForegroundNotification());
        c.destroy();
    }

    @Test public void withoutNetworkDownloadStartsNothing() {
        // With no active network, the request is expected to start no service and no foreground.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        var c = buildService(AudioCacheService.class).create();
        download(c, server.url("a.mp3"), null);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(c.get()).getLastForegroundNotification());
        c.destroy();
    }
}
