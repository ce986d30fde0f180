/*
 * Drives AudioCacheService as a bound and started service inside Robolectric, with a local HTTP
 * server supplying tracks, and checks its broadcasts, its cache map and the files it leaves. Each
 * test gets a fresh server, a service bound through start with cache1 selected, and a receiver
 * that records every broadcast in order; the helpers then filter that record by action, by URL or
 * by the latest match. Jobs started by intents or bound calls run only when the ServiceHost is
 * told to, so each action is followed by runUntilIdle or by runUntil with a condition.
 */
package com.syvevel.acv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each job of AudioCacheService through its intents and its bound calls, against a server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.syvevel.acv.";
    private static final String EXTRA = "com.syvevel.acv.extra.";
    /**
     * Filled in setUp with a repeating pattern, so a byte-for-byte comparison catches misplaced or
     * missing data.
     */
    private static final byte[] SONG = new byte[20000];

    private final List<Intent> received = new ArrayList<>();
    /**
     * Counts every request that answer handles, so a test can tell that a cached URL was not
     * fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Counts chunks sent by answerSlowly, letting cancelDownloadStopsTransfer wait until a
     * transfer is really under way.
     */
    private final AtomicInteger slowChunks = new AtomicInteger();
    private HttpServer server;
    private ExecutorService executor;
    private String base;
    private Application app;
    private ServiceHost host;
    private AudioCacheService service;
    /**
     * Last progress value shown in the download notification, read at each progress broadcast; -1
     * until one arrives.
     */
    private int progress = -1;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) (i * 31);
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so the slow answer does not hold up
        // others, and shutdownNow can interrupt it at tearDown.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/song.mp3", ex -> answer(ex, 200, "audio/mpeg", SONG));
        // A 404 and an HTML page are both answers the service must refuse.
        server.createContext("/missing.mp3", ex -> answer(ex, 404, "audio/mpeg", new byte[1]));
        server.createContext("/page.mp3", ex -> answer(ex, 200, "text/html", "<html/>".getBytes()));
        server.createContext("/slow.mp3", this::answerSlowly);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // state that outlives a test in this class loader: the process-wide registry and broadcaster
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Actions are listed without the shared prefix, which is added to each, e.g. DOWNLOADED
        // becomes com.syvevel.acv.AudioCache.broadcast.DOWNLOADED.
        for (String action : new String[] { "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCacheSaver.broadcast.SAVED",
                "AudioCacheUpdater.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS" })
            filter.addAction(PREFIX + action);
        // An IntentFilter matches an intent only if it holds every category the intent carries, so
        // the default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The service is bound and its first cache load run before the receiver exists, so
        // broadcasts from that load are not recorded; a later call to start is.
        service = start();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                // Reading the notification at each progress broadcast leaves progress at the last
                // shown value, which a complete download of SONG makes 20000.
                if (intent.getAction().endsWith("PROGRESS")) {
                    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                    progress = shown.extras.getInt(Notification.EXTRA_PROGRESS);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // shutdownNow interrupts any thread still inside answerSlowly, which then stops sending.
        executor.shutdownNow();
    }

    /** A service bound as the activity binds it, with cache "cache1" selected. */
    private AudioCacheService start() {
        // A new ServiceHost per start stands for a new process when
        // savedCacheComesBackInNewInstance calls start a second time.
        host = new ServiceHost(app, AudioCacheService.class);
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered on the main looper, so the looper must be idled before
        // bound[0] is set.
        shadowOf(Looper.getMainLooper()).idle();
        bound[0].selectCache("cache1");
        // Runs the load job that selectCache queued, so callers get a service with its map in
        // place.
        host.runUntilIdle();
        return bound[0];
    }

    private void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        requests.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", type);
        // The body length is sent as a fixed content length, and the counter above counts the
        // request whatever the status code.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends 1 KB every 10 ms of a 10 MB body, until the client goes or 10 s pass. */
    private void answerSlowly(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // Declares 10 000 000 bytes but sends at most 1000 chunks of 1024 bytes, so the download
        // never completes and only a cancel or tearDown ends it.
        exchange.sendResponseHeaders(200, 10_000_000);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < 1000; i++) {
                out.write(new byte[1024]);
                out.flush();
                slowChunks.incrementAndGet();
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void startAction(String action, String url) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // The URL travels in the FROM_URI extra; runUntilIdle then runs the job to its end before
        // the test checks results.
        app.startService(intent.putExtra(EXTRA + "FROM_URI", url));
        host.runUntilIdle();
    }

    /** The actions received so far, less the prefix, "AudioCache.broadcast." and status changes. */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            if (!intent.getAction().endsWith("STATUS_CHANGE"))
                actions.add(intent.getAction().substring(PREFIX.length()).replace("AudioCache.broadcast.", ""));
        return actions;
    }

    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received)
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE")))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    /**
     * Returns the most recent broadcast with exactly this AudioCache.broadcast action, or null
     * when none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received)
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action))
                found = intent;
        return found;
    }

    @Test
    public void downloadStoresFileThenLeavesForegroundAndSavesMap() throws IOException {
        String url = base + "/song.mp3";
        startAction("DOWNLOAD", url);

        String path = service.getFilePath(url);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        // The notification's progress equals the song's 20000 bytes, so it is counted in bytes and
        // reaches the full length.
        assertEquals(SONG.length, progress);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        List<String> actions = actions();
        // After the download broadcast come the saver's broadcast and then the service's own
        // SAVED, and nothing else.
        assertEquals(List.of("DOWNLOADED", "AudioCacheSaver.broadcast.SAVED", "SAVED"),
                actions.subList(actions.indexOf("DOWNLOADED"), actions.size()));
        assertTrue(app.getFileStreamPath("cache1").exists());
    }

    @Test
    public void downloadOfCachedUrlAnswersAlreadyInCache() {
        String url = base + "/song.mp3";
        startAction("DOWNLOAD", url);
        startAction("DOWNLOAD", url);

        // Only one request reached the server: the second download was answered from the cache.
        assertEquals(1, requests.get());
        assertEquals(service.getFilePath(url), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadWithoutNetworkIsRefused() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        // With a disconnected network download returns false at once, no request is sent, and the
        // service still leaves the foreground.
        assertFalse(service.download(base + "/song.mp3", false, false, null));
        host.runUntilIdle();
        assertEquals(0, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedAnswersEndInErrorWithoutFile() {
        String[][] cases = { { "/missing.mp3", "404" }, { "/page.mp3", "text/html" } };
        for (String[] answer : cases) {
            String url = base + answer[0];
            startAction("DOWNLOAD", url);

            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
            // The ERROR broadcast's FILE extra carries the reason: the status code for the 404,
            // the content type for the HTML page.
            assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains(answer[1]));
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void cancelDownloadStopsTransfer() {
        String url = base + "/slow.mp3";
        service.download(url, false, false, null);
        // Waiting for more than two chunks and the DOWNLOADING status makes the cancel land in the
        // middle of a transfer.
        assertTrue(host.runUntil(() -> slowChunks.get() > 2
                && service.getCacheItem(url).status == CacheItem.CacheStatus.DOWNLOADING));

        service.cancelDownload(url);
        assertTrue(host.runUntil(() -> service.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED));
        String path = service.getFilePath(url);
        // Partial data lives at the final path with .tmp appended; cancelling removes it and the
        // final file is never created.
        assertTrue(host.runUntil(() -> !new File(path + ".tmp").exists()));
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteRemovesFileAndUnpinsEntry() {
        String url = base + "/song.mp3";
        startAction("DOWNLOAD", url);
        String path = service.getFilePath(url);
        startAction("DELETE", url);

        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        CacheItem item = service.getCacheItem(url);
        assertFalse(item.pinned);
        // Deleting keeps the entry in the map, unpinned and back in READY.
        assertEquals(CacheItem.CacheStatus.READY, item.status);
    }

    @Test
    public void savedCacheComesBackInNewInstance() {
        String url = base + "/song.mp3";
        service.setPinned(url, true);
        service.setPriorityState(url, 3, CacheItem.CacheStatus.DOWNLOADED);
        // SAVE_CACHE carries no URL; the SAVED broadcast names the key of the cache it saved.
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        host.runUntilIdle();
        assertEquals("cache1", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // a new process: the old instance is gone and so is the registry
        service.onDestroy();
        AudioCacheService.putCache("cache1", null);
        received.clear();
        // The receiver is registered now, so the load run by this start is recorded and checked
        // below.
        service = start();

        CacheItem item = service.getCacheItem(url);
        assertTrue(item.pinned);
        assertEquals(3, item.priority);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals("cache1", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeAndDeleteTakesOtherCacheOnce() throws IOException {
        String url = base + "/other.mp3";
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPinned(url, true);
        writeCache("other", other);

        service.mergeAndDelete("other");
        host.runUntilIdle();
        assertTrue(service.getCacheItem(url).pinned);
        assertFalse(app.getFileStreamPath("other").exists());
        assertEquals("other", last("LOADED").getStringExtra(EXTRA + "FILENAME"));

        // marked not found: a new file under that key is left alone
        writeCache("other", other);
        // Unpinning first means that a second merge of the rewritten file would pin the entry
        // again, which the final assertion rules out.
        service.setPinned(url, false);
        service.mergeAndDelete("other");
        host.runUntilIdle();
        assertTrue(app.getFileStreamPath("other").exists());
        assertFalse(service.getCacheItem(url).pinned);
    }

    @Test
    public void cacheLoadFinishedAfterSwitchingAwayCanRunAgain() throws IOException {
        writeCache("cache2", new AudioCacheMap(8, null));
        // Switching to cache2 and straight back before anything runs lets the load of cache2
        // finish while cache1 is current.
        service.selectCache("cache2");
        service.selectCache("cache1");
        host.runUntilIdle();
        // Loading cache2 again by intent must run rather than count as already done, giving two
        // loader broadcasts in all.
        app.startService(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "cache2"));
        host.runUntilIdle();

        assertEquals(2, Collections.frequency(actions(), "AudioCacheLoader.broadcast.LOADED"));
    }

    private void writeCache(String key, AudioCacheMap map) throws IOException {
        // Writes the map to the app's private file under the key, where getFileStreamPath finds
        // it.
        try (OutputStream out = app.openFileOutput(key, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Test
    public void downloadFinishedAfterSwitchIsRecordedInItsCache() throws IOException {
        String url = base + "/song.mp3";
        service.download(url, false, false, null);
        // Switching caches before the queued download runs means it finishes while cache2 is
        // current.
        service.selectCache("cache2");
        host.runUntilIdle();

        List<String> actions = actions();
        int saved = actions.indexOf("AudioCacheUpdater.broadcast.SAVED");
        assertTrue(saved >= 0);
        // The download's result is first saved into cache1's stored file by the updater, then
        // announced with DOWNLOADED.
        assertEquals("DOWNLOADED", actions.get(saved + 1));
        AudioCacheMap first = new AudioCacheMap(8, null);
        try (InputStream in = new FileInputStream(app.getFileStreamPath("cache1"))) {
            first.read(in);
        }
        assertTrue(first.containsFile(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getState(url));
        assertFalse(service.isInCache(url));
    }

    @Test
    public void boundCallsAnswerFromCurrentMap() {
        String url = base + "/song.mp3";
        assertFalse(service.isInCache(url));
        service.setPriority(url, 2);
        service.setState(url, CacheItem.CacheStatus.QUEUED);
        // Any state creates an entry, so the URL counts as in the cache although it has no file.
        assertTrue(service.isInCache(url));
        assertFalse(service.hasFile(url));
        service.setPinned(url, true);
        // hasFile follows the pin: the same QUEUED entry reports a file only once pinned.
        assertTrue(service.hasFile(url));
        CacheItem item = service.getCacheItem(url);
        assertEquals(2, item.priority);
        assertEquals(CacheItem.CacheStatus.QUEUED, item.status);
        // The file path is the cache directory joined with the cache key, and the key keeps the
        // URL's .mp3 extension.
        assertEquals(new File(service.getCacheDirectory(), service.getCacheKey(url)).getPath(), service.getFilePath(url));
        assertTrue(service.getCacheKey(url).endsWith(".mp3"));
    }
}
