package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached audio files of one cache file, keyed by the URI they were downloaded from. Saved to
 * and loaded from a JSON file by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap {

    public interface Listener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    Listener listener;

    CacheState.Listener statusListener;

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** The entry for key, or an empty entry that is not in the map. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem itemFor(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    /** Whether the key's file has been downloaded into the cache. */
    public boolean isInCache(String key) {
        return getItem(key).keep;
    }

    public String getFilePath(String key) {
        return getItem(key).fileName;
    }

    public void setFilePath(String key, String path) {
        itemFor(key).fileName = path;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        itemFor(key).state = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public void setItemFlag(String key, boolean isSet) {
        itemFor(key).keep = isSet;
    }

    public void updateProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /** The folder that downloaded audio files go to. */
    public String getDirectory() {
        return new File(AndromoApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache folder for the file at key: its last path segment, made safe for a file
     * name, after the hash of the whole key so two URIs with the same name do not collide.
     */
    public String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.isEmpty())
            name = "audio";
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Adds the entries of other whose keys this map does not hold yet. */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            items.putIfAbsent(entry.getKey(), entry.getValue());
    }

    public void save(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("state", item.state.name())
                        .put("keep", item.keep)
                        .put("progress", item.progress));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Adds the entries saved in file whose keys this map does not hold yet. */
    public void load(File file) throws IOException {
        AudioCacheMap loaded = new AudioCacheMap(null);
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = loaded.itemFor(object.getString("key"));
                item.fileName = object.getString("fileName");
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.keep = object.getBoolean("keep");
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + file, e);
        }
        mergeFrom(loaded);
    }
}
