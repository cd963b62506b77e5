/*
 * Keeps per-URI cache state (status, file path, downloaded flag, progress) and is what the loader,
 * saver and updater turn to and from JSON. Every setter reaches its item through item(), which
 * adds a missing key at the newest end and trims back to capacity, deleting evicted files through
 * deleteListener. Readers of a missing key get CacheItem.empty() and never add it. Status changes
 * notify statusListener after the lock is released.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by source URI, oldest first. Past its capacity the oldest item is dropped and
 * its file deleted. Its methods are synchronized, because the cache files are written and read on
 * worker threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean deleted);
    }

    /**
     * With capacity 0 it keeps no entry: trim removes each key as soon as item() adds it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * Insertion order is the eviction order; a put on an existing key keeps its old position,
     * which is why merge removes before it puts.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    public DeleteListener deleteListener;
    public StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache folder on external storage. It needs no Context, as the map is built before the
     * service has one.
     */
    public String getDirectory() {
        // Example: with this package, the result is the external storage root followed by
        // Android/data/com.quaritec.djanjingbanget.tiktokviral/cache/audio.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /**
     * A file name of its own for every URI: the hash of the whole URI, then its last segment.
     */
    public String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Example: a key ending in /music/song.mp3 gives <dir>/<hex>_song.mp3, and a hashCode of
        // -1 prints as ffffffff, so the name never has a minus sign; a URI with no path segment
        // leaves only the hash and an underscore.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + (name != null ? name : "")).getAbsolutePath();
    }

    public synchronized String getFilePath(String key) {
        // A missing key returns the empty item's path and does not add the key.
        return getItem(key).filePath;
    }

    public String getTempPath(String key) {
        // The lock is taken inside getFilePath; the suffix only names a sibling file next to the
        // final one.
        return getFilePath(key) + ".tmp";
    }

    public synchronized void setFilePath(String key, String path) {
        // For a new key, item() may evict the oldest entry and delete its file.
        item(key).filePath = path;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.status == status) {
                // Setting the status the item already has returns early and fires no listener.
                return;
            }
            item.status = status;
        }
        // Called outside the lock, so other threads are not held off while the listener runs.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Sets the status given by its ordinal, but only while the item's status is still test.
     */
    public void setStatusAt(String key, int status, CacheItem.Status test) {
        // The int is an ordinal into Status.values(): 0 picks the first declared constant. When
        // the current status differs from test, nothing changes and no listener fires.
        if (getStatus(key) == test) {
            setStatus(key, CacheItem.Status.values()[status]);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * Puts the other map's items in; where both hold a URI, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copy;
        // The other map is copied under its own lock and released before this map's lock is taken,
        // so the two locks are never held together; the CacheItem objects themselves are shared,
        // not copied.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Removing first moves a key this map already holds to the newest end.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
        // Trim runs once, after every entry is in. Example: capacity 3, this map holds a, b, c and
        // the other holds b, d; the order becomes a, c, b, d and trim drops a.
        trim();
    }

    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        // Only a new key grows the map, so merge and this branch are the only places that trim.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private synchronized void trim() {
        // Walks from the oldest entry and removes through the iterator, stopping once the size is
        // back at capacity.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            String path = entry.getValue().filePath;
            File file = new File(path);
            // file.delete() runs only when a delete listener is set, so without one the evicted
            // entry is dropped but its file stays on disk; empty paths and files already gone are
            // skipped.
            if (path.length() > 0 && file.exists() && deleteListener != null) {
                deleteListener.onDeleted(entry.getKey(), path, file.delete());
            }
        }
    }

    /**
     * Each key maps to an object, for example {"…/x.mp3":
     * {"status":"DOWNLOADED","path":"…","downloaded":true,"progress":100}}; the status is stored
     * by enum name, so renaming a constant stops older files from loading.
     */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("path", item.filePath)
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text, int capacity) throws JSONException {
        // The map has no delete listener, so entries evicted while loading lose only their entry,
        // never their file.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            // item() adds each key, so a file holding more entries than capacity keeps only the
            // last ones read.
            CacheItem item = map.item(key);
            // Every field is required: getString, getBoolean and getInt throw JSONException when a
            // field is absent or of the wrong type, and the whole load fails.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.filePath = entry.getString("path");
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
