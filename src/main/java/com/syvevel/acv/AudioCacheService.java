/*
 * Keeps one current AudioCacheMap of audio URLs, starts downloads into it through FileDownloader,
 * and persists and restores maps through the AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Requests arrive as start commands or direct calls. Helper services
 * are started with intents, their results come back as local broadcasts to the four inner
 * receivers registered in onCreate, and the service reports outcomes as its own AudioCache
 * broadcasts. The static caches table hands maps to and from helpers by key. savingFilename and
 * loadingFilename allow one save and one load per key at a time, and activeCount with pendingUrls
 * decides when foreground ends. lastChangeTime against lastSaveTime decides whether a save is
 * needed when downloads drain or the service is destroyed.
 */
package com.syvevel.acv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Field initializers run before this body, so deleteCallback is already set here. The status
     * listener is attached only later, in onCreate.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(defaultSize(), deleteCallback);
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of open foreground holds. Every decrement in this class clamps it back to 0, so an
     * extra result broadcast cannot drive it negative.
     */
    private int activeCount;
    /**
     * Every call raises activeCount by one; each finished, cancelled or failed pending download,
     * and each download call that queues nothing, lowers it, and the service leaves foreground
     * when it reaches zero.
     */
    private void startDownloadForeground(Notification notification) {
        activeCount++;
        // Repeated calls reuse the same notification id, so each call replaces the visible
        // notification rather than adding one.
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * URLs whose download this instance is tracking for foreground accounting. It is set to null
     * whenever it becomes empty and is recreated lazily by addPending, so every reader checks for
     * null first.
     */
    private Set<String> pendingUrls;
    /**
     * Key under which the current map is saved and registered. An empty value means no cache has
     * been selected yet, and selectCache then adopts the first key without saving.
     */
    private String currentFilename = "";
    /**
     * Key of the save in progress. Saver results for any other key are ignored. It stays null
     * until onCreate sets it to an empty string.
     */
    private String savingFilename;
    /**
     * Key of the load in progress. It blocks a second loadCache for the same key, and loader
     * results for other keys do not clear it.
     */
    private String loadingFilename;
    /**
     * Key of a load deferred until the running save finishes. Each saver result and each LOADED
     * broadcast for the current key clears it.
     */
    private String pendingFilename = "";
    private AudioCacheMap currentCache;
    private CacheController.StatusListener statusListener;
    /**
     * Stamped on every cache status change and after a load or merge. It is compared with
     * lastSaveTime by hasChanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Shared by every instance of the service. The saver intent carries only the key, so a map is
     * registered here under that key before the saver is started.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Value passed as the first constructor argument wherever a fresh AudioCacheMap is built.
     */
    static int defaultSize() { return 1024; }

    /**
     * Attached to every map that becomes current. It turns each deletion result reported by the
     * map into a DELETED broadcast, or into an ERROR broadcast that carries the localized message
     * with the file path.
     */
    private AudioCacheMap.EntryDeleteListener deleteCallback = new AudioCacheMap.EntryDeleteListener() {
        @Override
        public final void onEntryDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Every status change marks the map dirty, re-broadcasts the change with the status enum name,
     * and then forwards it to statusListener if one is set.
     */
    private CacheController.StatusListener cacheListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            // This stamp is what makes hasChanged true, so the next saveIfChanged will write the
            // map.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.syvevel.acv.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.syvevel.acv.extra.STATUS", status.name());
            intent.putExtra("com.syvevel.acv.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * A null or empty key is ignored. A null map removes the entry for that key. The table is
     * created on the first put, so getCache returns null before any put.
     */
    public static void putCache(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cacheMap != null)
                    caches.put(key, cacheMap);
                else
                    caches.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, for an unknown key, or before the table exists.
     */
    public static AudioCacheMap getCache(String key) {
        return (key != null && key.length() > 0 && caches != null)
                ? caches.get(key)
                : null;
    }

    // remembers cache files that were not found so they are not merged again
    private static void markNotFound(Context context, String cacheKey) {
        if (cacheKey != null && cacheKey.length() > 0) {
            // mergeAndDelete reads the same preference file and the same "notfound_" key prefix to
            // decide whether to skip a key.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheKey, true);
                    // apply writes the flag asynchronously, and the in-memory preferences already
                    // show the new value to the next reader.
                    editor.apply();
                }
            }
        }
    }

    //region saver
    private void startSaver(String key, AudioCacheMap cacheMap) {
        // A second request for the key already being saved is dropped. A different key replaces
        // savingFilename, so the earlier save's result no longer matches. For example, while "a"
        // is saving, startSaver("b") sets savingFilename to "b", and a later SAVED for "a" is
        // ignored by the receiver.
        if (key != null && key.length() > 0 && cacheMap != null && !key.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Registration must come before the start, because the intent carries only the key.
            putCache(key, cacheMap);

            intent.putExtra("com.syvevel.acv.extra.FILENAME", key);
            savingFilename = key;

            // startForegroundService is used so the saver can be started even while the app is in
            // the background on newer platform versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syvevel.acv.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.syvevel.acv.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    // Setting lastSaveTime to now makes hasChanged false until the next status
                    // change stamps lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();

                    Intent responseIntent = new Intent();
                    responseIntent.setAction("com.syvevel.acv.AudioCache.broadcast.SAVED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.syvevel.acv.extra.FILENAME", key);
                    // The key is re-broadcast as this service's own SAVED event only after the
                    // saver confirms the save.
                    broadcastManager.sendBroadcast(responseIntent);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadCache itself clears pendingFilename when the key matches. The next
                        // line clears it in every case, so a load that is skipped because the same
                        // key is already loading is not retried.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.syvevel.acv.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.syvevel.acv.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // changed.
                    broadcastCancelled(key);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.syvevel.acv.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.syvevel.acv.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime unchanged, so a later saveIfChanged
                    // tries again.
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * With no map registered under key, an empty map becomes current at once, is registered, and a
     * load from storage is requested. On the later LOADED broadcast, switchCache(key, true) looks
     * the key up again. If the registered map is then a different object from the current one, the
     * current entries are merged into it before it takes over.
     */
    private void switchCache(String key, boolean initRequired) {
        AudioCacheMap nextCache = getCache(key);
        if (nextCache == null) {
            currentCache = new AudioCacheMap(defaultSize(), deleteCallback);
            currentCache.statusListener = cacheListener;
            putCache(key, currentCache);
            loadCache(key);
        }
        else {
            // Maps taken from the shared table may carry callbacks from another service instance,
            // so both are re-pointed here.
            nextCache.deleteCallback = deleteCallback;
            nextCache.statusListener = cacheListener;
            // selectCache passes false after saving the outgoing map, so that map's entries are
            // not copied into the next one. Loads and the first selection pass true.
            if (initRequired) {
                if (currentCache != null && nextCache != currentCache)
                    nextCache.mergeFrom(currentCache);
            }
            currentCache = nextCache;
        }

        // Set in both branches, so a fresh map waiting for its load is already current under this
        // key.
        currentFilename = key;
    }

    /**
     * The current map is saved under currentFilename only when it changed since the last confirmed
     * save. With no cache selected, startSaver ignores the empty key.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, currentCache);
        }
    }
    //endregion

    //region loader
    final void loadCache(String key) {
        // A second load of the same key is ignored while the first is running. Unlike the saver,
        // the loader is started as a plain service.
        if (key != null && key.length() > 0 && !key.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.syvevel.acv.extra.FILENAME", key);
            loadingFilename = key;
            startService(intent);

            // A deferred load that is now running no longer needs to wait.
            if (key.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syvevel.acv.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.syvevel.acv.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean mergeDelete = intent.getBooleanExtra("com.syvevel.acv.extra.MERGE_AND_DELETE", false);
                    if (mergeDelete) {
                        // Becomes true only when a loaded map was found and took over. Otherwise
                        // nothing is broadcast.
                        boolean currentUpdated = false;

                        if (key != null && key.length() > 0) {
                            // A merge request for the cache that is already current is ignored.
                            if (!key.equals(currentFilename)) {
                                AudioCacheMap nextCache = getCache(key);

                                if (nextCache != null) {
                                    nextCache.deleteCallback = deleteCallback;
                                    nextCache.statusListener = cacheListener;

                                    if (nextCache != currentCache) {
                                        if (currentCache != null)
                                            nextCache.mergeFrom(currentCache);
                                    }
                                    // The loaded map now holds both sets of entries and replaces
                                    // the current object. It stays registered under the current
                                    // key, not under the key it was loaded from. For example, with
                                    // "main" current, mergeAndDelete("old") ends with the old map,
                                    // holding both sets, as current under "main", while "old"
                                    // loses its file and its table entry.
                                    currentCache = nextCache;

                                    // put current after merging
                                    putCache(currentFilename, currentCache);

                                    // delete cache file on storage
                                    File file = getFileStreamPath(key);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public final void onResult(boolean deleted) {
                                            }
                                        }))
                                        .execute(path);
                                    }
                                    // The flag is set whether or not the file existed, so
                                    // mergeAndDelete will not request this key again.
                                    markNotFound(AudioCacheService.this, key);

                                    if (key != null && key.length() > 0 && caches != null)
                                        caches.remove(key);
                                    currentUpdated = true;
                                }
                            }
                        }

                        if (currentUpdated) {
                            // The merged map differs from what was last saved, so it is marked
                            // dirty for the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(key);
                        }
                    }
                    else if (key.equals(currentFilename)) {
                        // Passing true merges the entries gathered while the load was running into
                        // the loaded map, if that map is a different object.
                        switchCache(key, true);

                        if (key.equals(pendingFilename))
                            pendingFilename = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(key);
                        // The guard is cleared only after the switch and the broadcast, so a
                        // repeat loadCache for the key is blocked until then.
                        loadingFilename = "";
                    }
                    else if (key.equals(loadingFilename))
                        loadingFilename = "";
                }
            }
            else if ("com.syvevel.acv.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.syvevel.acv.extra.FILENAME");
                if (key != null && key.equals(loadingFilename)) {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }
            }
            else if ("com.syvevel.acv.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.syvevel.acv.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.syvevel.acv.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge request is recorded, so the key is skipped from then
                // on, and no error is broadcast.
                if (mergeDelete)
                    markNotFound(AudioCacheService.this, key);
                else if (key != null && key.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.syvevel.acv.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.syvevel.acv.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.syvevel.acv.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are not reported. Errors from ordinary loads are
                // reported only when they match the load in progress.
                if (!mergeDelete) {
                    if (key != null && key.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    //endregion

    //region updater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syvevel.acv.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.syvevel.acv.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean autoplay = intent.getBooleanExtra("com.syvevel.acv.extra.AUTOPLAY", false);
                    String path = intent.getStringExtra("com.syvevel.acv.extra.PATH");

                    // The autoplay PendingIntent travels through the extras. If it has been
                    // cancelled, send throws and the exception is swallowed, so autoplay is
                    // skipped.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.syvevel.acv.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                    // Only a URL this instance tracked releases a foreground hold. Either way,
                    // DOWNLOADED is broadcast with the path.
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;

                        broadcastDownloaded(key, path);

                        // The map is saved before foreground ends. stopForeground(true) also
                        // removes the notification.
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.syvevel.acv.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.syvevel.acv.extra.KEY");
                // Cancellation of a URL not tracked here is ignored entirely, with no broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                    if (--activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.syvevel.acv.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.syvevel.acv.extra.KEY");
                // The same foreground release as for a cancelled update, also without an error
                // broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    if (--activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    //endregion

    private boolean hasChanged() {
        // Strictly greater, and both fields start at 0, so this is false until a status change
        // happens. For example, a change at 1000 after a save confirmed at 900 gives true. The
        // save confirmed at 1200 then gives false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so every call site sets the content text it needs before build. The
     * channel id matches the channel created in onCreate on newer platforms.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();

            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * The set is created on demand, and adding the same URL twice keeps a single entry.
     */
    private void addPending(String url) {
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(url);
    }

    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.syvevel.acv.extra.AUDIO_CACHE_FILENAME");
            // A null cache key can never be current, because equals is called on the constant side
            // being null-checked first.
            boolean isCurrent = (cacheKey != null && cacheKey.equals(currentFilename));

            if ("com.syvevel.acv.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.syvevel.acv.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentCache.isInCache(url))) {
                    String path = intent.getStringExtra("com.syvevel.acv.extra.TO_PATH");

                    currentCache.setState(url, CacheItem.CacheStatus.DOWNLOADING);

                    // activeCount is not changed here. The hold was already taken when download
                    // queued the URL.
                    addPending(url);

                    Intent responseIntent = new Intent();
                    responseIntent.setAction("com.syvevel.acv.AudioCache.broadcast.DOWNLOADING");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.syvevel.acv.extra.FROM_URI", url);
                    responseIntent.putExtra("com.syvevel.acv.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(responseIntent);
                }
            }
            // Begins a new if chain, and the branch returns early on an empty URL before any of
            // the later branches run.
            if ("com.syvevel.acv.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.syvevel.acv.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;

                if (isCurrent || currentCache.isInCache(url)) {
                    String path = intent.getStringExtra("com.syvevel.acv.extra.TO_PATH");

                    // The entry is pinned before it is marked DOWNLOADED, so listeners notified of
                    // the new state already see it pinned.
                    currentCache.setPinned(url, true);
                    currentCache.setState(url, CacheItem.CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.syvevel.acv.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.syvevel.acv.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                    // Computed before the URL is removed from the set. A download started for the
                    // current cache counts as pending even if the set no longer holds it.
                    boolean wasPending = isCurrent || isPending(url);
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    broadcastDownloaded(url, path);

                    // decrement and possibly exit foreground only if pending here
                    if (wasPending) {
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // When the URL is also in the current map, both this branch and the one above run.
                // The current map is updated and the owning cache is updated through the updater.
                if (!isCurrent) {
                    // download belongs to another cache: hand it over to the updater
                    String path = intent.getStringExtra("com.syvevel.acv.extra.TO_PATH");

                    // All four values are required. Otherwise the hand-over is skipped.
                    if (cacheKey != null && cacheKey.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                        Intent updaterIntent = new Intent("com.syvevel.acv.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.syvevel.acv.extra.AUDIO_CACHE_FILENAME", cacheKey);
                        updaterIntent.putExtra("com.syvevel.acv.extra.KEY", url);
                        updaterIntent.putExtra("com.syvevel.acv.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.syvevel.acv.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.syvevel.acv.extra.FROM_URI");
                // Progress only refreshes the notification and does not change the entry's state.
                if (url != null && url.length() > 0 && (isCurrent || currentCache.isInCache(url))) {
                    long progress = intent.getLongExtra("com.syvevel.acv.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.syvevel.acv.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.syvevel.acv.extra.TO_PATH");
                    String target = "";
                    if (filePath != null) {
                        // Keeps the last path segment for display. For example, "/x/y/song.mp3"
                        // gives "song.mp3". Backslashes are tried when no slash exists, and a path
                        // with neither is shown whole.
                        int slashPos = filePath.lastIndexOf('/');
                        if (slashPos < 0)
                            slashPos = filePath.lastIndexOf('\\');
                        target = (slashPos >= 0) ? filePath.substring(slashPos + 1) : filePath;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(target)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the foreground notification id, so the progress replaces the
                    // notification shown by startForeground.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.syvevel.acv.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.syvevel.acv.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentCache.isInCache(url))) {
                    // The state is set whenever the URL is relevant, but the hold is released only
                    // for tracked downloads.
                    currentCache.setState(url, CacheItem.CacheStatus.CANCELLED);

                    if (isCurrent || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.syvevel.acv.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.syvevel.acv.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentCache.isInCache(url))) {
                    currentCache.setState(url, CacheItem.CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.syvevel.acv.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded on this service's ERROR
                    // broadcast. Without one, the generic ERROR with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction("com.syvevel.acv.AudioCache.broadcast.ERROR");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra("com.syvevel.acv.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                    else
                        broadcastError();

                    if (isCurrent || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    final boolean isPending(String url) {
        // Null-safe for both the set and the URL. A null URL is never pending.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Listeners find the finished file through the TO_PATH extra.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.syvevel.acv.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvevel.acv.extra.FROM_URI", uri);
        intent.putExtra("com.syvevel.acv.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.syvevel.acv.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvevel.acv.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when a stored file already exists and no overwrite was requested.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.syvevel.acv.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvevel.acv.extra.FROM_URI", uri);
        intent.putExtra("com.syvevel.acv.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.syvevel.acv.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvevel.acv.extra.FROM_URI", uri);
        intent.putExtra("com.syvevel.acv.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.syvevel.acv.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvevel.acv.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error: FILE is empty and no message is attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.syvevel.acv.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvevel.acv.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The detailed error: it carries both the affected URL and a readable message.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.syvevel.acv.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvevel.acv.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.syvevel.acv.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Assigned in onCreate. Every broadcast and receiver registration goes through it, so none of
     * them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        // broadcastManager is set up before the receivers that register on it. The channel is
        // created before any notification is posted on it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Needed before download and deleteCache, which both ask NetworkChecker.isAvailable.
        NetworkChecker.init(this);

        // Initialize notification manager.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId  = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            // Low importance lets the download notification appear without sound.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The constructor's map is replaced only if it is missing or is the shared emptyMap
        // instance.
        if (currentCache == null || currentCache == AudioCacheMap.emptyMap)
            currentCache = new AudioCacheMap(defaultSize(), deleteCallback);
        // The constructor attached only the delete callback. Status changes start flowing from
        // this point on.
        currentCache.statusListener = cacheListener;

        // Each receiver is registered at most once per instance, because its field is checked and
        // then set.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvevel.acv.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syvevel.acv.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syvevel.acv.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syvevel.acv.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syvevel.acv.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvevel.acv.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syvevel.acv.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syvevel.acv.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts the save guard as empty rather than null once saver results can arrive.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvevel.acv.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syvevel.acv.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syvevel.acv.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syvevel.acv.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts the load guard as empty rather than null once loader results can arrive.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvevel.acv.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syvevel.acv.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syvevel.acv.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // All receivers are unregistered first, so no result broadcast reaches this instance while
        // it is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is gone, so the result of this save is not handled by this
        // instance.
        saveIfChanged();

        // detach callbacks from the current cache
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted but do nothing. Any other action falls through to the
        // return.
        String action = intent.getAction();

        if (action.equals("com.syvevel.acv.AudioCache.action.START")) {
        }
        else if (action.equals("com.syvevel.acv.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.syvevel.acv.extra.FILENAME");
            // An empty key falls back to the current cache name.
            if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                key = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.syvevel.acv.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChanged()) {
                // saveCache always writes the current map, so a given key stores the current
                // entries under that name. For example, SAVE_CACHE with key "backup" registers the
                // current map as "backup" and saves it.
                saveCache(key);
            }
        }
        else if (action.equals("com.syvevel.acv.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.syvevel.acv.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                key = currentFilename;

            // An empty key with no current cache reaches loadCache as empty and is ignored there.
            loadCache(key);
        }
        else if (action.equals("com.syvevel.acv.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.syvevel.acv.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.syvevel.acv.extra.FROM_URI");
            boolean overwriteOnDownload = intent.getBooleanExtra("com.syvevel.acv.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.syvevel.acv.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syvevel.acv.extra.AUTOPLAY_INTENT");

            download(url, overwriteOnDownload, autoplay, autoplayIntent);
        }
        else if (action.equals("com.syvevel.acv.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.syvevel.acv.extra.FROM_URI");

            deleteCache(url);
        }

        // START_NOT_STICKY means the system does not recreate the service just to redeliver
        // nothing after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Returns true when the URL is already pending, already on disk (READY plus ALREADY_IN_CACHE
     * broadcast) or newly queued; false with no current map, an empty URL or no network. The
     * foreground notification is started before any of these checks, and ended again when nothing
     * is queued.
     */
    public final boolean download(final String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already tracked returns before a foreground hold is taken, so the count stays
        // balanced.
        if (isPending(url))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // This hold is released either by the early returns below or by a later downloader or
        // updater result for the URL.
        startDownloadForeground(notification);

        if (currentCache != null && url != null && url.length() > 0) {
            // overwrite only bypasses this shortcut. The downloader itself is always told not to
            // overwrite.
            if (!overwrite && currentCache.containsFile(url)) {
                String path = currentCache.getFilePath(url);
                File destination = new File(path);
                if (destination.exists()) {
                    currentCache.setState(url, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(url, path);

                    // The already-stored path ends its hold at once and may trigger a save.
                    if (--activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            if (NetworkChecker.isAvailable()) {
                // QUEUED is also what cancelDownload accepts as cancellable before the DOWNLOADING
                // broadcast arrives.
                currentCache.setState(url, CacheItem.CacheStatus.QUEUED);

                // create dirs
                (new File(currentCache.getDirectory()))
                    .mkdirs();

                String tempPath = currentCache.getTempPath(url);
                currentCache.setPath(url, tempPath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra("com.syvevel.acv.extra.FROM_URI", url);
                downloaderIntent.putExtra("com.syvevel.acv.extra.TO_PATH", currentCache.getFilePath(url));
                downloaderIntent.putExtra("com.syvevel.acv.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.syvevel.acv.extra.AUTOPLAY", autoplay);
                // Records which cache owns this download, so results arriving after a cache switch
                // can be routed to the updater.
                downloaderIntent.putExtra("com.syvevel.acv.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.syvevel.acv.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloaderIntent.putExtra("com.syvevel.acv.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloaderIntent.putExtra("com.syvevel.acv.extra.OVERWRITE", false);

                // A response of type text/html is listed as unacceptable to the downloader, in
                // addition to the audio Accept header.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.syvevel.acv.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloaderIntent);

                // Tracked from here on, so a repeated download call for the same URL returns true
                // without another hold.
                addPending(url);

                return true;
            }
        }

        // The failure path releases the hold without saving, since nothing was queued.
        if (--activeCount <= 0) {
            activeCount = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * key must not be null. The same key does nothing. When no cache was selected before, the
     * current entries are merged into the chosen cache.
     */
    public final void selectCache(String key) {
        if (key.length() > 0) {
            if (currentCache != null) {
                if (key.equals(currentFilename))
                    return;
                else if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(key, true);
                    return;
                }
                // save current cache explicitly
                putCache(currentFilename, currentCache);

                saveCache(currentFilename);
            }

            // Also reached when there is no current map. No merge happens on this path.
            switchCache(key, false);
        }
    }

    /**
     * key must not be null. The loaded map is merged into the current cache by the loader
     * receiver's MERGE_AND_DELETE path.
     */
    public final void mergeAndDelete(String key) {
        if (key.length() > 0) {
            boolean eligible = true;

            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    boolean notFound = prefs.getBoolean("notfound_" + key, false);
                    if (notFound)
                        eligible = false;
                }
            }

            // Keys flagged as not found, and the current key, are skipped. loadingFilename is not
            // set, so this does not block a normal loadCache.
            if (eligible && !key.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.syvevel.acv.extra.FILENAME", key);
                intent.putExtra("com.syvevel.acv.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    public final boolean queueDownload(String url) {
        // A plain download: no overwrite and no autoplay.
        return download(url, false, false, null);
    }

    public final void cancelDownload(final String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            CacheItem.CacheStatus state = currentCache.getState(url);
            // Only downloads still queued or running are cancelled. The state change and the hold
            // release come from the receiver's CANCELLED branch.
            if (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelDownloadIntent = new Intent("com.syvevel.acv.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                cancelDownloadIntent.putExtra("com.syvevel.acv.extra.FROM_URI", url);
                cancelDownloadIntent.putExtra("com.syvevel.acv.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries the owning cache name, matching the field the receivers compare against
                // currentFilename.
                cancelDownloadIntent.putExtra("com.syvevel.acv.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelDownloadIntent);
            }
        }
    }

    public final boolean deleteCache(final String url) {
        // Returns false unless the current map holds a file for the URL and the network is
        // reported available. Otherwise it returns true, even though a file deletion finishes
        // later and may still fail.
        if (currentCache != null && url != null && url.length() > 0 && NetworkChecker.isAvailable() && currentCache.containsFile(url)) {
            // file needs deletion
            final String path = currentCache.getFilePath(url);
            if (path != null && path.length() > 0) {
                File destination = new File(path);
                if (destination.exists()) {
                    // On success the entry is unpinned, reset to READY and a DELETED broadcast is
                    // sent. On failure only an error message is broadcast, and the entry stays as
                    // it was.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                currentCache.setPinned(url, false);
                                currentCache.setState(url, CacheItem.CacheStatus.READY);

                                broadcastDeleted(url, path);
                            } else {
                                // unable to delete file
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // A file that is already gone only resets the entry. No broadcast is sent.
                    currentCache.setPinned(url, false);
                    currentCache.setState(url, CacheItem.CacheStatus.READY);
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    private void saveCache(String key) {
        // The current map is written whatever the key, and startSaver drops a null or empty key.
        startSaver(key, currentCache);
    }

    public final void setPriority(String key, int priority) {
        if (currentCache != null)
            currentCache.setPriority(key, priority);
    }

    public final CacheItem getCacheItem(String uri) {
        // Without a current map, the CacheItem.empty() value is returned instead of null.
        return (currentCache != null) ? currentCache.getItem(uri) : CacheItem.empty();
    }

    public final boolean isInCache(String url) {
        // The next four lookups fall back to false or an empty string when there is no current
        // map.
        return (currentCache != null) ? currentCache.isInCache(url) : false;
    }

    public final boolean hasFile(String url) {
        return (currentCache != null) ? currentCache.containsFile(url) : false;
    }

    public final String getFilePath(String url) {
        return (currentCache != null) ? currentCache.getFilePath(url) : "";
    }

    public final void setState(String key, CacheItem.CacheStatus state) {
        // Without a current map, this setter and those below do nothing.
        if (currentCache != null)
            currentCache.setState(key, state);
    }

    public final void setPriorityState(String key, int priority, CacheItem.CacheStatus state) {
        if (currentCache != null)
            currentCache.setPriorityState(key, priority, state);
    }

    public final void setPinned(String key, boolean pinned) {
        if (currentCache != null)
            currentCache.setPinned(key, pinned);
    }

    public final String getCacheDirectory() {
        // An empty string means no current map.
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    public final String getCacheKey(String url) {
        // Returns the key the current map assigns to the URL, or an empty string when there is no
        // current map.
        return (currentCache != null) ? currentCache.getCacheKey(url) : "";
    }
}
