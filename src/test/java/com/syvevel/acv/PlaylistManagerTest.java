/*
 * Drives the manager class named in PREFIX through startService, as Android would start it, and
 * checks its broadcasts and state. It also checks that AudioService releases its player when a
 * track ends. Every test instance registers a broadcast recorder as it is constructed, and
 * ServiceHost delivers the started intents and runs the loopers. The record, tracks and
 * expandIntent helpers are also used by PlaylistManagerCopiesTest. The tests cover a save and load
 * round trip, load, expand and save failures, cancelling work in progress, and player release.
 */
package com.syvevel.acv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The canonical PlaylistManager's jobs, started as Android starts them, and AudioService's player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every manager class reads its extras under this one key prefix, while each builds its action
     * and broadcast names from its own prefix.
     */
    static final String EXTRA = "com.syvevel.acv.PlaylistManager.extra.";
    private static final String PREFIX = Audioplayer_1609682808_2c39b28bab_PlaylistManager.actionPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);
    /**
     * Initialised as each test instance is constructed, so the receiver is in place before any
     * test starts a service.
     */
    private final List<String> received = record(app, PREFIX);

    /** Logs each broadcast of the manager as its last name part and status, e.g. "ERROR ERROR_SAVING". */
    static List<String> record(Context context, String prefix) {
        List<String> log = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // The added 10 skips "broadcast.", so prefix + "broadcast.PLAYLIST_LOADED" with
                // PLAYLIST_ID "mix" is logged as "PLAYLIST_LOADED mix". With a STATUS of
                // ERROR_SAVING and no id, it is logged as "ERROR ERROR_SAVING".
                log.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : "")
                        + (id != null ? " " + id : ""));
            }
        }, filter);
        return log;
    }

    /** The playlist's tracks, one "file|title|description|type" line each. */
    static List<String> tracks(Playlist playlist) {
        List<String> lines = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            lines.add(item.file + "|" + item.title + "|" + item.description + "|" + item.type);
        }
        return lines;
    }

    static Intent expandIntent(Context context, Class<?> manager, String prefix) {
        // Passes the resource ids of four string arrays rather than the strings themselves; the
        // tracks that result match those arrays, as PlaylistManagerCopiesTest checks.
        return new Intent(prefix + "action.EXPAND", null, context, manager).putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /**
     * Always targets the class behind PREFIX; a null filename still adds the extra, with no value.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1609682808_2c39b28bab_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void saveWritesTheCurrentPlaylistThatLoadReadsBack() {
        // A one-track playlist, so the comparison after loading checks real track fields and not
        // only an empty list.
        Playlist saved = new Playlist.PlaylistExpander("mix", 1).expand(new String[] {"http://h/a.mp3"}, new String[] {"A"},
                new String[] {"Song A"}, new String[] {"audio/mpeg"}).build();
        Audioplayer_1609682808_2c39b28bab_PlaylistManager.setCurrentPlaylist(saved);
        app.startService(intent("SAVE", "mix.json"));
        host.runUntilIdle();
        Audioplayer_1609682808_2c39b28bab_PlaylistManager.setCurrentPlaylist(null);
        // Uses the class's own createLoadIntent, unlike the hand-built SAVE intent, so the
        // factory's action and extras are exercised as well.
        app.startService(Audioplayer_1609682808_2c39b28bab_PlaylistManager.createLoadIntent(app, "mix.json"));
        host.runUntilIdle();

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED mix"), received);
        // A successful load leaves the stored status at FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1609682808_2c39b28bab_PlaylistManager.readStatus(app));
        Playlist loaded = Audioplayer_1609682808_2c39b28bab_PlaylistManager.getCurrentPlaylist();
        assertEquals(tracks(saved), tracks(loaded));
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFilesAndNothingToExpandOrSave() throws Exception {
        try (OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // A savedTimeMillis of 0 is older than any age limit, so this file exists but must be
            // reported as STALE.
            out.write("{\"savedTimeMillis\":0,\"id\":\"old\",\"version\":1,\"tracks\":[]}".getBytes("UTF-8"));
        }
        Audioplayer_1609682808_2c39b28bab_PlaylistManager.setCurrentPlaylist(null);
        app.startService(intent("LOAD", "old.json"));    // the default limit of one day applies
        app.startService(intent("LOAD", "none.json"));
        // An empty filename is expected to fail as ERROR_LOADING, not as NOT_FOUND.
        app.startService(intent("LOAD", ""));
        // The current playlist is null at this point, so both the expansion and the save that
        // follow have nothing to work on and must report errors. The expected log lists the five
        // results in the order the intents were started.
        app.startService(expandIntent(app, Audioplayer_1609682808_2c39b28bab_PlaylistManager.class, PREFIX));
        app.startService(intent("SAVE", "none.json"));
        host.runUntilIdle();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING",
                "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), received);
        assertNull(Audioplayer_1609682808_2c39b28bab_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsARunningLoadAndTheExpansionQueuedBehindIt() throws Exception {
        File fifo = app.getFileStreamPath("held.json");
        // mkfifo must be available on the host running the test. Opening a named pipe for reading
        // blocks until a writer opens it, which holds the load in place mid-job.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The load blocks on the pipe until this writer opens it, and reads nothing before the cancel.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(fifo)) {
                opened.countDown();
                cancelled.await();
                out.write("{\"savedTimeMillis\":1,\"id\":\"held\",\"version\":1,\"tracks\":[]}".getBytes("UTF-8"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        Audioplayer_1609682808_2c39b28bab_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("base", 1).build());
        app.startService(Audioplayer_1609682808_2c39b28bab_PlaylistManager.createLoadIntent(app, "held.json"));
        app.startService(expandIntent(app, Audioplayer_1609682808_2c39b28bab_PlaylistManager.class, PREFIX));
        // runUntil does not idle the worker looper, so the load runs on its own. Once opened
        // reaches zero, the load has opened the pipe and is blocked, with the expansion still
        // queued.
        assertTrue(host.runUntil(() -> opened.getCount() == 0));
        assertTrue(Audioplayer_1609682808_2c39b28bab_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1609682808_2c39b28bab_PlaylistManager.isExpanding(app));
        assertFalse(Audioplayer_1609682808_2c39b28bab_PlaylistManager.isSavingOrExpanding(app));

        app.startService(intent("CANCEL", null));
        // Waits until the CANCEL intent has been delivered before the writer is released, so the
        // cancel always arrives while the load is still in progress.
        assertTrue(host.runUntil(() -> shadowOf(app).peekNextStartedService() == null));
        cancelled.countDown();
        writer.join();
        host.runUntilIdle();

        // Only the first two entries are checked: the running load is cancelled, and so is the
        // queued expansion of playlist "base".
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING base"), received.subList(0, 2));
        // Neither cancelled job may replace the playlist set before they started.
        assertEquals("base", Audioplayer_1609682808_2c39b28bab_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void audioServiceReleasesThePlayerWhenTheTrackEnds() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Each player reports a 1000 ms duration and a 0 ms preparation delay, so playback starts
        // during the following runUntilIdle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The file URI gives the intent data, without which ServiceHost would treat it as a bind
        // and skip it.
        app.startService(new Intent(app, AudioService.class).setData(Uri.fromFile(new File("/tmp/a.mp3"))));
        host.runUntilIdle();
        assertTrue(players.get(0).isPlaying());

        // Simulates the track ending; the END state shows the service called release on the
        // player.
        shadowOf(players.get(0)).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }
}
