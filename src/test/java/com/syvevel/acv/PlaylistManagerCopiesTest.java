/*
 * Runs one expand, save and load round trip against each of the five manager classes listed in
 * copies(), so every class is held to the same outcome. Each parameter row gives the class, its
 * own action prefix, and a getter and setter for its current playlist. Extras use the shared
 * PlaylistManagerTest.EXTRA keys while actions use each class's own prefix. The test seeds a
 * header-only playlist, expands and saves it, clears it, and loads it back. It then checks the
 * broadcasts, the header fields, the tracks and the playlist held by AudioService.
 */
package com.syvevel.acv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The expand-save-load round trip through each of the five PlaylistManager copies.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerCopiesTest {

    /**
     * The name pattern "{0}" labels each run with the class in the row's first slot, so a failure
     * shows which manager broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> copies() {
        // Each row's order must match the constructor's parameter order: the class, the action
        // prefix, then the getter and setter. The getter and setter have different names on
        // different classes, which is why they are passed as method references.
        return Arrays.asList(new Object[][] {
            {Audioplayer_1609682808_2c39b28bab_PlaylistManager.class, Audioplayer_1609682808_2c39b28bab_PlaylistManager.actionPrefix(),
                (Supplier<Playlist>) Audioplayer_1609682808_2c39b28bab_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audioplayer_1609682808_2c39b28bab_PlaylistManager::setCurrentPlaylist},
            {Audioplayer_1609671845_6c07e617ce_PlaylistManager.class, Audioplayer_1609671845_6c07e617ce_PlaylistManager.getPackagePrefix(),
                (Supplier<Playlist>) Audioplayer_1609671845_6c07e617ce_PlaylistManager::getLoadedPlaylist,
                (Consumer<Playlist>) Audioplayer_1609671845_6c07e617ce_PlaylistManager::setLoadedPlaylist},
            {Audioplayer_1609674095_e10aa52f59_PlaylistManager.class, Audioplayer_1609674095_e10aa52f59_PlaylistManager.getActionPrefix(),
                (Supplier<Playlist>) Audioplayer_1609674095_e10aa52f59_PlaylistManager::getLastPlaylist,
                (Consumer<Playlist>) Audioplayer_1609674095_e10aa52f59_PlaylistManager::setLastPlaylist},
            {Audioplayer_1609681781_373734935c_PlaylistManager.class, Audioplayer_1609681781_373734935c_PlaylistManager.getActionPrefix(),
                (Supplier<Playlist>) Audioplayer_1609681781_373734935c_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audioplayer_1609681781_373734935c_PlaylistManager::setCurrentPlaylist},
            {Audioplayer_1609683563_8e64cac755_PlaylistManager.class, Audioplayer_1609683563_8e64cac755_PlaylistManager.getActionPrefix(),
                (Supplier<Playlist>) Audioplayer_1609683563_8e64cac755_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audioplayer_1609683563_8e64cac755_PlaylistManager::setCurrentPlaylist},
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);
    private final Class<?> manager;
    private final String prefix;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;

    /**
     * Called once per row by the parameterized runner, so each manager class gets a fresh test
     * instance, receiver log and ServiceHost.
     */
    public PlaylistManagerCopiesTest(Class<?> manager, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        this.manager = manager;
        this.prefix = prefix;
        this.current = current;
        this.setCurrent = setCurrent;
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsWithItsTracks() {
        // The receiver is registered before any service is started, so it logs every broadcast
        // from this class's prefix.
        List<String> received = PlaylistManagerTest.record(app, prefix);
        // Builds a header-only playlist with id "mix" and version 2; no tracks are added before
        // the expansion.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander("mix", 2);
        base.title = "Mix";
        base.author = "Ann";
        base.description = "Evening";
        base.imagePath = "mix.png";
        setCurrent.accept(base.build());
        // With SAVE_AFTER_EXPANDING set, a single start must both expand the tracks and write them
        // to mix.json, which is why the log expects EXPANDED followed by SAVED.
        app.startService(PlaylistManagerTest.expandIntent(app, manager, prefix)
                .putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "mix.json")
                .putExtra(PlaylistManagerTest.EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.runUntilIdle();
        // Expansion must hand the very same playlist object to AudioService, not a copy.
        assertSame(current.get(), AudioService.playlist);
        // Clearing the current playlist forces the following load to read mix.json rather than
        // keep the in-memory playlist.
        setCurrent.accept(null);
        // MAX_AGE_MILLISECS is passed as a long; at 60000 (one minute) the file saved moments ago
        // counts as fresh.
        app.startService(new Intent(prefix + "action.LOAD", null, app, manager)
                .putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "mix.json")
                .putExtra(PlaylistManagerTest.EXTRA + "MAX_AGE_MILLISECS", 60000L));
        host.runUntilIdle();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED mix", "PLAYLIST_SAVED", "PLAYLIST_LOADED mix"), received);
        Playlist loaded = current.get();
        // All six header fields must survive the round trip; for example, a lost author would
        // produce "mix 2 Mix null Evening mix.png".
        assertEquals("mix 2 Mix Ann Evening mix.png", loaded.id + " " + loaded.version + " " + loaded.title + " "
                + loaded.author + " " + loaded.description + " " + loaded.imagePath);
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.track_files);
        String[] titles = res.getStringArray(R.array.track_titles);
        String[] descriptions = res.getStringArray(R.array.track_descriptions);
        String[] types = res.getStringArray(R.array.track_types);
        List<String> bundled = new ArrayList<>();
        // The four resource arrays are read as parallel arrays indexed by the files array. Each
        // line uses the same "file|title|description|type" format that tracks() produces.
        for (int i = 0; i < files.length; i++) {
            bundled.add(files[i] + "|" + titles[i] + "|" + descriptions[i] + "|" + types[i]);
        }
        assertEquals(bundled, PlaylistManagerTest.tracks(loaded));
        assertSame(loaded, AudioService.playlist);
    }
}
