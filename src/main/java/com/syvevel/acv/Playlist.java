/*
 * Holds a playlist whose fields are final and whose track list is a read-only copy. It offers two
 * ways to make one: PlaylistExpander collects tracks from parallel arrays and builds it, and
 * PlaylistLoader reads or writes it as JSON in the app's private files. Both keep a LoadState
 * changed atomically, from PENDING to RUNNING to FINISHED, with CANCELLED set from outside and
 * ABORTED on bad JSON. Their loops recheck the state, so a cancel takes effect between steps.
 * After load finishes, the result is fetched with createPlaylist.
 */
package com.syvevel.acv;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its id, version, metadata and tracks. Built by a PlaylistExpander or read from a
 * file in the app's files dir by a PlaylistLoader.
 */
class Playlist {

    final String id;
    final int version;
    final String title;
    final String author;
    final String description;
    final String imagePath;
    final List<AudioItem> tracks;

    Playlist(String id, int version, String title, String author, String description, String imagePath,
             List<AudioItem> tracks) {
        this.id = id;
        this.version = version;
        this.title = title;
        this.author = author;
        this.description = description;
        this.imagePath = imagePath;
        // Copying before wrapping means later changes to the caller's list, such as the
        // expander's, don't reach the playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Reads a playlist file (JSON) with load, or writes one with save. Setting state to CANCELLED
     * from another thread stops a running load between two steps.
     */
    static class PlaylistLoader {

        enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, ABORTED }

        /**
         * The field is named by the string "state", so renaming it without changing this makes
         * newUpdater fail when the class initializes. The field must stay volatile.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");

        volatile LoadState state = LoadState.PENDING;

        /**
         * The time save stored in the file, in milliseconds since the epoch.
         */
        long savedTimeMillis;

        /**
         * Set by the constructor for a save, or by load when it finishes.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isAborted() {
            return state == LoadState.ABORTED;
        }

        /**
         * Throws FileNotFoundException when the file is missing. Content that is not a playlist
         * aborts the load without throwing.
         */
        void load(Context context, String filename) throws IOException {
            // Only a call made while PENDING proceeds; a second load, a cancelled loader or one
            // already used by save returns at once without reading.
            if (!STATE.compareAndSet(this, LoadState.PENDING, LoadState.RUNNING)) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // isRunning is checked after each read, so a cancel stops reading the file.
                while ((count = in.read(buffer)) != -1 && isRunning()) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // After a cancel during reading, the state stays CANCELLED and playlist is left as it
            // was.
            if (!isRunning()) {
                return;
            }
            try {
                // Decoded as UTF-8, the same encoding save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // tracks, file, savedTimeMillis and version are required: a missing one throws
                // JSONException and aborts the load. id, title and the other optString fields fall
                // back to null.
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                // A cancel between items stops the loop. The partial Playlist is still built but
                // dropped, because the compareAndSet below fails and leaves savedTimeMillis and
                // playlist untouched.
                for (int i = 0; i < items.length() && isRunning(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.getString("file"), item.optString("title", null),
                            item.optString("description", null), item.optString("type", null)));
                }
                long savedTime = json.getLong("savedTimeMillis");
                Playlist loaded = new Playlist(json.optString("id", null), json.getInt("version"),
                        json.optString("title", null), json.optString("author", null),
                        json.optString("description", null), json.optString("imagePath", null), tracks);
                if (STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FINISHED)) {
                    savedTimeMillis = savedTime;
                    playlist = loaded;
                }
            } catch (JSONException e) {
                // A JSON error while RUNNING becomes ABORTED; if the loader was cancelled in the
                // meantime, it stays CANCELLED.
                STATE.compareAndSet(this, LoadState.RUNNING, LoadState.ABORTED);
            }
        }

        /**
         * Returns the playlist that load read, or the one this loader was made with.
         */
        Playlist createPlaylist(Context context) {
            // Returns null when the loader was built without a playlist and load did not reach
            // FINISHED.
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its saved time.
         */
        void save(Context context, String filename) throws IOException {
            // The result is ignored: save writes in any state, and finally moves RUNNING to
            // FINISHED even when writing fails.
            STATE.compareAndSet(this, LoadState.PENDING, LoadState.RUNNING);
            try {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // Set before writing, so it holds the new time even if the write then fails.
                savedTimeMillis = System.currentTimeMillis();
                // Keys match what load reads. JSONObject.put drops a key whose value is null, and
                // load's optString turns that missing key back into null.
                JSONObject json = new JSONObject().put("savedTimeMillis", savedTimeMillis)
                        .put("id", playlist.id).put("version", playlist.version)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("imagePath", playlist.imagePath)
                        .put("tracks", items);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Wrapped so callers handle JSON and file failures through IOException alone.
                throw new IOException(e);
            } finally {
                STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FINISHED);
            }
        }
    }

    /**
     * Builds a playlist from an id, a version, metadata and tracks added by expand. cancel stops a
     * running expand between two tracks.
     */
    static class PlaylistExpander {

        String title;
        String author;
        String description;
        String imagePath;

        private final String id;
        private final int version;
        /**
         * Filled by expand and copied by each build, so every Playlist gets its own snapshot.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        private final AtomicReference<PlaylistLoader.LoadState> state =
                new AtomicReference<>(PlaylistLoader.LoadState.PENDING);

        PlaylistExpander(String id, int version) {
            this.id = id;
            this.version = version;
        }

        /**
         * Adds one track for each entry of the four arrays, which are read side by side.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a call made while PENDING runs. Later calls, or any call after cancel, add
            // nothing and still return this for chaining into build.
            if (state.compareAndSet(PlaylistLoader.LoadState.PENDING, PlaylistLoader.LoadState.RUNNING)) {
                // The arrays are indexed up to files.length, so each of the other three needs at
                // least that many entries.
                for (int i = 0; i < files.length && isRunning(); i++) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                // If cancel arrived mid-loop, this fails and CANCELLED stays; the tracks already
                // added remain and build still uses them.
                state.compareAndSet(PlaylistLoader.LoadState.RUNNING, PlaylistLoader.LoadState.FINISHED);
            }
            return this;
        }

        Playlist build() {
            return new Playlist(id, version, title, author, description, imagePath, tracks);
        }

        void cancel() {
            // Uses set, not compareAndSet, so cancel also overrides FINISHED, after which
            // isCancelled is true for a finished expansion.
            state.set(PlaylistLoader.LoadState.CANCELLED);
        }

        boolean isCancelled() {
            return state.get() == PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state.get() == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state.get() == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
