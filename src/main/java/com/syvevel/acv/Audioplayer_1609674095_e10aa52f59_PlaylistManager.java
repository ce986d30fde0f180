/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * with local broadcasts and recording a status in shared preferences. onStartCommand runs on the
 * main thread, so a cancel intent takes effect at once: it sets the volatile flag and cancels
 * whatever loader or expander is current. onHandleIntent then handles queued load, expand and save
 * intents one after another. The static lastPlaylist links the steps: a successful load or expand
 * stores its result there, and expand and save read from it, so a load (or setLastPlaylist) must
 * come first. setStatus writes each status to the field and to preferences, so the static
 * readStatus helpers can report progress to other components.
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

public class Audioplayer_1609674095_e10aa52f59_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts use this prefix, while extras use the shorter EXTRA_PREFIX, so
     * senders and receivers must take the keys from here.
     */
    private static final String PREFIX = "com.syvevel.acv.Audioplayer_1609674095_e10aa52f59.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.syvevel.acv.PlaylistManager.";

    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_KEY = "STATUS";
    /**
     * The preferences file name is PREFIX without its trailing dot.
     */
    private static final String STATUS_PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);

    /**
     * Static, so it lives across intents and across service instances in the same process.
     * sendLoadedBroadcast, sendExpandedBroadcast and setLastPlaylist write it; the expand and save
     * actions read it.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and kept for the life of this instance, so intents queued behind
     * the cancel see it too.
     */
    private volatile boolean cancelled;

    /**
     * sendErrorBroadcast and sendNotLoadedBroadcast send this value's name, so setStatus has to
     * run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * used when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1609674095_e10aa52f59_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the reader was cancelled
     * or failed. All but a cancel set their own status; a cancel leaves whatever the caller set.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;

        if (loader != null) {
            try {
                // The age is measured from the moment the read starts.
                long now = System.currentTimeMillis();
                loader.load(this, file);

                if (!loader.isCancelled() && !loader.isAborted()) {
                    long age = now - loader.savedTimeMillis;

                    // With a one-day limit of 86,400,000 ms, a file saved 25 hours ago has an age
                    // of 90,000,000 ms, so it is STALE. A negative age, meaning a saved time in
                    // the future, counts as stale too.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return p;
                    }

                    p = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears about the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.playlistLoaded(p);
                }
                else if (loader.isAborted())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * A null playlist or an empty name fails at once with ERROR_SAVING. The error broadcast
     * carries the name only if it is non-null.
     */
    private void savePlaylist(Playlist p, String file) {
        if ((p == null) || (file == null) || ("".equals(file))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(file, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The save replaces the loader field, so a cancel arriving now marks this saver. onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(p);

        if (loader != null) {
            try {
                loader.save(this, file);

                setStatus(PlaylistStatus.SAVED);

                sendSavedBroadcast(file);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(file, null);
            }
        }
    }

    private void sendSavedBroadcast(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Receivers learn from the status extra which step failed. The filename and id extras are
     * added only when they are present.
     */
    private void sendErrorBroadcast(String file, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (file != null)
        broadcast.putExtra(EXTRA_FILENAME, file);
        if (playlistId != null)
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus from another component sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                STATUS_PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_KEY))
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setLastPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    public Audioplayer_1609674095_e10aa52f59_PlaylistManager() {
        super("Audioplayer_1609674095_e10aa52f59_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only loads and expansions are cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() ||
                        loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() ||
                    expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so isLoadingOrExpanding reports true during the read.
                setStatus(PlaylistStatus.LOADING);

                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is missing. buildLoadIntent always
                // passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);   // maximum age of playlist file -- default 1 day

                Playlist p = null;

                if ((file == null) || ("".equals(file))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(file, null);
                    return;
                }

                p = loadPlaylist(file, maxAgeMillisecs);

                // A cancel seen after the read wins even if a playlist came back: no loaded
                // broadcast is sent and lastPlaylist is not updated.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(file, null);
                    return;
                }

                // sendLoadedBroadcast also stores p as lastPlaylist.
                if (p != null)
                    sendLoadedBroadcast(file, p);
                else
                    sendNotLoadedBroadcast(file);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;
                Playlist expandedPlaylist = null;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String file = null;
                boolean saveAfterExpanding = false;

                // file is still null here, so this error broadcast carries neither a filename nor
                // an id.
                if (lastPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(file, null);
                    return;
                }

                p = lastPlaylist;
                String playlistId = p.id;

                // A missing resource id extra comes back as 0.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                file = intent.getStringExtra(EXTRA_FILENAME);

                // An empty name turns saving off. A null name still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(file))
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this intent was handled stops the work before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, p.id);
                    return;
                }
                else if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes its id and version from the source playlist, and its
                        // title, author, description and image are copied below.
                        expander = new Playlist.PlaylistExpander(p.id, p.version);

                        if (expander != null) {
                            // The four arrays are handed to expand side by side.
                            String[] srcs = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.title = p.title;
                            expander.author = p.author;
                            expander.description = p.description;
                            expander.imagePath = p.imagePath;

                            expandedPlaylist = expander.expand(srcs, titles, descriptions, trackTypes).build();
                        } else
                            expandedPlaylist = null;
                    } else {
                        expandedPlaylist = null;
                    }
                }
                else
                    expandedPlaylist = null;

                // A cancel during expand discards the result before any status or broadcast
                // reports success.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                // The order matters. sendExpandedBroadcast stores the expanded playlist as
                // lastPlaylist, and an optional save then writes it, with SAVING and SAVED
                // replacing the EXPANDED status.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                        sendExpandedBroadcast(expandedPlaylist);

                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, file);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // The save writes whatever the latest load or expand left in lastPlaylist.
                Playlist p = lastPlaylist;
                String file = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(p, file);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // nothing to do - cancelled == true already
            }
        }   // if (intent)
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();

        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // Every intent, cancel included, goes to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * lastPlaylist is set before the broadcast goes out, so a receiver can call getLastPlaylist
     * straight away.
     */
    private void sendLoadedBroadcast(String file, Playlist p) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = p;
        broadcast.putExtra(EXTRA_FILENAME, file);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendNotLoadedBroadcast(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendExpandedBroadcast(Playlist p) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before broadcasting for the same reason as in sendLoadedBroadcast.
        lastPlaylist = p;

        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

        broadcastManager.sendBroadcast(broadcast);
    }
}
