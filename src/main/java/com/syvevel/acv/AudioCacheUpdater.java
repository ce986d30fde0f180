/*
 * Handles only SET_DOWNLOADED, on the worker thread. It prefers the live map registered under the
 * cache name, so the change is visible to anyone holding that map; otherwise it builds a fresh map
 * from the saved file, or an empty one when there is no file. The entry is then updated and the
 * whole map is written back, replacing the file. Any IOException, or a missing cache name or URL,
 * ends in the ERROR broadcast.
 */
package com.syvevel.acv;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished for a cache that is no longer current: KEY (the URL) at PATH,
 * pinned and DOWNLOADED, in the cache AUDIO_CACHE_FILENAME (its registered map, else its file),
 * and saves that cache file. Sends SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR
 * with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED       = "com.syvevel.acv.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME  = "com.syvevel.acv.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY                   = "com.syvevel.acv.extra.KEY";
    private static final String EXTRA_PATH                  = "com.syvevel.acv.extra.PATH";
    private static final String EXTRA_AUTOPLAY              = "com.syvevel.acv.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT       = "com.syvevel.acv.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification id and notification, so both workers show the same single
        // notification while in the foreground.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String cacheKey = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String url = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;

        // Both names must be non-empty; PATH is not checked and may be null.
        if (cacheKey != null && cacheKey.length() > 0 && url != null && url.length() > 0) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCache(cacheKey);
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultSize(), null);
                    File file = getFileStreamPath(cacheKey);
                    if (file.exists()) {
                        try (InputStream in = new FileInputStream(file)) {
                            cacheMap.read(in);
                        }
                    }
                }
                // Each setter evicts. setState runs last, so its status listener, if one is set,
                // sees an entry that already has its path and pin.
                cacheMap.setPath(url, path);
                cacheMap.setPinned(url, true);
                cacheMap.setState(url, CacheItem.CacheStatus.DOWNLOADED);
                try (OutputStream out = openFileOutput(cacheKey, MODE_PRIVATE)) {
                    cacheMap.write(out);
                }
                // Reached only after the write and the close both succeed.
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent returnIntent = new Intent();
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is sent on both outcomes; AUTOPLAY defaults to false, and AUTOPLAY_INTENT is copied
        // only when the request had one.
        returnIntent.putExtra(EXTRA_KEY, url);
        if (saved) {
            returnIntent.setAction("com.syvevel.acv.AudioCacheUpdater.broadcast.SAVED");
            returnIntent.putExtra(EXTRA_PATH, path);
            returnIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            if (intent.hasExtra(EXTRA_AUTOPLAY_INTENT))
                returnIntent.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        else {
            // Also sent for a request with the right action but an empty cache name or URL.
            returnIntent.setAction("com.syvevel.acv.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(returnIntent);
    }
}
