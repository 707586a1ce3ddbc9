/*
 * Keeps one record per source URI (state, downloaded flag, path, file name and progress) in an
 * access-ordered LinkedHashMap. Every setter goes through item(), which creates a missing record,
 * so any write can grow the map and evict the oldest record. Status listeners are called only
 * after the lock is released. toJson and readJson turn the map into the index file and back, and
 * mergeFrom copies the records of another map into this one.
 */
package com.mivorio.dev717264.app887920;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Index of cached tracks, keyed by source URI. It holds at most size items: the least recently
 * used one goes first, and its downloaded file is deleted with it (reported to deleteCallback).
 * Used from the UI thread and from worker threads, so every access is synchronized. Callbacks may
 * be null: the service detaches them while the map stays in its static table.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * With a limit of 0, each new record is evicted as soon as it is put, so writes to EMPTY leave
     * it empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public TrackInfoLoader.CacheStatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
        // The true flag selects access order: get and put move a record to the end, so eviction
        // removes the record least recently read or written. containsKey and iteration do not
        // reorder records.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Example with maxSize 2: a third distinct URI makes size() 3, and the eldest
                // record is removed.
                if(size() <= maxSize)
                    return false;
                CacheItem item = eldest.getValue();
                // Only a downloaded record with a non-empty path owns a file; other records are
                // dropped without calling the callback.
                if(item.downloaded && item.path.length() > 0)
                {
                    // A file that is already gone counts as a successful delete.
                    boolean success = !new File(item.path).exists() || new File(item.path).delete();
                    // The field is read once into a local, so the service can set it to null at
                    // any time without this call failing.
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if(callback != null)
                        callback.onDeleted(eldest.getKey(), item.path, success);
                }
                return true;
            }
        };
    }

    /**
     * Creates a record with CacheItem defaults on first use. The put may evict another record, and
     * it runs under the caller's lock.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if(item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheState state)
    {
        // Called after the synchronized block ends, so a listener that calls back into this map
        // does not run while the lock is held.
        TrackInfoLoader.CacheStatusListener listener = statusListener;
        if(listener != null)
            listener.onStatusChanged(uri, state);
    }

    public void setProgress(String uri, int progress)
    {
        synchronized(this)
        {
            // This overload only records progress and notifies no listener.
            item(uri).progress = progress;
        }
    }

    public void setProgress(String uri, int progress, CacheItem.CacheState state)
    {
        synchronized(this)
        {
            CacheItem item = item(uri);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(uri, state);
    }

    public void setState(String uri, CacheItem.CacheState state)
    {
        synchronized(this)
        {
            item(uri).state = state;
        }
        notifyStatus(uri, state);
    }

    public synchronized CacheItem.CacheState getState(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setDownloaded(String uri, boolean downloaded)
    {
        CacheItem.CacheState state;
        synchronized(this)
        {
            CacheItem item = item(uri);
            // An unchanged flag returns before notifying, so listeners hear only real changes.
            if(item.downloaded == downloaded)
                return;
            item.downloaded = downloaded;
            state = item.state;
        }
        notifyStatus(uri, state);
    }

    public synchronized boolean isDownloaded(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /** Downloads go to the app's own directory on external storage. */
    public String getDirectory()
    {
        // Reads no fields, so it needs no lock; the result follows the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev717264.app887920/cache/audio").getPath();
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // An unknown URI returns CacheItem.empty() and adds no record.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    public synchronized String getPath(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String uri, String path)
    {
        CacheItem item = item(uri);
        item.path = path;
        String directory = getDirectory() + File.separator;
        // A path under the directory keeps its relative part: ".../cache/audio/sub/a.mp3" becomes
        // "sub/a.mp3". Any other path keeps only its last name. AudioService rebuilds the file
        // from getDirectory() plus this name.
        item.fileName = path.startsWith(directory) ? path.substring(directory.length()) : new File(path).getName();
    }

    /**
     * A new file path under getDirectory() named after the URI's last segment, prefixed with a
     * number while that name is taken by a file or by another item.
     */
    public synchronized String createPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        if(name == null || name.length() == 0)
            name = "track";
        // Example: the last segment "my song.mp3" becomes "my_song.mp3"; a URI with no last
        // segment becomes "track".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getDirectory(), name);
        // A taken "a.mp3" is tried as "1_a.mp3", then "2_a.mp3". The prefix replaces the previous
        // one instead of piling up. The new path is not stored, so isPathUsed only sees it once
        // setPath records it.
        for(int i = 1; file.exists() || isPathUsed(file.getPath()); i++)
            file = new File(getDirectory(), i + "_" + name);
        return file.getPath();
    }

    private boolean isPathUsed(String path)
    {
        // A linear scan over all records; iterating values does not change the access order.
        for(CacheItem item : items.values())
            if(path.equals(item.path))
                return true;
        return false;
    }

    public synchronized String getFileName(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /** Copies every item of other into this map; other's items replace those with the same URI. */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        // The copy is made under other's lock, and that lock is released before this map's lock is
        // taken, so the two locks are never held together.
        synchronized(other)
        {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized(this)
        {
            for(Map.Entry<String, CacheItem> entry : copy.entrySet())
            {
                // Merged records count as recently used. If other holds more records than this
                // map's limit, only the last ones merged remain.
                CacheItem from = entry.getValue(), to = item(entry.getKey());
                to.state = from.state;
                to.downloaded = from.downloaded;
                to.path = from.path;
                to.fileName = from.fileName;
                to.progress = from.progress;
            }
        }
    }

    /** The index file's contents: a JSON array with one object per item. */
    public synchronized String toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        // Iterates from the least to the most recently used record; readJson puts records back in
        // file order, so the order survives a save and load.
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("path", item.path)
                    .put("fileName", item.fileName).put("progress", item.progress));
        }
        return array.toString();
    }

    /** Adds the items of an index file written by toJson. */
    public void readJson(String json) throws JSONException
    {
        // Parses every entry into a temporary map first. A bad entry throws JSONException, or
        // IllegalArgumentException from valueOf for an unknown state, before this map changes.
        JSONArray array = new JSONArray(json);
        Map<String, CacheItem> read = new LinkedHashMap<>();
        for(int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.downloaded = object.getBoolean("downloaded");
            item.path = object.getString("path");
            item.fileName = object.getString("fileName");
            item.progress = object.getInt("progress");
            read.put(object.getString("uri"), item);
        }
        synchronized(this)
        {
            // Read records replace records with the same URI and may evict older ones once the
            // limit is passed.
            items.putAll(read);
        }
    }
}
