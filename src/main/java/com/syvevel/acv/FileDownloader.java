/*
 * Runs as an IntentService, so onHandleIntent takes queued requests one at a time on a worker
 * thread. Meanwhile onStartCommand, on the main thread, records each cancel in cancelledUrls at
 * once, and the set's synchronized wrapper lets both threads use it. A download checks that set
 * before connecting, after each read and after the loop. Each outcome goes out through
 * LocalBroadcastManager by way of broadcast and send. For every request that reaches the try,
 * finally disconnects and deletes the .tmp file.
 */
package com.syvevel.acv;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP, one request at a time, into TO_PATH plus ".tmp" and then moves it
 * to TO_PATH. Sends DOWNLOADING, PROGRESS, DOWNLOADED (with the request's extras), CANCELLED and
 * ERROR (with ERROR_MESSAGE), each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. A CANCEL is
 * handled in onStartCommand: it stops that URL's running download and every one queued before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL       = "com.syvevel.acv.FileDownloader.action.CANCEL";

    /**
     * Broadcast actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR, as built by broadcast.
     */
    private static final String BROADCAST_PREFIX    = "com.syvevel.acv.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI                  = "com.syvevel.acv.extra.FROM_URI";
    private static final String EXTRA_TO_PATH                   = "com.syvevel.acv.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME      = "com.syvevel.acv.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER             = "com.syvevel.acv.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES   = "com.syvevel.acv.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE             = "com.syvevel.acv.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES            = "com.syvevel.acv.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES               = "com.syvevel.acv.extra.TOTAL_BYTES";

    /**
     * URLs cancelled since their CANCEL was started; the CANCEL itself, handled after the
     * downloads queued before it, clears its URL.
     */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running
     * download, which stops after the chunk it is reading.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null here, so it is checked before its action is read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null)
                cancelledUrls.add(url);
        }
        // The cancel is still queued. When onHandleIntent reaches it, it removes the URL, so later
        // requests for that URL download normally.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Reached only after every request queued ahead of the cancel. Removing the URL here
            // ends the cancel's reach, and a null URL removes nothing.
            cancelledUrls.remove(url);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (url == null || toPath == null)
            return;

        // The body goes to this side file and reaches toPath only by rename, so partial data is
        // never written at toPath.
        File temp = new File(toPath + ".tmp");
        String error = null;
        HttpURLConnection c = null;
        try {
            // A URL cancelled while this request waited is reported CANCELLED without opening a
            // connection; finally still runs and deletes the .tmp.
            if (cancelledUrls.contains(url)) {
                send(intent, "CANCELLED");
                return;
            }
            send(intent, "DOWNLOADING");
            c = (HttpURLConnection)new URL(url).openConnection();

            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                c.setRequestProperty("Accept", accept);
            int code = c.getResponseCode();
            String type = c.getContentType();
            // Only the media type before any parameters counts, lowercased: "Audio/MPEG;
            // charset=x" gives "audio/mpeg", which is then looked up in the unacceptable list.
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            // For example, a 404 gives "HTTP 404 " followed by the server's reason phrase.
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " " + c.getResponseMessage();
            }
            else if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Unacceptable content type " + mimeType;
            }
            else {
                // getContentLength is -1 when the length is unknown; done then never equals total,
                // so progress is sent only on the 250 ms timer.
                long total = c.getContentLength();
                long done = 0;
                // lastProgress starts at 0 against the uptime clock, so the first chunk normally
                // sends a PROGRESS at once.
                long lastProgress = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    // The cancel check follows each read, so a cancel ends the loop with the chunk
                    // in hand read but not written.
                    for (int n; (n = in.read(buffer)) != -1 && !cancelledUrls.contains(url); ) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = SystemClock.uptimeMillis();
                        // Limits PROGRESS to one per 250 ms, except for the chunk that completes a
                        // known length. With 8192-byte reads of a 20000-byte body, done=20000 is
                        // always reported.
                        if (done == total || now - lastProgress >= 250) {
                            lastProgress = now;
                            Intent progress = broadcast(intent, "PROGRESS");
                            progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                            progress.putExtra(EXTRA_TOTAL_BYTES, total);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                        }
                    }
                }
                // A cancel during the loop skips the rename, and error stays null, so control
                // falls to the CANCELLED branch below.
                if (!cancelledUrls.contains(url)) {
                    if (temp.renameTo(new File(toPath))) {
                        Intent downloaded = broadcast(intent, "DOWNLOADED");
                        // putExtras copies every extra of the request, so receivers get back
                        // whatever the caller attached, alongside the three set by broadcast.
                        downloaded.putExtras(intent);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
                        // Returns inside try, so finally still disconnects and deletes the .tmp,
                        // which no longer exists after a successful rename.
                        return;
                    }
                    error = "Unable to move the download to " + toPath;
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (c != null)
                c.disconnect();
            temp.delete();
        }

        // Checked again here, so a cancel that lands during an I/O failure is reported as
        // CANCELLED rather than ERROR.
        if (cancelledUrls.contains(url)) {
            send(intent, "CANCELLED");
        }
        else {
            Intent errorIntent = broadcast(intent, "ERROR");
            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        }
    }

    /**
     * A broadcast of the given kind for the request, with FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME.
     */
    private Intent broadcast(Intent request, String kind) {
        Intent intent = new Intent(BROADCAST_PREFIX + kind);
        // Every category on an intent must appear in a receiver's filter, so receivers of these
        // actions must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(Intent request, String kind) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, kind));
    }
}
