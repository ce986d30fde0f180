package com.syvevel.acv;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * URL -> CacheItem, thread-safe, kept in least recently used order. Past capacity the least
 * recently used unpinned entries go; the file of one that has it is deleted and reported through
 * deleteCallback.
 */
public class AudioCacheMap {
    public interface EntryDeleteListener {
        void onEntryDeleted(String uri, String path, boolean deleted);
    }

    /**
     * Shared empty map; nothing is set on it.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    volatile CacheController.StatusListener statusListener;
    volatile EntryDeleteListener deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EntryDeleteListener deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isInCache(String url) {
        return items.containsKey(url);
    }

    /**
     * True when the entry's downloaded file is kept, that is the entry is pinned.
     */
    public synchronized boolean containsFile(String url) {
        CacheItem item = items.get(url);
        return item != null && item.pinned;
    }

    public String getFilePath(String url) {
        return new File(getDirectory(), getCacheKey(url)).getAbsolutePath();
    }

    /**
     * Where the download of url is written before it is moved to getFilePath.
     */
    public String getTempPath(String url) {
        return getFilePath(url) + ".tmp";
    }

    /**
     * The app's folder in the shared music folder of external storage.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "acv").getAbsolutePath();
    }

    /**
     * A stable file name for url: the hex SHA-1 of the URL plus the extension of its last path
     * segment, e.g. "https://host/a/song.mp3?x=1" gives "<40 hex digits>.mp3".
     */
    public String getCacheKey(String url) {
        StringBuilder key = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8")))
                key.append(String.format("%02x", b));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        String name = url.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
            key.append(name.substring(dot));
        return key.toString();
    }

    public void setPath(String url, String path) {
        synchronized (this) {
            entry(url).path = path;
        }
        evict();
    }

    public void setState(String url, CacheItem.CacheStatus state) {
        synchronized (this) {
            entry(url).status = state;
        }
        evict();
        notifyStatus(url, state);
    }

    /**
     * READY for a URL that is not in the map.
     */
    public CacheItem.CacheStatus getState(String url) {
        return getItem(url).status;
    }

    public void setPinned(String url, boolean pinned) {
        synchronized (this) {
            entry(url).pinned = pinned;
        }
        evict();
    }

    public void setPriority(String url, int priority) {
        synchronized (this) {
            entry(url).priority = priority;
        }
        evict();
    }

    public void setPriorityState(String url, int priority, CacheItem.CacheStatus state) {
        synchronized (this) {
            CacheItem item = entry(url);
            item.priority = priority;
            item.status = state;
        }
        evict();
        notifyStatus(url, state);
    }

    /**
     * A copy of the entry, or an empty item for a URL that is not in the map.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null)
                ? new CacheItem(item.path, item.status, item.priority, item.pinned)
                : CacheItem.empty();
    }

    /**
     * Adds the other map's entries; where both hold a URL, the other's entry wins only when it is
     * pinned and this one is not.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(entry.getKey(), new CacheItem(item.path, item.status, item.priority, item.pinned));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.pinned && entry.getValue().pinned))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
        evict();
    }

    /**
     * Writes the entries, least recently used first.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path != null ? item.path : "");
            out.writeUTF(item.status.name());
            out.writeInt(item.priority);
            out.writeBoolean(item.pinned);
        }
        out.flush();
    }

    /**
     * Adds the entries written by write.
     */
    public void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        synchronized (this) {
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                String path = in.readUTF();
                CacheItem.CacheStatus status;
                try {
                    status = CacheItem.CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                items.put(url, new CacheItem(path, status, in.readInt(), in.readBoolean()));
            }
        }
        evict();
    }

    /**
     * The entry for url, made when missing. Called holding the lock.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Past capacity drops the least recently used unpinned entries, then deletes the file of each
     * that has one and reports it.
     */
    private void evict() {
        List<String[]> evicted = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (items.size() > capacity && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                if (!entry.getValue().pinned) {
                    iterator.remove();
                    evicted.add(new String[] { entry.getKey(), getFilePath(entry.getKey()) });
                }
            }
        }
        for (String[] entry : evicted) {
            File file = new File(entry[1]);
            if (file.exists()) {
                boolean deleted = file.delete();
                EntryDeleteListener callback = deleteCallback;
                if (callback != null)
                    callback.onEntryDeleted(entry[0], entry[1], deleted);
            }
        }
    }

    private void notifyStatus(String url, CacheItem.CacheStatus state) {
        CacheController.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(url, state);
    }
}
