/*
 * Drives the track list. onStart binds AudioCacheService and asks the playlist manager to load the
 * saved playlist; the manager's broadcast either fills the list or starts expansion of the bundled
 * tracks from resource arrays. A tap hands the item to TrackLoader, whose callback passes the
 * result to onTrackResult, which starts AudioService with the file. A long press shows dialog 3,
 * reads the cached file's tags on a worker thread and posts back to the main thread, where
 * callbacks fill the dialog fields, compose the text and rebuild dialog 2 through onCreateDialog.
 */
package com.syvevel.acv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: shows the playlist's tracks, plays a tapped track and shows a
 * long-pressed track's info.
 */
public class Audioplayer_1609682808_2c39b28bab extends Activity {

    private static final String PLAYLIST_FILENAME = "playlist";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache";
    private static final String EXTRA_PREFIX = "com.syvevel.acv.PlaylistManager.extra.";

    /**
     * Set by load status callbacks, and shown by onTrackResult when a result has no path.
     */
    String trackErrorMessage;
    /**
     * Written by the info callbacks, then joined by updateTrackInfo into trackInfoText, which
     * dialog 2 shows under dialogTitle.
     */
    String dialogTitle = "";
    String dialogArtist = "";
    String dialogAlbum = "";
    String dialogYear = "";
    String dialogComment = "";
    String dialogDetails = "";
    boolean showingTrackInfo;
    private String trackInfoText = "";

    /**
     * Posts work from the tag-reading thread back to the main thread, where dialogs and toasts
     * must be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<TrackHolder> adapter;
    private TrackLoader trackLoader;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.selectCache(AUDIO_CACHE_FILENAME);
            // trackLoader gets the service only once it is connected and loses it on disconnect;
            // showTrackInfo also checks cacheService for null and treats a track as having no file
            // until then.
            trackLoader.service = cacheService;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            trackLoader.service = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED starts expansion; LOADED and EXPANDED both redraw the list from the
            // manager's current playlist.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandBundledTracks();
            }
            else {
                showTracks(Audioplayer_1609682808_2c39b28bab_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        trackLoader = new TrackLoader(this);

        adapter = new RecyclerView.Adapter<TrackHolder>() {
            @Override
            public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
            }

            @Override
            public void onBindViewHolder(TrackHolder holder, int position) {
                // The holder keeps the bound item, so its click listeners act on whatever track it
                // shows now, even after recycling.
                holder.item = tracks.get(position);
                holder.title.setText(holder.item.title);
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        RecyclerView trackList = findViewById(R.id.track_list);
        // Two columns on a tablet, one otherwise.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, DisplayUtils.isTablet(this) ? 2 : 1));
        trackList.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        String prefix = Audioplayer_1609682808_2c39b28bab_PlaylistManager.actionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so the reply cannot arrive before
        // anyone listens.
        broadcastManager.registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1609682808_2c39b28bab_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onStop() {
        // Undoes both registrations from onStart, so each start and stop pair binds and registers
        // exactly once.
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onStop();
    }

    /**
     * No saved playlist: the bundled tracks are added to an empty playlist, which is then saved.
     */
    private void expandBundledTracks() {
        Audioplayer_1609682808_2c39b28bab_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(PLAYLIST_FILENAME, 1).build());

        Intent intent = new Intent(Audioplayer_1609682808_2c39b28bab_PlaylistManager.actionPrefix() + "action.EXPAND", null,
                this, Audioplayer_1609682808_2c39b28bab_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // A null playlist leaves the list empty.
        tracks.clear();
        if (playlist != null)
            tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    /**
     * Plays the loaded file, or shows the message kept from the failed load.
     */
    void onTrackResult(AudioItem item, TrackResult result) {
        // A result with a path starts AudioService with it as a file Uri, which replaces any track
        // already playing; otherwise the message kept by the status callback is shown.
        if (result.path != null) {
            startService(new Intent(this, AudioService.class).setData(Uri.fromFile(new File(result.path))));
        }
        else {
            Toast.makeText(this, trackErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows dialog 3 while the track's tags are read off the UI thread; the callbacks replace it
     * with dialog 2 or a toast.
     */
    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // A local path is used only when the cache service is bound and reports the file as kept;
        // the file must also exist on disk.
        final String path = (cacheService != null && cacheService.hasFile(item.file)) ? cacheService.getFilePath(item.file) : null;
        if (path == null || !new File(path).exists()) {
            // Without a readable file no tags are read; the posted runnable gets only the item.
            handler.post(new TrackDialogRunnable(this, item));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TrackInfo info;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    // info is null only when all three tags are missing; for example, an artist
                    // alone still gives a TrackInfo, with null album and year.
                    info = (artist == null && album == null && year == null) ? null : new TrackInfo(artist, album, year);
                }
                catch (RuntimeException e) {
                    // setDataSource and extractMetadata report failures as runtime exceptions,
                    // which end the attempt here; release still runs in finally.
                    handler.post(new UnableToGetInfoRunnable(Audioplayer_1609682808_2c39b28bab.this));
                    return;
                }
                finally {
                    try {
                        // Errors from release are ignored, so they cannot hide the outcome already
                        // reached.
                        retriever.release();
                    }
                    catch (Exception e) {
                    }
                }
                // The result is handed back on the main thread, where dialogs may be shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new TrackInfoCallback(Audioplayer_1609682808_2c39b28bab.this, item).onTrackInfo(info);
                    }
                });
            }
        }).start();
    }

    /**
     * Blanks the dialog fields.
     */
    void resetTrackInfo() {
        dialogTitle = "";
        dialogArtist = "";
        dialogAlbum = "";
        dialogYear = "";
        dialogComment = "";
        dialogDetails = "";
        trackInfoText = "";
    }

    /**
     * Composes dialog 2's text from the non-blank fields, one a line.
     */
    void updateTrackInfo() {
        StringBuilder text = new StringBuilder();
        // Fields are joined in this order, skipping null or empty ones; for example, artist "A",
        // album "", year "1999", a blank comment and details "D" give "A\n1999\nD".
        for (String field : new String[] { dialogArtist, dialogAlbum, dialogYear, dialogComment, dialogDetails }) {
            if (field != null && field.length() > 0) {
                if (text.length() > 0)
                    text.append('\n');
                text.append(field);
            }
        }
        trackInfoText = text.toString();
    }

    /**
     * Drops the old dialog 2, so the next showDialog(2) builds it from the current fields.
     */
    void prepareTrackInfoDialog() {
        // showDialog reuses a dialog already created for an id, so without this step dialog 2
        // would keep the title and text of an earlier track.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Title and text are read only here, at creation; a dialog kept from an earlier
        // showDialog(2) does not see later changes.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Indeterminate spinner shown while the tags are read; the callbacks remove it.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback carries the item, so onTrackResult knows which track the result
                    // is for.
                    trackLoader.load(item, new TrackLoadCallback(Audioplayer_1609682808_2c39b28bab.this, item));
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so no click and load follows it.
                    return true;
                }
            });
        }
    }
}
