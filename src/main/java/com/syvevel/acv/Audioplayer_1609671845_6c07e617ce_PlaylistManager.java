/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, reports each
 * outcome as a local broadcast, and writes every status change to a private SharedPreferences file
 * so other components can query it through the static helpers. A load parses a file with a
 * PlaylistLoader, rejects it as STALE when it is older than the maximum age, and publishes it to
 * the static loadedPlaylist. An expand rebuilds that playlist from four string-array resources and
 * can go straight on to a save, and a save writes loadedPlaylist back to a file. So expand and
 * save need an earlier successful load, or a call to setLoadedPlaylist. Cancel intents are handled
 * in onStartCommand on the main thread, which sets a volatile flag and cancels the current loader
 * or expander so the worker thread sees it.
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

public class Audioplayer_1609671845_6c07e617ce_PlaylistManager extends IntentService {
    // constants
    private static final String PACKAGE_PREFIX = "com.syvevel.acv.Audioplayer_1609671845_6c07e617ce" + ".PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions and broadcasts, so their keys must be taken from
     * these constants and not rebuilt from PACKAGE_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.syvevel.acv.PlaylistManager.extra.";

    // actions
    private static final String ACTION_LOAD =   PACKAGE_PREFIX + "action.LOAD";         // load playlist
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";       // expand
    private static final String ACTION_SAVE =   PACKAGE_PREFIX + "action.SAVE";         // save
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";       // cancel load/expand/save

    // extras
    public static final String EXTRA_FILENAME =                    EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID =                 EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of 0 or less turns off the age check; when the extra is missing, onHandleIntent uses
     * one day (AlarmManager.INTERVAL_DAY).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =           EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistStatus name in error and not-loaded broadcasts.
     */
    static final String EXTRA_STATUS =                     EXTRA_PREFIX + "STATUS";
    /**
     * The resource ids default to 0 when missing and go straight to Resources.getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID =                EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =               EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =         EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =          EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =       EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // broadcasts sent
    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED =     BROADCAST_PREFIX + "PLAYLIST_LOADED";      // playlist loaded
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";  // playlist not loaded
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =      BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =               BROADCAST_PREFIX + "ERROR"; // error loading/expanding/saving

    // preferences
    private static final String PREF_STATUS = "STATUS";

    // members
    private static Playlist loadedPlaylist = null;
    /**
     * In-memory copy of the status that broadcastError reads; setStatus also writes it to
     * preferences for getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, so volatile makes each thread see the other's writes.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1609671845_6c07e617ce_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audioplayer_1609671845_6c07e617ce_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609671845_6c07e617ce_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 skips the stale check, so this intent loads the file whatever its
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, not found or on IO error. On cancel the status
     * is left as the caller set it; a loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before parsing, so parse time does not count toward the age.
            long now = System.currentTimeMillis();

            // parse the passed filename
            loader.load(this, filename);

            // A cancel returns null and leaves the status unchanged, so onHandleIntent can mark it
            // CANCELLED_LOADING; an abort sets ERROR_LOADING.
            if (loader.isCancelled() || loader.isAborted()) {
                if (loader.isAborted())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            if (maxAgeMillis > 0) {
                // max age is set

                // compute the age of the playlist in milliseconds
                long playlistAge = now - loader.savedTimeMillis;
                // Example: saved at 1000, now 5000, maximum 3000 gives an age of 4000 > 3000, so
                // STALE. A saved time later than now gives a negative age and is also STALE.
                if (playlistAge < 0 || playlistAge > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            // get the "playlist" from the playlist loader
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist before onHandleIntent sends the loaded broadcast.
            AudioService.playlistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // no playlist file found
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // Any IOException other than FileNotFoundException sets ERROR_LOADING and returns
            // null.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the stored status, so it works without a running service; it returns UNKNOWN when the
     * key is missing. Enum.valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This name must match the one saveStatusPref uses.
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Lets other code supply the playlist that expand and save work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, sets ERROR_SAVING and sends an error
        // broadcast whose filename may be missing.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // nothing to save - report the error and return
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field lets a cancel in onStartCommand reach this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status goes into both the field and preferences, so broadcastError and getStatus
        // agree.
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(name, status.name());
        // commit writes synchronously on the worker thread, so a getStatus right after setStatus
        // sees the new value.
        editor.commit();
    }

    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field at the time of the call, which is why callers run setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the stored status, and nothing clears it when the service stops, so they
     * report the last value written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because onHandleIntent runs intents one at a time; a queued
            // cancel would only be seen after the current work ends.
            if (ACTION_CANCEL.equals(action)) {
                // mark manager as "cancelled"
                cancelled = true;
                // cancel loading or saving
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // cancel expanding
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which cancels any loader or expander still
                // working.
                stopSelf();
            }
        }

        // The cancel intent is queued too, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; only a pending or running load is.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        Resources resources;
        String playlistId;
        Playlist playlist;

        // get action passed through intent
        String actionName = intent.getAction();
        if (ACTION_LOAD.equals(actionName)) {
            // load playlist from the file named in the intent extra
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Missing extra means one day; createLoadIntent always passes 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

            if ((filename == null) || "".equals(filename)) {
                // no file - broadcast error
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillis);

            // Finds a cancel from either the manager flag or the loader's own state, and sets
            // CANCELLED_LOADING instead of the status loadPlaylist left.
            if (cancelled || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // broadcast loaded
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers that call getLoadedPlaylist see the
                    // new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // nothing was loaded, send not loaded broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(actionName)) {
            // expand the loaded playlist
            setStatus(PlaylistStatus.EXPANDING);

            // Expand works only on the playlist already in loadedPlaylist.
            playlist = loadedPlaylist;
            if (playlist != null)
                playlistId = playlist.id;
            else {
                // nothing loaded; bail out
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, so with the flag set savePlaylist
            // still runs and reports ERROR_SAVING.
            boolean saveIt = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that came before expansion starts stops here without building anything.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if ((playlist != null) && ((resources = getResources()) != null)) {
                // Stored in the field before expand runs, so onStartCommand or onDestroy can
                // cancel it mid-run.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.version);
                if (expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // Title, author, description and image path come from the loaded playlist; the
                    // track data comes from the four resource arrays.
                    expander.title = playlist.title;
                    expander.author = playlist.author;
                    expander.description = playlist.description;
                    expander.imagePath = playlist.imagePath;
                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                } else
                    playlist = null;
            } else
                playlist = null;

            // Checked after expand, so a cancel during expansion wins over any result it built.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one for later saves and for
                        // getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving comes after the expanded broadcast, so receivers get EXPANDED before
                    // SAVED or the save error.
                    if (saveIt)
                        savePlaylist(playlist, filename);
                } else {
                    // something went wrong
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(actionName)) {
            // save playlist to the file named in the intent extra
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            playlist = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(actionName)) {
            // cancelling is handled in onStartCommand
        }
    }
}
