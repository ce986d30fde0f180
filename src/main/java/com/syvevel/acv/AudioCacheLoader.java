/*
 * Runs each request on the IntentService worker thread: it resolves the name in the app's private
 * files dir, reads it into a fresh map and hands only a fully read map to AudioCacheService. The
 * result starts as ERROR and is overwritten only on the other paths, so an empty name and a read
 * failure both end as ERROR. One broadcast goes out for every non-null intent.
 */
package com.syvevel.acv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService.putCache and
 * sends LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. Each
 * broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME          = "com.syvevel.acv.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE  = "com.syvevel.acv.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no broadcast at all.
        if (intent == null)
            return;
        String key = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result = "ERROR";

        if (key != null && key.length() > 0) {
            File file = getFileStreamPath(key);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            }
            else {
                // The fresh map has no delete listener, and read evicts, so a file with more
                // unpinned entries than defaultSize comes back without its least recently used
                // ones.
                AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultSize(), null);
                try (InputStream in = new FileInputStream(file)) {
                    cacheMap.read(in);
                    AudioCacheService.putCache(key, cacheMap);
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent returnIntent = new Intent();
        returnIntent.setAction("com.syvevel.acv.AudioCacheLoader.broadcast." + result);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra(EXTRA_FILENAME, key);
        returnIntent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(returnIntent);
    }
}
