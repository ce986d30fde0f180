/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action: load goes through
 * loadPlaylist, expand builds a new playlist from four string-array resources starting from the
 * static currentPlaylist, and save writes currentPlaylist through a PlaylistLoader. Every phase is
 * recorded by setStatus, both in a volatile field and in shared preferences, so other components
 * can poll it through the static is... helpers. Cancel intents are seen in onStartCommand on the
 * main thread, which flags the volatile fields while a request may still be running on the worker
 * thread.
 */
package com.syvevel.acv;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609681781_373734935c_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
        "com.syvevel.acv.Audioplayer_1609681781_373734935c.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX =
        ACTION_PREFIX + "broadcast.";
    /**
     * Extra keys use a different prefix from actions and broadcasts, so they cannot be built from
     * getActionPrefix.
     */
    private static final String EXTRA_PREFIX =
        "com.syvevel.acv.PlaylistManager.";

    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    /**
     * Only these two broadcast names are public; the loaded, saved and error names are private.
     * All of them are sent through LocalBroadcastManager, so they reach only receivers in this
     * process.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Zero or a negative value turns the staleness check in loadPlaylist off; an intent without
     * this extra gets one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is persisted under PREF_STATUS as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.syvevel.acv.Audioplayer_1609681781_373734935c.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcaster;
    /**
     * Written on the worker thread and read by onDestroy and broadcastError, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on the main thread and never cleared in this class, so it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so that onStartCommand and onDestroy can cancel the running operation;
     * savePlaylist also replaces loader with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a service instance; it is the input for expand and save and is
     * replaced by successful load and expand broadcasts.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1609681781_373734935c_PlaylistManager() {
        super("Audioplayer_1609681781_373734935c_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context,
                                 Audioplayer_1609681781_373734935c_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never stale
      return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1609681781_373734935c_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component even when
     * the service isn't running. It returns UNKNOWN when the prefs or the key are absent;
     * otherwise the stored name is parsed with valueOf.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            String name = sharedPrefs.getString(
                PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Each predicate reads prefs again on every call, so it reflects the last setStatus even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Updates the field first, then persists it, so broadcastError and the static readers agree on
     * the value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref(final String key, final PlaylistStatus value){
        SharedPreferences sharedPrefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the next step of
                // the request runs.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is flagged cancelled, unless the status is
        // SAVING, so an in-progress save is not stopped through the loader's state.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without this extra falls back to one day; createLoadIntent always passes
            // 0, which disables the check.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                AlarmManager.INTERVAL_DAY);
            // LOADING is set first so that the error broadcast carries ERROR_LOADING rather than a
            // status left over from an earlier request.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked first, so a playlist loaded just before a cancel arrived is
            // discarded and reported as CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                             (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist == null) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever status loadPlaylist left behind: STALE, NOT_FOUND or
                // ERROR_LOADING.
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(resultIntent);
            }
            else {
                // broadcastPlaylistLoaded also makes this playlist the currentPlaylist.
                broadcastPlaylistLoaded(filename, playlist);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the shared currentPlaylist; if there is none, the error
            // broadcast carries neither a filename nor an id.
            Playlist empty = currentPlaylist;
            if (empty == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expanded = null;
            String oldId = empty.id;
            // Missing resource-id extras read as 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: with filename "" no save happens whatever the flag says; with a null
            // filename and the flag true this is true, and savePlaylist then reports ERROR_SAVING.
            boolean saveOnComplete = (!"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            // This catches a cancel that arrived before expansion began; the old id lets receivers
            // tell which playlist was affected.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldId);
                return;
            }
            else if (empty != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Assigned to the field before expanding, so a cancel from onStartCommand can
                    // reach it while expand runs.
                    expander = new Playlist.PlaylistExpander(empty.id, empty.version);
                    if (expander != null) {
                        String filesResStr[] = resources.getStringArray(filesResId);
                        String titlesResStr[] = resources.getStringArray(titlesResId);
                        String descResStr[] = resources.getStringArray(descResId);
                        String typesResStr[] = resources.getStringArray(typesResId);

                        // Carry the cached values of the current playlist over to the expander
                        expander.title = empty.title;
                        expander.author = empty.author;
                        expander.description = empty.description;
                        expander.imagePath = empty.imagePath;

                        expanded = expander.expand(filesResStr, titlesResStr, descResStr, typesResStr).build();
                    }
                }
            }

            // A cancel takes precedence over a null result, so a cancelled expansion reports
            // CANCELLED_EXPANDING, not ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldId);
                return;
            }

            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldId);
                return;
            }

            // Order: the status becomes EXPANDED, AudioService is told, then the broadcast
            // replaces currentPlaylist; any save comes last, so its SAVING and SAVED statuses
            // overwrite EXPANDED.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.playlistExpanded(expanded);

            broadcastPlaylistExpanded(expanded);

            if (saveOnComplete)
                savePlaylist(expanded, filename);
        }
        else if (ACTION_SAVE.equals(action)) {
            // The status is set here and again in savePlaylist; on bad input savePlaylist
            // overwrites it with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread before queuing the intent, so a
        // cancel acts at once instead of waiting behind the running request. The intent is still
        // passed to super, and the queued CANCEL does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or aborted, and sets
     * the matching status. A cancel without an abort leaves the status at LOADING for the caller
     * to handle.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isAborted()) {
                    // Example: maxAge 86,400,000 ms and a save made two days before now give age
                    // 172,800,000, which exceeds maxAge, so the result is STALE and null. A save
                    // time later than now gives a negative age and is also stale.
                    long age = now - loader.savedTimeMillis;
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load before any broadcast is sent.
                        AudioService.playlistLoaded(playlist);
                    }
                }
                else if (loader.isAborted())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass; in the other order this block would be unreachable and fail to
                // compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces any loading loader in the field, and onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(final String filename,
                                         final Playlist playlist) {
        if (playlist == null)
            return;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending because LocalBroadcastManager delivers later on the main thread,
        // so receivers calling getCurrentPlaylist see this playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist == null)
            return;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at call time, so every caller sets the status first;
        // filename and id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(intent);
    }
}
