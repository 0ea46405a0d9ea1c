/*
 * Keeps per-url playback state (status, position, download flag and file name) in an
 * access-ordered LinkedHashMap, so each read or write moves an item to the newest end and eviction
 * drops the item touched longest ago. The methods that read or change items synchronize on the map
 * object, and status changes notify statusListener after the lock is released. toJson and putJson
 * convert the items to and from the JSON array kept in the cache file.
 */
package com.ValraDex.Naghamat_islamia;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by url, at most maxEntries of them: adding one more drops the least recently
 * used item and deletes its file, reporting through deleteCallback. Cached files lie in one
 * directory of shared storage.
 */
public class AudioCacheMap {
    /**
     * Receives the key and full path of an evicted item's file, together with the success flag
     * that FileDeleter reports for the deletion.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * A shared map with maxEntries 0. Any item put into it is evicted at once, because a size of 1
     * already exceeds 0.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read under the lock in setItemStatus, but called only after the lock is released.
     */
    AudioCache.StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument, true, makes iteration and eviction follow access order instead of
        // insertion order. Even a plain get, as in getItemStatus, counts as an access.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put, including those made by putAll. With maxEntries 3, adding
                // a fourth distinct url makes the size 4, so the least recently accessed item is
                // removed and its file deleted.
                if (size() <= maxEntries) {
                    return false;
                }
                deleteFileOf(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFileOf(final String key, CacheItem item) {
        // An item that never received a file name through setFilePath or putJson has no file to
        // delete.
        if (item.fileName == null || item.fileName.length() == 0) {
            return;
        }
        final String path = new File(getCacheDirectory(), item.fileName).getPath();
        // The callback fires only for a file that still exists at eviction time. The deletion
        // itself is handed to FileDeleter with the full path.
        if (new File(path).exists()) {
            new FileDeleter(success -> {
                if (deleteCallback != null) {
                    deleteCallback.onDelete(key, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * Get-or-create: every setter goes through this method, so setting any field for an unknown
     * url adds an item, which may evict another.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.url = url;
            items.put(url, item);
        }
        return item;
    }

    /** Takes in the other map's items; they replace items of the same url. */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map first and then the other one. putAll goes through put, so merged items
        // count as the newest and may evict this map's older items. Afterwards both maps refer to
        // the same CacheItem objects.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized int getPlaybackPosition(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.playbackPosition : 0;
    }

    public synchronized void setPlaybackPosition(String url, int position) {
        item(url).playbackPosition = position;
    }

    /**
     * The two calls take the lock separately, so another thread can see the new position before
     * the new status.
     */
    public void setPlaybackPositionAndStatus(String url, int position, CacheItem.Status status) {
        setPlaybackPosition(url, position);
        setItemStatus(url, status);
    }

    /**
     * A status equal to the current one returns without notifying anyone. The listener runs
     * outside the lock, so it can call back into this map.
     */
    public void setItemStatus(String url, CacheItem.Status status) {
        AudioCache.StatusListener listener;
        synchronized (this) {
            CacheItem item = item(url);
            if (item.status == status) {
                return;
            }
            item.status = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized CacheItem.Status getItemStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public synchronized boolean isAvailable(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        // Never returns null: an unknown url gives CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    /** The path in the cache directory of a url's file, or of a file name taken from a CacheItem. */
    public synchronized String getFilePath(String urlOrFileName) {
        // A known url resolves to its stored file name; any other argument is taken as the file
        // name itself. A known url whose item has no file name gives an empty string.
        CacheItem item = items.get(urlOrFileName);
        String name = item != null ? item.fileName : urlOrFileName;
        return name != null ? new File(getCacheDirectory(), name).getPath() : "";
    }

    public synchronized void setFilePath(String url, String path) {
        // Only the last path segment is stored, so the file is always looked up in
        // getCacheDirectory, whatever directory the given path named.
        item(url).fileName = new File(path).getName();
    }

    /** A path in the cache directory named after the url's file, with the url's hash against clashes. */
    public String createFilePath(String url) {
        // The name is the hex of url.hashCode(), an underscore, and the name URLUtil.guessFileName
        // derives from the url. Two urls ending in the same file name therefore still get
        // different paths, unless their hashes collide.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getCacheDirectory(), name).getPath();
    }

    public String getCacheDirectory() {
        // Resolved against Environment.getExternalStorageDirectory() on every call.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ValraDex.Naghamat_islamia/files/audio_cache").getPath();
    }

    /**
     * Keys are the urls themselves.
     */
    public String getCacheKey(String url) {
        return url;
    }

    /** The items as JSON, the form AudioCacheSaver writes to the cache file. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Items are written in access order, oldest first. putJson re-adds them in the same order,
        // so recency survives a save and a load into an empty map.
        for (CacheItem item : items.values()) {
            array.put(new JSONObject().put("url", item.url).put("fileName", item.fileName)
                    .put("downloaded", item.downloaded).put("status", item.status.name())
                    .put("entryCount", item.playbackPosition));
        }
        return array.toString();
    }

    /** Adds the items of JSON written by toJson. */
    synchronized void putJson(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = item(object.getString("url"));
            // When fileName is null, JSONObject.put leaves the key out, and optString's null
            // fallback turns the missing key back into null.
            item.fileName = object.optString("fileName", null);
            // The remaining keys are required: a missing key throws JSONException, and a status
            // name unknown to the enum makes valueOf throw IllegalArgumentException. Items read
            // before the failing entry stay in the map.
            item.downloaded = object.getBoolean("downloaded");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.playbackPosition = object.getInt("entryCount");
        }
    }
}
