package com.velnovex.TreasureSongsOffline;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The songs of one cache file, by URI, in least recently used order. Past its capacity the least
 * recently used item is dropped, its file is deleted and the DeleteListener is told. The main
 * thread and the savers' worker threads share a map, so every access holds its lock. All maps
 * keep their files in the one cache folder that AudioCacheService names when it is created.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * A sentinel for "no map"; nothing is ever stored in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    static volatile String directory = "";

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                if (item.cached && item.fileName.length() > 0) {
                    File file = new File(directory, item.fileName);
                    boolean deleted = file.delete() || !file.exists();
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), file.getAbsolutePath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The path of the key's file in the cache folder, or "" while it has no file name.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(directory, fileName).getAbsolutePath() : "";
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * A name, with the URI's extension, that neither a file in the cache folder nor an item of
     * this map has yet.
     */
    public synchronized String createFileName(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String suffix = extension.length() > 0 ? "." + extension : "";
        Set<String> taken = new HashSet<>();
        for (CacheItem item : items.values()) {
            taken.add(item.fileName);
        }
        for (int number = 1; ; number++) {
            String name = "audio" + number + suffix;
            if (!taken.contains(name) && !new File(directory, name).exists()) {
                return name;
            }
        }
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setPriority(String key, int priority) {
        item(key).priority = priority;
    }

    /**
     * Adds an unknown key. The status listener hears of a new key or a changed status.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            changed = item == null || item.status != status;
            item(key).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setPriorityAndStatus(String key, int priority, CacheItem.Status status) {
        setPriority(key, priority);
        setStatus(key, status);
    }

    /**
     * Copies the other map's items into this one; where both hold a key, the other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Writes the items, least recently used first, in the format readFrom reads.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeInt(item.priority);
            data.writeUTF(item.status.name());
            data.writeBoolean(item.cached);
        }
        data.flush();
    }

    static AudioCacheMap readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        for (int count = data.readInt(); count > 0; count--) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = data.readUTF();
            item.priority = data.readInt();
            item.status = CacheItem.Status.valueOf(data.readUTF());
            item.cached = data.readBoolean();
            map.items.put(key, item);
        }
        return map;
    }
}
