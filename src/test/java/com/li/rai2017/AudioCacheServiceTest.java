/*
 * Robolectric tests of AudioCacheService that send intents directly to onStartCommand, against a
 * local HttpServer on a free loopback port. The server offers three paths: a proper audio
 * response, the same bytes labelled as HTML, and a slow trickle that allows cancelling in
 * mid-download. Each test starts a fresh service with the START action, then sends DOWNLOAD,
 * DELETE, SAVE_CACHE or LOAD_CACHE intents or calls service methods. It checks files on disk,
 * getStatus results and the broadcasts recorded by Robolectric's application shadow. The requests
 * counter shows how often the audio path was fetched, which proves that a repeated download never
 * reaches the network.
 */
package com.li.rai2017;

import static com.li.rai2017.StartedServices.broadcasts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Any fixed bytes work here: the audio path serves them as audio/mpeg, and the tests compare
     * the cached file with them byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes all the same".getBytes();

    private final StartedServices services = new StartedServices();
    /**
     * Counts only hits on /song.mp3, the one handler that increments it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base below, so no fixed
        // port has to be available.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declaring the exact length lets the client read the whole body and then see the end
            // of the stream.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // The same bytes and length as /song.mp3, so the content type is the only difference
            // between the two paths.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // Trickles for up to ten seconds, until the client goes away.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body with no declared end, so bytes
            // keep arriving until the loop ends or a write fails.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 500 writes 20 ms apart take about 10 s, far longer than the test runs before it
                // cancels.
                for (int i = 0; i < 500; i++) {
                    out.write(AUDIO);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException clientGone) {
                // the download was cancelled
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops without delay, so every test gets a fresh server and leaves no exchange open.
        server.stop(0);
    }

    private AudioCacheService startCache() {
        // The START action with an explicit component; buildService then runs onCreate and a
        // single onStartCommand with start id 1.
        Intent start = new Intent("com.li.rai2017.AudioCache.action.START")
                .setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class);
        return Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1).get();
    }

    private void send(AudioCacheService service, String action, String extra, String value) {
        // Prefixes the short action name with the service's action namespace, adds one string
        // extra and calls onStartCommand directly rather than through startService.
        Intent intent = new Intent("com.li.rai2017.AudioCache.action." + action).putExtra(extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Collects, in the order sent, the suffix of every recorded broadcast action that starts with
     * the prefix; for example, the DOWNLOADED broadcast gives "DOWNLOADED".
     */
    private static List<String> actions(String prefix) {
        List<String> found = new ArrayList<>();
        for (Intent intent : new ArrayList<>(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (intent.getAction().startsWith(prefix)) {
                found.add(intent.getAction().substring(prefix.length()));
            }
        }
        return found;
    }

    /**
     * Starts a service and downloads uri, returning once isDownloaded holds, so that later tests
     * begin with a cached file.
     */
    private AudioCacheService downloaded(String uri) throws Exception {
        AudioCacheService service = startCache();
        send(service, "DOWNLOAD", "com.li.rai2017.extra.FROM_URI", uri);
        services.waitFor(() -> service.isDownloaded(uri));
        return service;
    }

    @Test
    public void downloadFetchesTheFileToItsPathAndTellsSubscribers() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService service = startCache();
        // Before the download, resolve returns the remote URI itself; after it, resolve returns
        // the local path.
        assertEquals(uri, service.resolve(uri));

        send(service, "DOWNLOAD", "com.li.rai2017.extra.FROM_URI", uri);
        services.waitFor(() -> service.isDownloaded(uri));

        String path = service.getPath(uri);
        // The separator makes the check require a file inside the audio directory, not just a path
        // that shares its prefix.
        assertTrue(path.startsWith(service.getAudioDirectory() + File.separator));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(uri));
        assertEquals(path, service.resolve(uri));
        List<String> told = actions("com.li.rai2017.AudioCache.broadcast.");
        // indexOf gives -1 for a missing name, so this fails if DOWNLOADING never came, and the
        // next check requires DOWNLOADED after it.
        assertTrue(told.indexOf("DOWNLOADING") >= 0);
        assertTrue(told.indexOf("DOWNLOADED") > told.indexOf("DOWNLOADING"));
        // The DOWNLOADED broadcast carries the local path in TO_PATH.
        assertEquals(path, broadcasts("com.li.rai2017.AudioCache.broadcast.DOWNLOADED").get(0)
                .getStringExtra("com.li.rai2017.extra.TO_PATH"));
    }

    @Test
    public void downloadOfAFileAlreadyCachedFetchesNothing() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService service = downloaded(uri);

        send(service, "DOWNLOAD", "com.li.rai2017.extra.FROM_URI", uri);

        // No service start was recorded and the server saw only the first request, so the repeated
        // DOWNLOAD fetched nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(1, requests.get());
        assertEquals(1, broadcasts("com.li.rai2017.AudioCache.broadcast.ALREADY_IN_CACHE").size());
        // After the repeated request the status reads READY, although it was DOWNLOADED right
        // after the download.
        assertEquals(DownloadStatus.READY, service.getStatus(uri));
    }

    @Test
    public void aRefusedTypeKeepsNoFileAndEndsInError() throws Exception {
        String uri = base + "/page.mp3";
        AudioCacheService service = startCache();

        send(service, "DOWNLOAD", "com.li.rai2017.extra.FROM_URI", uri);
        // The test waits on ERROR rather than on isDownloaded, which never becomes true here.
        services.waitFor(() -> service.getStatus(uri) == DownloadStatus.ERROR);

        // Bytes that did arrive must not remain on disk under the cache path.
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(service.isDownloaded(uri));
        assertEquals(1, broadcasts("com.li.rai2017.AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        String uri = base + "/slow.mp3";
        AudioCacheService service = startCache();
        send(service, "DOWNLOAD", "com.li.rai2017.extra.FROM_URI", uri);
        // The test cancels only once bytes have reached the file, so the cancel hits a download in
        // progress rather than a queued one.
        services.waitFor(() -> service.getStatus(uri) == DownloadStatus.DOWNLOADING
                && new File(service.getPath(uri)).length() > 0);

        service.cancelDownload(uri);
        services.waitFor(() -> service.getStatus(uri) == DownloadStatus.CANCELLED);

        // A cancel removes the partial file.
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void deleteRemovesTheFileAndTellsSubscribers() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService service = downloaded(uri);
        File file = new File(service.getPath(uri));

        send(service, "DELETE", "com.li.rai2017.extra.FROM_URI", uri);
        // The deletion counts as done once isDownloaded turns false.
        services.waitFor(() -> !service.isDownloaded(uri));

        assertFalse(file.exists());
        // After the deletion, the status returns to READY and resolve returns the remote URI, as
        // before any download.
        assertEquals(DownloadStatus.READY, service.getStatus(uri));
        assertEquals(uri, broadcasts("com.li.rai2017.AudioCache.broadcast.DELETED").get(0)
                .getStringExtra("com.li.rai2017.extra.FROM_URI"));
        assertEquals(uri, service.resolve(uri));
    }

    @Test
    public void withoutNetworkNothingIsDownloadedOrDeleted() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService service = downloaded(uri);
        File file = new File(service.getPath(uri));
        // The shadow removes the active network, so a check through ConnectivityManager reports
        // nothing connected.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Both calls return false at once, and the checks below show that no work was queued.
        assertFalse(service.download(base + "/other.mp3", false, false));
        assertFalse(service.deleteCachedFile(uri));

        // Runs all pending main-looper tasks, so anything posted by the calls above happens before
        // the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(file.exists());
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void aSavedCacheLoadsInANewService() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService first = downloaded(uri);
        send(first, "SAVE_CACHE", "com.li.rai2017.extra.FILENAME", "saved.dat");
        // The save counts as done once a SAVED broadcast has been recorded.
        services.waitFor(() -> !broadcasts("com.li.rai2017.AudioCache.broadcast.SAVED").isEmpty());

        // A second service starts with an empty cache, so any item it holds must come from the
        // file.
        AudioCacheService second = startCache();
        send(second, "LOAD_CACHE", "com.li.rai2017.extra.FILENAME", "saved.dat");
        services.waitFor(() -> second.hasItem(uri));

        assertEquals(DownloadStatus.DOWNLOADED, second.getStatus(uri));
        // The saved path is kept as it is, so the loaded entry points at the file the first
        // service downloaded.
        assertEquals(first.getPath(uri), second.getPath(uri));
        assertTrue(second.isDownloaded(uri));
        assertEquals("saved.dat", broadcasts("com.li.rai2017.AudioCache.broadcast.LOADED").get(0)
                .getStringExtra("com.li.rai2017.extra.FILENAME"));
    }

    @Test
    public void aFileThatCantBeReadLeavesTheCacheAndReportsError() throws Exception {
        AudioCacheService service = startCache();
        // An item set directly, to show that a failed load leaves the existing cache as it was.
        service.setStatus("kept", DownloadStatus.READY);

        send(service, "LOAD_CACHE", "com.li.rai2017.extra.FILENAME", "missing.dat");
        // A missing file produces an ERROR broadcast and no LOADED broadcast.
        services.waitFor(() -> !broadcasts("com.li.rai2017.AudioCache.broadcast.ERROR").isEmpty());

        assertTrue(service.hasItem("kept"));
        assertTrue(broadcasts("com.li.rai2017.AudioCache.broadcast.LOADED").isEmpty());
    }

    @Test
    public void selectFileSavesTheLoadedFileThenLoadsTheOther() throws Exception {
        // Two services save b.dat and a.dat, each with one marker item; only afterwards is a.dat
        // loaded, which makes it the second service's current file.
        AudioCacheService other = startCache();
        other.setStatus("in-b", DownloadStatus.READY);
        send(other, "SAVE_CACHE", "com.li.rai2017.extra.FILENAME", "b.dat");
        AudioCacheService service = startCache();
        service.setStatus("in-a", DownloadStatus.READY);
        send(service, "SAVE_CACHE", "com.li.rai2017.extra.FILENAME", "a.dat");
        // Both saves must be finished before a.dat is loaded; otherwise the load could read a file
        // that is not yet written.
        services.waitFor(() -> broadcasts("com.li.rai2017.AudioCache.broadcast.SAVED").size() == 2);
        send(service, "LOAD_CACHE", "com.li.rai2017.extra.FILENAME", "a.dat");
        services.waitFor(() -> broadcasts("com.li.rai2017.AudioCache.broadcast.LOADED").size() == 1);
        // Added after the load, so it can only be in the saved a.dat if selectFile saves the
        // current cache first.
        service.setStatus("added-to-a", DownloadStatus.READY);

        service.selectFile("b.dat");
        services.waitFor(() -> service.hasItem("in-b"));

        // The new file's items replace the old file's items rather than joining them.
        assertFalse(service.hasItem("in-a"));
        List<Intent> delivered = services.delivered();
        // The save and the load are the last two delivered intents, in that order.
        Intent save = delivered.get(delivered.size() - 2);
        Intent load = delivered.get(delivered.size() - 1);
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("a.dat", save.getStringExtra("com.li.rai2017.extra.FILENAME"));
        // The save intent carries the whole cache as a parcelable AudioCacheMap, which must
        // include the item added after loading.
        AudioCacheMap saved = save.getParcelableExtra("com.li.rai2017.extra.AUDIO_CACHE");
        assertTrue(saved.hasItem("added-to-a"));
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("b.dat", load.getStringExtra("com.li.rai2017.extra.FILENAME"));
    }

    @Test
    public void aBoundClientReadsItemsAndHearsStatusChanges() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService service = startCache();
        // A bound client reaches the service through the AudioCacheBinder that onBind returns.
        AudioCacheService bound = ((AudioCacheBinder) service.onBind(
                new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class))).getService();
        List<DownloadStatus> heard = new ArrayList<>();
        // Records each status the client listener hears, in order.
        bound.setListener((audioUri, status) -> heard.add(status));

        bound.download(uri, false, false);
        services.waitFor(() -> bound.isDownloaded(uri));

        assertEquals(DownloadStatus.DOWNLOADED, bound.getStatus(uri));
        assertTrue(new File(bound.getPath(uri)).exists());
        // The client listener must hear exactly QUEUED, DOWNLOADING and DOWNLOADED, in that order,
        // with nothing in between.
        assertEquals(List.of(DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING, DownloadStatus.DOWNLOADED), heard);
        List<String> told = new ArrayList<>();
        // STATUS_CHANGE broadcasts carry the status name as a string in the STATUS extra, and they
        // must show the same sequence.
        for (Intent change : broadcasts("com.li.rai2017.AudioCache.broadcast.STATUS_CHANGE")) {
            told.add(change.getStringExtra("com.li.rai2017.extra.STATUS"));
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), told);
    }
}
