/*
 * Drives AudioCacheService and FileDownloader through their intents against a local HTTP server
 * that serves 300 KiB per path, optionally holding the rest after the first 64 KiB. Each test
 * records broadcasts by action through Host, starts work with onStartCommand or the service
 * methods, and runs the started intents before checking statuses, files on disk and the saved
 * cache file. The map test uses AudioCacheMap alone, and the last test uses FileDownloader without
 * the cache service.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The download cache, run as the app runs it: intents to the services, a local HTTP server as the
 * remote side, and the services' own local broadcasts read back.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes the extras and the FileDownloader actions; CACHE prefixes the cache service's
     * actions and broadcasts.
     */
    static final String P = "com.sampledev.djanjingbanget.tiktokviral.";
    static final String CACHE = P + "AudioCache.";

    private HttpServer server;
    /**
     * Holds /slow responses after their first 64 KiB until counted down; stop counts it down too,
     * so no handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /**
     * 307200 bytes starting from the path's hash, so every path has its own content and a swapped
     * file fails the byte compare; byte i is hash + i cut to 8 bits.
     */
    static byte[] body(String path) {
        byte[] bytes = new byte[300 * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (path.hashCode() + i);
        }
        return bytes;
    }

    @Before
    public void serve() throws Exception {
        Host.reset();
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] bytes = body(path);
            // Only .html paths are served as text/html; the rules test relies on that to get a
            // download that ends in error.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full 307200-byte length is announced up front, so downloads report 300 * 1024 as
            // their total even while held.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 64 KiB are flushed before any wait, so a held download is already seen
                // in progress.
                out.write(bytes, 0, 64 * 1024);
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await();
                }
                out.write(bytes, 64 * 1024, bytes.length - 64 * 1024);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Released before stopping, so a held handler finishes instead of blocking shutdown.
        release.countDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Intent action(String name) {
        return new Intent(CACHE + "action." + name);
    }

    static Intent download(String uri) {
        return action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
    }

    /** A service bound to by a client that switched it to this cache file. */
    @SuppressWarnings("unchecked")
    static AudioCacheService boundTo(String filename) throws Exception {
        // Goes through onBind and LocalBinder as a client would, switching to filename before the
        // started work is run.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService().switchCache(filename);
        Host.runStartedServices();
        return service;
    }

    /**
     * Keeps the STATUS values of the changes whose FILE extra equals key, in the order received.
     */
    static List<String> statuses(List<Intent> changes, String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent change : changes) {
            if (key.equals(change.getStringExtra(P + "extra.FILE"))) {
                statuses.add(change.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsTwoUrisIntoTheCacheAndSavesIt() throws Exception {
        // STATUS_CHANGE is recorded apart so per-URI statuses can be filtered from it.
        List<Intent> changes = Host.record(CACHE + "broadcast.STATUS_CHANGE");
        List<Intent> received = Host.record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.SAVED");
        AudioCacheService service = boundTo("two.cache");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, Host.app(), AudioService.class);
        PendingIntent autoplay = PendingIntent.getService(Host.app(), 0, play, PendingIntent.FLAG_IMMUTABLE);
        String one = url("/one.mp3");
        String two = url("/two.mp3");

        // Start ids 2 and 3 queue two downloads; only the first asks for autoplay, with an
        // immutable PendingIntent to AudioService's play action.
        service.onStartCommand(download(one).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 2);
        service.onStartCommand(download(two), 0, 3);
        // Handles just the first fetch, so the notification can be checked while the second is
        // still pending.
        Host.handle(Host.nextStarted());
        Notification progress = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // After the first fetch the progress shows all 307200 bytes and the text is that file's
        // name.
        assertEquals(300 * 1024, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new File(service.getFilePath(one)).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Still in the foreground while a download remains.
        assertFalse(shadowOf(service).isForegroundStopped());
        // Runs the rest; the list returned is checked below to hold only the autoplay intent.
        List<Intent> others = Host.runStartedServices();

        for (String uri : new String[] {one, two}) {
            // Each URI goes QUEUED, DOWNLOADING, DOWNLOADED with no other status in between.
            assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(changes, uri).toString());
            File file = new File(service.getFilePath(uri));
            // Files sit directly in the cache directory and hold the served bytes exactly.
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertArrayEquals(body(new java.net.URI(uri).getPath()), Files.readAllBytes(file.toPath()));
        }
        // The downloads run one after the other, and the cache is saved once, after the second.
        assertEquals("[DOWNLOADING, DOWNLOADED, DOWNLOADING, DOWNLOADED, SAVED]", Host.actions(received).toString());
        for (Intent intent : received.subList(0, 4)) {
            String uri = intent.getStringExtra(P + "extra.FROM_URI");
            assertEquals(service.getFilePath(uri), intent.getStringExtra(P + "extra.TO_PATH"));
        }

        // Only the first download asked for autoplay, so exactly one play intent is started.
        assertEquals(1, others.size());
        assertEquals(AudioService.ACTION_PLAY, others.get(0).getAction());
        // The foreground ends once the queue is empty.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("two.cache", received.get(4).getStringExtra(P + "extra.FILENAME"));
        // The saved file, read back, records the second URI as downloaded.
        assertTrue(AudioCacheLoader.read(Host.app(), "two.cache").isDownloaded(two));
    }

    /** What startDownload does before fetching anything, and how a fetch can end without a file. */
    @Test
    public void downloadRules() throws Exception {
        List<Intent> received = Host.record(CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR");
        AudioCacheService service = boundTo("rules.cache");
        String song = url("/song.mp3");
        // Downloaded once so the repeat request below finds it cached.
        service.download(song);
        Host.runStartedServices();

        // already downloaded: answered from the cache
        received.clear();
        // The repeat request starts no fetch and is answered with ALREADY_IN_CACHE after
        // Host.idle, carrying the cached path.
        service.onStartCommand(download(song), 0, 2);
        assertNull(Host.nextStarted());
        Host.idle();
        assertEquals("[ALREADY_IN_CACHE]", Host.actions(received).toString());
        assertEquals(service.getFilePath(song), received.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // a served HTML page is an error, not a cached file
        String page = url("/error.html");
        // The request is accepted and returns true; the failure shows only after the fetch runs.
        assertTrue(service.download(page));
        Host.runStartedServices();
        // An HTML content type ends as ERROR with no file at the cache path.
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertFalse(service.isDownloaded(page));
        assertFalse(new File(service.getFilePath(page)).exists());
        // Index 1 because ALREADY_IN_CACHE is still first in the list.
        assertEquals("ERROR", Host.actions(received).get(1));

        // no network: nothing is fetched
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, set just above, download returns false, starts nothing and
        // leaves the foreground.
        assertFalse(service.download(url("/offline.mp3")));
        assertNull(Host.nextStarted());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        List<Intent> cancelled = Host.record(P + "FileDownloader.broadcast.CANCELLED");
        AudioCacheService service = boundTo("cancel.cache");
        String slow = url("/slow.mp3");
        service.download(slow);
        // Like the system: the request runs on the IntentService's own worker thread.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(Host.nextStarted(), 0, 1);
        // The slow path holds after 64 KiB, so the download stays DOWNLOADING here.
        Host.waitFor(() -> service.getCacheItem(slow).status == CacheItem.Status.DOWNLOADING);

        // The cancel is itself a started intent, delivered next to the same downloader.
        service.cancelDownload(slow);
        downloader.onStartCommand(Host.nextStarted(), 0, 2);
        // it stopped itself, so the system destroys it
        downloader.onDestroy();
        // Releasing the server lets the held download go on, so it can notice the cancel and stop.
        release.countDown();
        // one answer from the cancel, one from the download as it stops
        Host.waitFor(() -> cancelled.size() == 2);

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(slow).status);
        // A cancelled download leaves neither the target nor its .part file.
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertFalse(new File(service.getFilePath(slow) + ".part").exists());
    }

    @Test
    public void deleteRemovesADownloadedFile() throws Exception {
        List<Intent> deleted = Host.record(CACHE + "broadcast.DELETED");
        AudioCacheService service = boundTo("delete.cache");
        String song = url("/delete.mp3");
        service.download(song);
        Host.runStartedServices();
        File file = new File(service.getFilePath(song));
        assertTrue(file.exists());

        // DELETE goes through onStartCommand; its broadcast arrives later, so the test waits for
        // it.
        service.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", song), 0, 2);
        Host.waitFor(() -> !deleted.isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(song));
        // One compare checks both the URI and the deleted file's path.
        assertEquals(song + " " + file.getPath(), deleted.get(0).getStringExtra(P + "extra.FROM_URI") + " " + deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    /** Past its capacity the map drops the oldest item and deletes its file, reporting it. */
    @Test
    public void mapPastItsCapacityDeletesTheOldestFile() throws Exception {
        List<String> reports = new ArrayList<>();
        // Capacity 2; the listener records key, path and the done flag of each dropped item.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> reports.add(key + " " + path + " " + done));
        File first = File.createTempFile("first", ".mp3");
        // Three keys for capacity two: adding c drops a, the oldest, deletes its file and reports
        // "a <path> true", while b and c stay.
        map.setFilePath("a", first.getPath());
        map.setStatus("b", CacheItem.Status.QUEUED);
        map.setStatus("c", CacheItem.Status.QUEUED);

        assertFalse(map.contains("a"));
        assertFalse(first.exists());
        assertEquals("[a " + first.getPath() + " true]", reports.toString());
        assertTrue(map.contains("b") && map.contains("c"));
    }

    /** The cache file outlives the service: a new instance reads it back, keeping what came meanwhile. */
    @Test
    public void savedCacheLoadsInANewInstance() throws Exception {
        List<Intent> received = Host.record(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
        AudioCacheService first = boundTo("kept.cache");
        String song = url("/kept.mp3");
        first.download(song);
        Host.runStartedServices();
        // An explicit save, so the file exists before the instance is destroyed.
        first.onStartCommand(action("SAVE_CACHE"), 0, 2);
        Host.runStartedServices();
        first.onDestroy();
        // With null registered for the name, the LOADED broadcast below shows the second instance
        // read its state from the file.
        AudioCacheService.registerMap("kept.cache", null);
        received.clear();

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.switchCache("kept.cache");
        String meanwhile = url("/meanwhile.mp3");
        // Downloaded while the file is being loaded; the assertions show the load does not drop
        // it.
        second.download(meanwhile);
        Host.runStartedServices();
        assertEquals("[LOADED]", Host.actions(received).subList(0, 1).toString());
        assertEquals(CacheItem.Status.DOWNLOADED, second.getCacheItem(song).status);
        assertTrue(second.isDownloaded(song) && second.isDownloaded(meanwhile));

        received.clear();
        // Asking to load a missing cache file gives a single ERROR.
        second.onStartCommand(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "missing.cache"), 0, 2);
        Host.runStartedServices();
        assertEquals("[ERROR]", Host.actions(received).toString());
    }

    /** Another cache file is merged into the current one and deleted; a missing one is not asked for again. */
    @Test
    public void loadAndMergeFoldsAnotherCacheFileIn() throws Exception {
        AudioCacheService old = boundTo("old.cache");
        String song = url("/old.mp3");
        old.download(song);
        Host.runStartedServices();
        // Switching away writes old.cache, which the assertion below finds on disk.
        old.switchCache("new.cache");
        Host.runStartedServices();
        AudioCacheService.registerMap("old.cache", null);
        assertTrue(Host.app().getFileStreamPath("old.cache").exists());

        // Merging reads old.cache into the current map and then deletes the file, which finishes
        // asynchronously here.
        old.loadAndMerge("old.cache");
        Host.runStartedServices();
        Host.waitFor(() -> !Host.app().getFileStreamPath("old.cache").exists());
        assertTrue(old.isDownloaded(song));

        // The first request for a missing file runs; the repeat starts nothing, so nextStarted is
        // null.
        old.loadAndMerge("gone.cache");
        Host.runStartedServices();
        old.loadAndMerge("gone.cache");
        assertNull(Host.nextStarted());
    }

    /** A download that ends after its cache file stopped being current is recorded in that file. */
    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        List<Intent> downloaded = Host.record(CACHE + "broadcast.DOWNLOADED");
        AudioCacheService service = boundTo("first.cache");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, Host.app(), AudioService.class);
        String song = url("/later.mp3");
        service.onStartCommand(download(song).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(Host.app(), 0, play, PendingIntent.FLAG_IMMUTABLE)), 0, 2);
        // Taken but not run, so the cache can change before the fetch completes.
        Intent fetch = Host.nextStarted();
        service.switchCache("second.cache");
        Host.runStartedServices();

        // The fetch finishes after the switch; DOWNLOADED and autoplay still follow.
        Host.handle(fetch);
        List<Intent> others = Host.runStartedServices();

        assertEquals(song, downloaded.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(AudioService.ACTION_PLAY, others.get(0).getAction());
        // The current map never gets the URI; first.cache on disk records it with the full body.
        assertFalse(service.containsItem(song));
        AudioCacheMap first = AudioCacheLoader.read(Host.app(), "first.cache");
        assertTrue(first.isDownloaded(song));
        assertArrayEquals(body("/later.mp3"), Files.readAllBytes(new File(first.getFilePath(song)).toPath()));
    }

    /** FileDownloader alone: progress as it goes, a cancel older than the download ignored, a folder target, bad requests refused. */
    @Test
    public void fileDownloaderReportsProgressAndIgnoresAnOlderCancel() throws Exception {
        String d = P + "FileDownloader.broadcast.";
        List<Intent> received = Host.record(d + "PROGRESS", d + "DOWNLOADED", d + "CANCELLED", d + "ERROR");
        File target = new File(Host.app().getFilesDir(), "slow.mp3");
        // Timestamp 2000 marks the download; the cancel below carries 1999, so it is older and
        // ignored.
        Intent fetch = new Intent(Host.app(), FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url("/slow.mp3"))
                .putExtra(P + "extra.TO_PATH", target.getPath())
                .putExtra(P + "extra.TIMESTAMP", 2000L);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(fetch, 0, 1);
        // The first broadcast is progress after the held 64 KiB, so the download is running before
        // the cancel arrives.
        Host.waitFor(() -> received.size() > 0);

        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", url("/slow.mp3")).putExtra(P + "extra.TIMESTAMP", 1999L), 0, 2);
        release.countDown();
        Host.waitFor(() -> Host.actions(received).contains("DOWNLOADED"));

        List<String> actions = Host.actions(received);
        assertFalse(actions.contains("CANCELLED"));
        // An index above 1 means at least two PROGRESS broadcasts came before DOWNLOADED.
        assertTrue(actions.indexOf("DOWNLOADED") > 1);
        long last = 0;
        // Every progress carries the 307200 total and a strictly growing byte count that ends at
        // the full length.
        for (Intent progress : received.subList(0, actions.indexOf("DOWNLOADED"))) {
            assertEquals(300 * 1024, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
            assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) > last);
            last = progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0);
        }
        assertEquals(300 * 1024, last);
        assertArrayEquals(body("/slow.mp3"), Files.readAllBytes(target.toPath()));

        // a folder as the target: the file is named after the source address
        Host.handle(new Intent(Host.app(), FileDownloader.class).putExtra(P + "extra.FROM_URI", url("/named.mp3"))
                .putExtra(P + "extra.TO_PATH", Host.app().getFilesDir().getPath()));
        assertArrayEquals(body("/named.mp3"), Files.readAllBytes(new File(Host.app().getFilesDir(), "named.mp3").toPath()));

        received.clear();
        // With no FROM_URI the request is refused with the invalid-parameters message.
        Host.handle(new Intent(Host.app(), FileDownloader.class).putExtra(P + "extra.TO_PATH", target.getPath()));
        assertEquals("ERROR", Host.actions(received).get(0));
        assertEquals(Host.app().getString(R.string.error_invalid_parameters), received.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
