/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling one intent at a
 * time, and reports each outcome to the app through local broadcasts. The static currentPlaylist
 * carries state between intents. LOAD sets it on success, EXPAND reads it and replaces it with the
 * expanded result, and SAVE writes it to a file, so EXPAND and SAVE need a prior successful load
 * or a setCurrentPlaylist call. Every status change goes through setStatus, which also stores it
 * in private shared preferences so the static query helpers can read it without the service.
 * CANCEL is handled in onStartCommand, because a queued intent would only run after the current
 * one finishes.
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

public class Audioplayer_1609683563_8e64cac755_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.syvevel.acv.Audioplayer_1609683563_8e64cac755";

	private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.syvevel.acv.PlaylistManager.extra.";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String PREF_STATUS = "STATUS";

	private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";

	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist returns to other
	 * components after the service has stopped.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMillis > 0, so a saved playlist of any age is accepted. Without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609683563_8e64cac755_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns UNKNOWN until a status has been stored. The stored string is an enum name written by
	 * saveStatusToPrefs, which valueOf parses back; a name that is not in PlaylistStatus makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);

		expanding = status == PlaylistStatus.EXPANDING;
		return expanding;
	}

	/**
	 * Like the other status queries, this reads the persisted copy, so it reflects the last status
	 * written by any instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(context);

		loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(context);

		savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return savingOrExpanding;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Volatile because it is set by onStartCommand on the main thread and read by onHandleIntent
	 * on the worker thread. It is never reset, so LOAD and EXPAND intents that this instance
	 * handles later also report cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcaster;

	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * In-memory copy used for broadcast extras; the preference copy serves readers outside the
	 * service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Must create a default constructor
	public Audioplayer_1609683563_8e64cac755_PlaylistManager() {
		// Used to name the worker thread, important only for debugging
		super("Audioplayer_1609683563_8e64cac755_PlaylistManager");
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	private void broadcastError(String filename, String playlistId) {
		// Constructs an Intent object with the error status
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name gives receivers the reason, for example NOT_FOUND rather than
		// ERROR_LOADING.
		localIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// Broadcasts the Intent to receivers in this app
		localBroadcaster.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Constructs an Intent object with the saved filename
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcasts the Intent to receivers in this app
		localBroadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Returns null on any failure. The status is set to STALE, NOT_FOUND or ERROR_LOADING, except
	 * when the loader was cancelled, which leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try {
			// Taken before loading so that the time spent loading does not count toward the
			// playlist's age.
			long timeBeforeLoad = System.currentTimeMillis();

			loader.load(this, filename);

			// An aborted load is reported as ERROR_LOADING. A cancelled load leaves the status
			// alone so that onHandleIntent can set CANCELLED_LOADING.
			if (loader.isAborted())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isAborted())
				return null;

			long age = timeBeforeLoad - loader.savedTimeMillis;

			// With a one-day limit (86,400,000 ms), a file saved 90,000,000 ms before the load is
			// STALE. A negative age means the saved time lies in the future, and that is also
			// treated as stale.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.createPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before returning; the caller sets currentPlaylist.
			AudioService.playlistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);

			return null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);

			return null;
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the playlist being written, so it is left alone. Otherwise a
		// pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// passes 0.
			final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000); // 1 day default

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

				return;
			}

			Playlist playlist = loadPlaylist(filename, MAX_AGE_MILLISECS);

			// Checked before the null test because a cancelled load also returns null. This order
			// makes cancellation broadcast ERROR with CANCELLED_LOADING instead of
			// PLAYLIST_NOT_LOADED.
			if (cancelled
				|| loader != null && loader.isCancelled()
				|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

				return;
			}

			if (playlist == null) {
				// Constructs an Intent object with the playlist load filename
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, tells
				// receivers why nothing was loaded.
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);

				// Broadcasts the Intent to receivers in this app
				localBroadcaster.sendBroadcast(localIntent);

				return;
			}

			if (playlist != null) {
				// Constructs an Intent object with the playlist load filename
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before broadcasting so that receivers calling getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = playlist;
				localIntent.putExtra(EXTRA_FILENAME, filename);
				localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				// Broadcasts the Intent to receivers in this app
				localBroadcaster.sendBroadcast(localIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;
			Resources res = null;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}

			// Kept separately because playlist is reassigned below, possibly to null, while the
			// error broadcasts still need the id.
			String playlistId = playlist.id;

			// Each id must name a string-array resource. The default 0 names none, and
			// getStringArray then throws Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			boolean saveAfterExpanding = false;

			// A null filename passes this check; savePlaylist later rejects it with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);

				return;
			}

			if (playlist != null) {
				res = getResources();
			}

			if (res != null) {
				// The expander takes the id and version, and the metadata copied below, so the
				// built playlist keeps them alongside the expanded tracks.
				this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.version);

				if (expander != null) {
					String[] fileNames = res.getStringArray(filesResId);
					String[] fileTitles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);

					expander.title = playlist.title;
					expander.author = playlist.author;
					expander.description = playlist.description;
					expander.imagePath = playlist.imagePath;

					playlist = expander.expand(fileNames, fileTitles, descriptions, trackTypes)
						.build();
				} else {
					playlist = null;
				}
			} else {
				playlist = null;
			}

			// A cancel that arrives during expand discards the result instead of publishing it.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.playlistExpanded(playlist);

				if (playlist != null) {
					// Constructs an Intent object with the expanded playlist id
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one before receivers are told.
					currentPlaylist = playlist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					// Broadcasts the Intent to receivers in this app
					localBroadcaster.sendBroadcast(localIntent);
				}

				// Runs on the same worker thread after the EXPANDED broadcast; status then moves
				// to SAVING and on to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again after validating, or ERROR_SAVING if there is no
			// current playlist or no filename.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelled is already set in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// Asks the service to stop, which leads to onDestroy cancelling whatever is still
				// pending or running.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Reuses the loader field to wrap the playlist for writing; onDestroy checks status SAVING
		// so it does not mark this loader cancelled.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);

			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		// Reached only when save threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field and the preference copy in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(PREF_STATUS, status);
	}
}
