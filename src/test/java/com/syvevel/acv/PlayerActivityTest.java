/*
 * Runs the launcher activity Audioplayer_1609682808_2c39b28bab under Robolectric, with a local
 * HTTP server for tracks, and checks what the user sees: the track list, playback after a tap,
 * error toasts and the info dialog on a long press. Each test saves a playlist of server URLs,
 * starts the activity, lays out its RecyclerView to read or touch rows, and lets the ServiceHost
 * run the services the activity started until a condition holds. setUp clears the static playlist
 * and cache map so one test never sees another's tracks.
 */
package com.syvevel.acv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The launcher activity's jobs, with the services it starts run by the ServiceHost and tracks
 * served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceHost host;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any path containing missing gets a 404 with no body; every other path gets the five
        // bytes of audio typed audio/mpeg, enough for a download to be accepted and checked.
        server.createContext("/", exchange -> {
            byte[] body = "audio".getBytes("UTF-8");
            if (exchange.getRequestURI().getPath().contains("missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange ends the response, including the 404 that sends no body.
            exchange.close();
        });
        server.start();
        // Statics outlive a test: no playlist or cache map is carried over.
        Audioplayer_1609682808_2c39b28bab_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("audio_cache", null);
        host = new ServiceHost(app, AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".mp3";
    }

    /** Saves a playlist of the named tracks, served by the test server, and starts the activity. */
    private void start(String... names) throws Exception {
        // With no names nothing is saved, and the activity falls back to its bundled tracks.
        if (names.length > 0) {
            String[] files = new String[names.length];
            String[] types = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                files[i] = url(names[i]);
                types[i] = "audio/mpeg";
            }
            // Each name is passed twice to expand alongside its URL and the audio/mpeg type, and
            // the built playlist is saved before the activity starts.
            new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("test", 1)
                    .expand(files, names, names, types).build()).save(app, "playlist");
        }
        list = Robolectric.buildActivity(Audioplayer_1609682808_2c39b28bab.class).setup().get()
                .findViewById(R.id.track_list);
        // Lets the services started during the activity's setup run until nothing is left to do.
        host.runUntilIdle();
    }

    private String[] titles() {
        // Measuring and laying out at 800 by 2000 pixels makes the RecyclerView create its row
        // views; only rows that fit are read.
        list.measure(0, 0);
        list.layout(0, 0, 800, 2000);
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString();
        }
        return titles;
    }

    private void tap(int position) {
        // Lays the list out first so the row at position exists before it is clicked.
        titles();
        list.getChildAt(position).performClick();
    }

    @Test
    public void firstStartSavesBundledTracksAndLaterStartLoadsThem() throws Exception {
        start();
        String[] bundled = app.getResources().getStringArray(R.array.track_titles);
        assertArrayEquals(bundled, titles());

        // Clearing the in-memory playlist makes the second start load the saved one, which reads
        // back as FRESH with the same bundled titles.
        Audioplayer_1609682808_2c39b28bab_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1609682808_2c39b28bab_PlaylistManager.readStatus(app));
        assertArrayEquals(bundled, titles());
    }

    @Test
    public void tappedTrackIsDownloadedThenPlayed() throws Exception {
        // Every data source reports a 1000 ms duration, so the shadow player can prepare whatever
        // cached file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start("song");
        tap(0);
        AudioService audio = host.service(AudioService.class);
        // Waits until AudioService has created its player.
        assertTrue(host.runUntil(() -> ReflectionHelpers.getField(audio, "player") != null));

        String path = host.service(AudioCacheService.class).getFilePath(url("song"));
        assertEquals("audio", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        // The player's source is the cached file path, not the URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void failedDownloadsShowTheirMessage() throws Exception {
        start("missing", "song");
        tap(0);
        // The 404 ends the download with a toast naming the HTTP status.
        assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: tapping the next track is refused with the no_network message instead
        // of a download.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(1);
        host.runUntilIdle();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses a track and waits for a new dialog 2; null when a toast came instead. */
    private AlertDialog longPress(int position) {
        Dialog before = ShadowDialog.getLatestDialog();
        titles();
        list.getChildAt(position).performLongClick();
        // A ProgressDialog is not taken as the answer; the wait ends on any toast or on a newer
        // dialog of another kind.
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null
                || ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != before && !(dialog instanceof ProgressDialog) ? (AlertDialog) dialog : null;
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        start("tagged", "plain", "absent", "broken");
        AudioCacheService cache = host.service(AudioCacheService.class);
        for (String name : new String[] {"tagged", "plain", "broken"}) {
            // absent is never downloaded, so its row has no cached file.
            cache.download(url(name), false, false, null);
        }
        assertTrue(host.runUntil(() -> cache.hasFile(url("tagged")) && cache.hasFile(url("plain")) && cache.hasFile(url("broken"))));
        String tagged = cache.getFilePath(url("tagged"));
        // Tags are keyed on the cached file path, from which the activity reads them.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Reading broken's file throws, which the long press must turn into a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getFilePath(url("broken"))),
                new IllegalArgumentException("unreadable"));

        AlertDialog dialog = longPress(0);
        assertEquals("tagged", shadowOf(dialog).getTitle());
        // Artist, album and year each take a line above the title.
        assertEquals("The Artist\nThe Album\n1999\ntagged", shadowOf(dialog).getMessage());
        dialog = longPress(1);
        assertEquals("plain", shadowOf(dialog).getTitle());
        // Without tags, as without any file, the message is just the title.
        assertEquals("plain", shadowOf(dialog).getMessage());
        dialog = longPress(2);
        assertEquals("absent", shadowOf(dialog).getTitle());
        assertEquals("absent", shadowOf(dialog).getMessage());
        // broken gets no dialog, only the unable_to_get_track_info toast.
        assertNull(longPress(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
