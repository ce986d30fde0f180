/*
 * Checks AudioCacheMap on its own: which entry leaves when the map grows past its capacity and
 * whether its file goes with it, how mergeFrom settles URLs present in both maps, and that write
 * followed by read restores every field of an entry. Entries come into being through setState,
 * setPinned, setPath and setPriorityState on a URL the map has not seen.
 */
package com.syvevel.acv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of AudioCacheMap that the cache jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void pastCapacityLeastRecentlyUsedUnpinnedEntryGoesWithItsFile() throws IOException {
        final List<String> reported = new ArrayList<>();
        // The listener records the URI and the deleted flag of each eviction it is told about, so
        // an eviction without a report leaves the list empty.
        AudioCacheMap map = new AudioCacheMap(3, (uri, path, deleted) -> reported.add(uri + " " + deleted));
        // getFilePath gives where the entry's file lives; creating a real file there lets the test
        // see eviction delete it.
        File file = new File(map.getFilePath("http://h/a.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setState("http://h/a.mp3", CacheItem.CacheStatus.READY);
        map.setPinned("http://h/pinned.mp3", true);
        map.setState("http://h/b.mp3", CacheItem.CacheStatus.READY);
        // Touching a again makes b the least recently used unpinned entry, with the map at its
        // capacity of 3: a, pinned and b.
        map.setState("http://h/a.mp3", CacheItem.CacheStatus.QUEUED);

        // A fourth entry pushes b out; b has no file on disk and no report arrives.
        map.setState("http://h/c.mp3", CacheItem.CacheStatus.READY);
        assertFalse(map.isInCache("http://h/b.mp3"));
        assertTrue(reported.isEmpty());

        // Next in line is a, as the pinned entry is passed over: its file is deleted and the
        // listener gets deleted = true.
        map.setState("http://h/d.mp3", CacheItem.CacheStatus.READY);
        assertFalse(map.isInCache("http://h/a.mp3"));
        assertFalse(file.exists());
        assertEquals(List.of("http://h/a.mp3 true"), reported);
        assertTrue(map.containsFile("http://h/pinned.mp3"));
    }

    @Test
    public void mergeFromKeepsThePinnedEntry() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPinned("http://h/mine.mp3", true);
        map.setState("http://h/theirs.mp3", CacheItem.CacheStatus.ERROR);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setState("http://h/mine.mp3", CacheItem.CacheStatus.ERROR);
        other.setPinned("http://h/theirs.mp3", true);
        other.setState("http://h/new.mp3", CacheItem.CacheStatus.QUEUED);

        // Where a URL is in both maps the pinned side wins: mine keeps its local pin and READY
        // state over the other's ERROR, theirs takes the other's pin over the local ERROR, and
        // new.mp3 arrives with its QUEUED state.
        map.mergeFrom(other);
        assertTrue(map.containsFile("http://h/mine.mp3"));
        assertEquals(CacheItem.CacheStatus.READY, map.getState("http://h/mine.mp3"));
        assertTrue(map.containsFile("http://h/theirs.mp3"));
        assertEquals(CacheItem.CacheStatus.QUEUED, map.getState("http://h/new.mp3"));
    }

    @Test
    public void mapComesBackWholeFromWriteAndRead() throws IOException {
        // Capacity 2 holds both entries, so nothing is evicted before writing.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setPath("http://h/a.mp3", "/music/a.mp3");
        map.setPriorityState("http://h/a.mp3", 4, CacheItem.CacheStatus.DOWNLOADED);
        map.setPinned("http://h/a.mp3", true);
        map.setState("http://h/b.mp3", CacheItem.CacheStatus.CANCELLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(2, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        CacheItem a = read.getItem("http://h/a.mp3");
        assertEquals("/music/a.mp3", a.path);
        assertEquals(4, a.priority);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, a.status);
        assertTrue(a.pinned);
        assertEquals(CacheItem.CacheStatus.CANCELLED, read.getState("http://h/b.mp3"));
    }
}
