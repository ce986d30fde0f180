/*
 * Each start with data replaces any current playback: the old player is released, and a new one is
 * prepared synchronously on the main thread and started. A start without data does nothing. The
 * player is released when the track ends, when preparing fails, or when the service is destroyed.
 */
package com.syvevel.acv;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track's local file, given as a file Uri in the start intent's data. The PlaylistManagers
 * tell it of each playlist they load or expand, and it keeps the last one.
 */
public class AudioService extends Service {

    static volatile Playlist playlist;

    private MediaPlayer player;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && intent.getData() != null) {
            releasePlayer();
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    releasePlayer();
                    // stopSelf(startId) stops the service only if no later start has arrived, so a
                    // newer request keeps it running.
                    stopSelf(startId);
                }
            });
            try {
                player.setDataSource(intent.getData().getPath());
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                releasePlayer();
                stopSelf(startId);
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Nulls the field, so repeated calls do nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
