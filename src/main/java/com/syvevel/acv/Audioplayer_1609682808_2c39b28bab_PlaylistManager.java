/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome to the same process through local broadcasts. Every status change goes through
 * setStatus, which updates a volatile field and persists the enum name in SharedPreferences, so
 * the static helpers (readStatus, isExpanding and the like) can answer without a service instance.
 * The static currentPlaylist is shared with other code: a successful load or expansion replaces
 * it, and SAVE and EXPAND read it. A CANCEL intent is caught in onStartCommand on the main thread,
 * while the worker may still be busy. There it sets the cancelled flag, cancels the live loader or
 * expander and stops the service, and onHandleIntent checks those flags once its work returns.
 */
package com.syvevel.acv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609682808_2c39b28bab_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file, opened in private mode, that holds only the last status, under
     * STATUS_PREFERENCE_KEY.
     */
    private static final String PREFERENCES_NAME        = "com.syvevel.acv.Audioplayer_1609682808_2c39b28bab.PlaylistManager";

    private static final String STATUS_PREFERENCE_KEY   = "STATUS";

    /**
     * actionPrefix() returns a literal, so it can be called during static initialisation.
     * onHandleIntent silently ignores an intent whose action matches none of these.
     */
    private static final String ACTION_LOAD             = actionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND           = actionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE             = actionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL           = actionPrefix() + "action.CANCEL";

    /**
     * Payloads: LOADED carries filename and playlist id, NOT_LOADED carries status and filename,
     * EXPANDED carries the playlist id, SAVED carries the filename, and ERROR carries the status
     * plus whichever of filename and playlist id is known.
     */
    private static final String BROADCAST_LOADED        = actionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED    = actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED      = actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED         = actionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR         = actionPrefix() + "broadcast.ERROR";

    /**
     * EXTRA_FILENAME is read from incoming command intents and also written into outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME          = "com.syvevel.acv.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID      = "com.syvevel.acv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID     = "com.syvevel.acv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.syvevel.acv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.syvevel.acv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID           = "com.syvevel.acv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                = "com.syvevel.acv.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.syvevel.acv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.syvevel.acv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread, so
     * its updates must be visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives a single service instance and is reachable from the static accessors.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; sendErrorBroadcast and the NOT_LOADED broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand. Once true it stays true for this instance, so a LOAD
     * or EXPAND handled afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1609682808_2c39b28bab_PlaylistManager() {
        // The name is used for the worker thread that IntentService creates.
        super(Audioplayer_1609682808_2c39b28bab_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609682808_2c39b28bab_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // loadPlaylist only checks age when maxAgeMillisecs > 0, so 0 turns the check off. An
        // intent without this extra gets the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // no age limit
        return intent;
    }

    /**
     * Returns a playlist only if the load ran to completion and passed the age check; otherwise it
     * returns null and leaves the reason in status: NOT_FOUND, ERROR_LOADING, STALE, or still
     * LOADING after a plain cancel. The new loader is stored in the field so that onStartCommand
     * can cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // Taken before the load starts, so the time the load takes does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isAborted()) {
                    // load has been stopped; one that failed is an error
                    if (loader.isAborted())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with a one-day limit of 86,400,000 ms, a playlist saved 90,000,000
                    // ms before now is STALE. A savedTimeMillis later than now gives a negative
                    // age, which is also treated as STALE.
                    long playlistAge = now - loader.savedTimeMillis;
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets any component read the last persisted status; returns UNKNOWN if no status has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_PREFERENCE_KEY)) {
                // The stored string is an enum name written by persistStatus, so valueOf turns it
                // back into the constant.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every action and broadcast string starts with this prefix.
     */
    public static String actionPrefix() {
        return "com.syvevel.acv.Audioplayer_1609682808_2c39b28bab.PlaylistManager.";
    }

    /**
     * Sets the playlist that a later SAVE or EXPAND intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * plus an error broadcast. On success the method returns early, so the two trailing lines run
     * only on failure. While the save runs, status is SAVING, which tells onDestroy to leave this
     * loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null /* playlistId */);
    }

    /**
     * The field is updated before the persisted value, so the worker's own view never lags behind
     * what other components read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_PREFERENCE_KEY, status);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent returnIntent = new Intent();
        returnIntent.setAction(BROADCAST_SAVED);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(returnIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before it returns, unlike apply, so the new status is stored by
                // the time setStatus returns.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent returnIntent = new Intent();
        returnIntent.setAction(BROADCAST_ERROR);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever was set just before this call, so callers set the error
        // status first.
        returnIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            returnIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(returnIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component that has a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path needs this manager. The framework calls onCreate before any command
        // is delivered, so it is set before first use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // An expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole attempt.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null /* playlistId */);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked first and outranks any result. The cancelled flag,
                    // the loader, or an expander left over from an earlier expansion can each
                    // trigger it.
                    if (    cancelled
                            || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null /* playlistId */);
                    } else
                    if (playlist != null) {

                        if (playlist != null) {
                            final Intent returnIntent = new Intent();
                            returnIntent.setAction(BROADCAST_LOADED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds and is not
                            // cancelled.
                            currentPlaylist = playlist;
                            returnIntent.putExtra(EXTRA_FILENAME, filename);
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(returnIntent);
                        }

                    } else {
                        final Intent returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_NOT_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers can use the status to tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        returnIntent.putExtra(EXTRA_STATUS, status.name());
                        returnIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(returnIntent);
                    }
                }
            } else
            if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds on currentPlaylist. If there is none, it ends in ERROR_EXPANDING
                // with neither filename nor playlist id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandFromPlaylist = currentPlaylist;
                if (expandFromPlaylist != null) {
                    String basePlaylistId = expandFromPlaylist.id;
                    // These four string-array resource ids supply the arrays that are passed to
                    // expand.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameForSavingAfter = intent.getStringExtra(EXTRA_FILENAME);
                    // doSave needs the flag set and a filename other than the empty string. A
                    // missing filename passes this test and is then rejected by savePlaylist,
                    // which reports ERROR_SAVING.
                    boolean doSave = ! "".equals(filenameForSavingAfter) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    // A cancel that arrived before expansion starts ends the intent here, without
                    // building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null /* filename */, expandFromPlaylist.id);
                        return;
                    } else {
                        Resources resources = (expandFromPlaylist != null ? getResources() : null);
                        if (resources != null) {
                            // The expander starts from the base playlist's id and version and
                            // copies its title, author, description and image path.
                            expander = new Playlist.PlaylistExpander(expandFromPlaylist.id, expandFromPlaylist.version);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = expandFromPlaylist.title;
                                expander.author = expandFromPlaylist.author;
                                expander.description = expandFromPlaylist.description;
                                expander.imagePath = expandFromPlaylist.imagePath;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // A cancel during expansion is checked before the result. basePlaylistId was
                    // captured before expanding, so the error can name the playlist it started
                    // from.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null /* filename */, basePlaylistId);
                    } else
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; currentPlaylist is replaced just before the
                        // EXPANDED broadcast.
                        AudioService.playlistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent returnIntent = new Intent();
                            returnIntent.setAction(BROADCAST_EXPANDED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(returnIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so status goes from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filenameForSavingAfter);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null /* filename */, basePlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null /* filename */, null /* playlistId */);
                }
            } else
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports failure itself when currentPlaylist
                // or the filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else
            if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancel = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancel = true;
            }
        }
        if (cancel) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service even with intents still queued, and
            // onDestroy then runs its own cancellation checks.
            stopSelf();
        }
        // The superclass still queues the intent, CANCEL included; onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
