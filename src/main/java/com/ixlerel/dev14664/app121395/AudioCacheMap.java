/*
 * Keeps the cache index in an access-ordered LinkedHashMap whose overflow hook evicts the least
 * recently used entry, deletes its downloaded file and reports the eviction through both
 * listeners. Setters create missing entries through entry(), change them and pass the entry's
 * state to statusListener; reads return CacheItem.empty() or NONE instead of null. load and save
 * convert between the map and a JSON array in an app-private file and check a DownloadTask for
 * cancellation on each entry. Entry access is synchronized on the map itself, and merge holds the
 * other map's lock only while it copies that map's entries.
 */
package com.ixlerel.dev14664.app121395;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Index of the audio cache: URL key to cache entry. Holds at most {@code capacity} entries;
 * the least recently used entry is dropped first and its downloaded file deleted.
 * Persisted as JSON in an app-private file.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Receives every entry change and every eviction; may be null.
     */
    AudioCacheApi.StatusListener statusListener;
    /**
     * Receives a call only when an eviction deletes a downloaded file; may be null.
     */
    CacheDeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument turns on access order, so get and put move an entry to the end and
        // the eldest entry is the one least recently read or written; containsKey does not count
        // as an access.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every put. With capacity 2, putting a third key evicts the
                // eldest entry and leaves 2.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                // Cleanup happens here because the LinkedHashMap removes the entry itself only
                // after this method returns true.
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // Only downloaded entries own a file; other entries just report NONE.
        if (item.downloaded) {
            String path = resolve(item.filePath);
            File file = new File(path);
            // A file that is already gone counts as a successful deletion.
            boolean success = !file.exists() || file.delete();
            if (deleteListener != null)
                deleteListener.onFileDeleted(key, path, success);
        }
        if (statusListener != null)
            statusListener.onStatusChanged(key, CacheItem.CacheState.NONE);
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Callers hold the map's monitor. Adding a new key can evict the least recently used
            // entry through removeEldestEntry.
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }

    /**
     * Copies all entries of the other map into this one; the other map's entries win.
     */
    public void merge(AudioCacheMap other) {
        // The other map is locked only while its entries are copied and is released before this
        // map is locked, so two maps merging into each other never hold both locks at once.
        Map<String, CacheItem> others;
        synchronized (other) {
            // The copy holds the same CacheItem objects; their fields are copied into this map's
            // own items below.
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                // This reuses an existing entry or adds one, which can evict this map's oldest
                // entry. Every merged key is reported to statusListener.
                CacheItem item = entry(e.getKey());
                CacheItem source = e.getValue();
                item.downloaded = source.downloaded;
                item.state = source.state;
                item.filePath = source.filePath;
                item.size = source.size;
                changed(e.getKey(), item);
            }
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An entry with any status but no file on disk counts as not cached.
        return item != null && item.downloaded;
    }

    public synchronized boolean hasEntry(String key) {
        // Unlike the getters, containsKey does not change the eviction order.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets the shared CacheItem.empty() instance, not null.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // An unknown key reports NONE, the same status an evicted entry gets.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setSize(String key, int size) {
        // Like every setter, this adds a missing key to the index, which can evict another entry.
        CacheItem item = entry(key);
        item.size = size;
        changed(key, item);
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        CacheItem item = entry(key);
        item.size = size;
        item.state = status;
        changed(key, item);
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = entry(key);
        item.state = status;
        changed(key, item);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = entry(key);
        item.downloaded = downloaded;
        changed(key, item);
    }

    /**
     * Stores where the file of the entry is: a name in the cache directory or an absolute path.
     */
    public synchronized void setFileName(String key, String name) {
        CacheItem item = entry(key);
        item.filePath = name;
        changed(key, item);
    }

    /**
     * Absolute path of the entry's file. A name that is no key is taken as a stored file
     * location (the screens pass {@link CacheItem#filePath}).
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // For an unknown key the argument itself is resolved: a stored filePath such as "abc.mp3"
        // becomes getDirectory() + "/abc.mp3", and an absolute path comes back unchanged.
        return resolve(item != null ? item.filePath : key);
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        // Returns only the last path component, or an empty string for an unknown key.
        return item != null ? new File(item.filePath).getName() : "";
    }

    private String resolve(String name) {
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    /**
     * The app's own directory on external storage (no permission needed).
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev14664.app121395/files/audio_cache").getPath();
    }

    /**
     * A file name that is the same for the same URL, keeping the URL's extension.
     */
    public String generateFileName(String url) {
        String last = Uri.parse(url).getLastPathSegment();
        int dot = last != null ? last.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? last.substring(dot) : "";
        // A name-based (MD5, version 3) UUID of the URL's bytes in the default charset, so the
        // same URL always gives the same file name.
        return UUID.nameUUIDFromBytes(url.getBytes()).toString() + extension;
    }

    public void load(Context context, String file, DownloadTask task) throws IOException {
        // The whole file is read into memory before parsing. openFileInput throws
        // FileNotFoundException for a missing file, and the loader reports that case separately.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                // Entries are added into the existing map one by one: existing keys are
                // overwritten, and a cancel or a bad entry leaves the earlier ones in place. A
                // file with more entries than capacity evicts the first ones loaded and deletes
                // their files.
                for (int i = 0; i < array.length() && !task.isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.downloaded = o.getBoolean("downloaded");
                    // valueOf throws IllegalArgumentException for an unknown state name; it is
                    // wrapped in an IOException below, like the JSON errors.
                    item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                    item.filePath = o.getString("file");
                    item.size = o.getInt("size");
                    // This put does not notify statusListener; only evictions during the load do.
                    items.put(o.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public void save(Context context, String file, DownloadTask task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                // Iteration follows access order, least recently used first, so a later load
                // rebuilds the same eviction order.
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    // A cancel returns before the file is opened, so the previous file stays as it
                    // was.
                    if (task.isCancelled())
                        return;
                    CacheItem item = e.getValue();
                    array.put(new JSONObject()
                            .put("key", e.getKey())
                            .put("downloaded", item.downloaded)
                            .put("state", item.state.name())
                            .put("file", item.filePath)
                            .put("size", item.size));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The JSON is fully built before the file is opened, so the map's lock is not held during
        // file I/O.
        OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Told when the map itself deletes a file.
     */
    public interface CacheDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }
}
