package com.syvevel.acv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's file through the bound AudioCacheService and reports the local path, or a failed
 * result, to a callback.
 */
final class TrackLoader {

    interface ResultCallback {
        void onResult(TrackResult result);

        void onStatus(String message, int code);
    }

    private final Context context;

    /**
     * Set once the activity is bound to the service; null before that.
     */
    AudioCacheService service;

    TrackLoader(Context context) {
        this.context = context;
    }

    /**
     * A refused download is reported with code -3, a download error with code -1; a failed result
     * follows both.
     */
    void load(AudioItem item, final ResultCallback callback) {
        final String url = item.file;
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.syvevel.acv.AudioCache.broadcast.ERROR".equals(action)) {
                    // A downloader error carries its message in FILE, other errors in ERROR_MESSAGE.
                    String message = intent.getStringExtra("com.syvevel.acv.extra.ERROR_MESSAGE");
                    if (message == null)
                        message = intent.getStringExtra("com.syvevel.acv.extra.FILE");
                    broadcastManager.unregisterReceiver(this);
                    callback.onStatus(message, -1);
                    callback.onResult(new TrackResult(url, null));
                }
                else if (url.equals(intent.getStringExtra("com.syvevel.acv.extra.FROM_URI"))) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onResult(new TrackResult(url, intent.getStringExtra("com.syvevel.acv.extra.TO_PATH")));
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.syvevel.acv.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.syvevel.acv.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.syvevel.acv.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        if (service == null || !service.download(url, false, false, null)) {
            broadcastManager.unregisterReceiver(receiver);
            callback.onStatus(context.getString(R.string.no_network), -3);
            callback.onResult(new TrackResult(url, null));
        }
    }
}
