/*
 * Maps each track URI to a CacheItem holding its state, progress, downloaded flag and file name,
 * in a LinkedHashMap kept in access order. Every write goes through update(), which edits or
 * creates the item under the map's lock and trims the least recently used items past the capacity.
 * Then, with the lock released, it tells the status listener and deletes the trimmed items' files.
 * The map converts to and from a JSON array for the loader, saver and updater services, and builds
 * folder paths from the context set by init().
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items by track URI. It is shared between the cache service and the loader,
 * saver and updater threads, so every access holds one lock; listeners are called after it is
 * released. Items are kept in access order, and past the capacity the least recently used one is
 * dropped and its downloaded file deleted.
 */
public class AudioCacheMap {
    public interface ChangeListener {
        /**
         * isDeleted is the result of File.delete, so it is false when the file could not be
         * removed.
         */
        void onFileDeleted(String key, String path, boolean isDeleted);
    }

    /**
     * Its capacity is 0, so trim drops any item that an update adds and the map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The application context, handed over once by MainApplication; it locates the cache folder.
    private static Context context;

    /**
     * Both listeners are volatile because they are set on one thread and read on any other; each
     * use reads the field once into a local.
     */
    public volatile AudioCacheStore.StatusListener statusListener;
    public volatile ChangeListener changeListener;

    private final int capacity;
    /**
     * The third argument, true, makes iteration run from the least to the most recently accessed
     * item. Every get or put counts as an access and moves the item to the end, which is what trim
     * relies on. The map is also the lock for every access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, ChangeListener changeListener) {
        this.capacity = capacity;
        this.changeListener = changeListener;
    }

    /**
     * Must run before getCacheDirectory, getFilePath or a trim that deletes files, since all of
     * these read context.
     */
    static void init(Context appContext) {
        context = appContext;
    }

    /**
     * Copies the other map's items into this one; on the same URI the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        // Copies are taken under the other map's lock, and this map is locked only after that lock
        // is released. No thread ever holds both locks, so two maps merging into each other cannot
        // deadlock.
        synchronized (other.items) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this.items) {
            // putAll counts as access, so the merged items become the most recent, and trim drops
            // this map's older items first.
            this.items.putAll(copies);
            trim(dropped);
        }
        deleteFiles(dropped);
    }

    public boolean contains(String uri) {
        synchronized (this.items) {
            // containsKey is not an access, so checking a URI does not move its item.
            return this.items.containsKey(uri);
        }
    }

    /**
     * The live item of the URI, or a new empty one, not kept, when the URI is unknown.
     */
    public CacheItem getItem(String uri) {
        synchronized (this.items) {
            CacheItem item = this.items.get(uri);
            // get counts as an access, so reading a URI's state keeps its item further from
            // eviction. The empty item is never stored, so changes made to it are not kept.
            return item != null ? item : CacheItem.empty();
        }
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        update(uri, state, null, null, null);
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        update(uri, state, progress, null, null);
    }

    public int getProgress(String uri) {
        return getItem(uri).progress;
    }

    public void setProgress(String uri, int progress) {
        update(uri, null, progress, null, null);
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).cached;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        update(uri, null, null, downloaded, null);
    }

    /**
     * The "audio" folder of the app's external cache directory.
     */
    public String getCacheDirectory() {
        return new File(context.getExternalCacheDir(), "audio").getPath();
    }

    /**
     * The SHA-1 of the URI in hex, followed by the extension of the URI's last path segment.
     */
    public String generateFileName(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                // Two hex digits per byte, so the 20-byte digest gives 40 characters.
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String segment = Uri.parse(uri).getLastPathSegment();
        // Only the last path segment counts: ".../a.mp3?x=1" gives ".mp3" because the query is not
        // part of the path. A segment with no dot adds nothing.
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        if (dot >= 0) {
            name.append(segment.substring(dot));
        }
        return name.toString();
    }

    public void setFileName(String uri, String fileName) {
        update(uri, null, null, null, fileName);
    }

    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * The path of the URI's file in the cache folder, or null when it has no file name.
     */
    public String getFilePath(String uri) {
        String fileName = getFileName(uri);
        // Example: the file name "abc.mp3" gives the "audio" folder's path followed by "/abc.mp3".
        return fileName != null ? new File(getCacheDirectory(), fileName).getPath() : null;
    }

    /**
     * The items as a JSON array, in their order.
     */
    String toJson() {
        JSONArray array = new JSONArray();
        try {
            synchronized (this.items) {
                for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // Items are written from the least to the most recent, and fromJson restores
                    // that order. putOpt leaves fileName out when it is null, and fromJson reads
                    // its absence back as null.
                    array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                            .put("progress", item.progress).put("cached", item.cached)
                            .putOpt("fileName", item.fileName));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /**
     * A new map holding the items of a JSON array written by toJson.
     */
    static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            item.cached = object.getBoolean("cached");
            item.fileName = object.optString("fileName", null);
            // Items are put directly, without trim, so a file with more items than the capacity
            // keeps all of them until the next update or merge.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }

    /**
     * Sets the given (non-null) fields of the URI's item, adding the item if it is new, and tells
     * the status listener when the state changed.
     */
    private void update(String uri, CacheItem.CacheState state, Integer progress, Boolean cached, String fileName) {
        // Example: setProgress(uri, 50) on an unknown URI creates an item with progress 50 and
        // reports no state change. setStatus with the state the item already has reports nothing.
        boolean changed = false;
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this.items) {
            CacheItem item = this.items.get(uri);
            if (item == null) {
                item = new CacheItem();
                this.items.put(uri, item);
            }
            if (state != null && state != item.state) {
                item.state = state;
                changed = true;
            }
            if (progress != null) item.progress = progress;
            if (cached != null) item.cached = cached;
            if (fileName != null) item.fileName = fileName;
            trim(dropped);
        }
        // The listener and the file deletion run after the lock is released, so neither a slow
        // listener nor file I/O blocks other threads waiting on the map.
        AudioCacheStore.StatusListener listener = this.statusListener;
        if (changed && listener != null) {
            // state is not null here, because changed is set only when a new state was given.
            listener.onStatusChanged(uri, state);
        }
        deleteFiles(dropped);
    }

    // Removes the least recently used items past the capacity; called under the lock.
    private void trim(List<Map.Entry<String, CacheItem>> dropped) {
        Iterator<Map.Entry<String, CacheItem>> it = this.items.entrySet().iterator();
        // Example: capacity 2 holding A then B; reading A moves it after B, so adding C makes size
        // 3 and drops B.
        while (this.items.size() > this.capacity && it.hasNext()) {
            dropped.add(it.next());
            it.remove();
        }
    }

    // Deletes the existing files of dropped items and reports each deletion.
    private void deleteFiles(List<Map.Entry<String, CacheItem>> dropped) {
        for (Map.Entry<String, CacheItem> entry : dropped) {
            // Items with no file name, or whose file no longer exists, are dropped without a
            // listener call.
            if (entry.getValue().fileName == null) continue;
            File file = new File(getCacheDirectory(), entry.getValue().fileName);
            if (!file.exists()) continue;
            boolean deleted = file.delete();
            ChangeListener listener = this.changeListener;
            if (listener != null) {
                listener.onFileDeleted(entry.getKey(), file.getPath(), deleted);
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        // Each copy is a new object, so the two maps never share a mutable item.
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.progress = item.progress;
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        return copy;
    }
}
