/*
 * Keeps CacheItems in an access-ordered LinkedHashMap whose removeEldestEntry drops the least
 * recently used item once the size passes maxSize, queueing the path of a dropped item that was
 * downloaded. Every setter changes an item under the map's lock and then calls changed() outside
 * it. changed() hands the queued paths to FileDeleteTask and tells the status listener of any new
 * status. Reads through get and the setters both count as access, so looking an item up also moves
 * it away from the drop end. Readers get copies or strings, never the stored items.
 */
package com.ixbeto.misharyrashidquranmp3full;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

// audio cache map
// the items of the audio cache by key; past its size it drops its least recently used items and
// deletes their downloaded files. The saver, loader and updater use maps off the main thread, so
// every method locks the map.
public class AudioCacheMap
{
    // listener told of the outcome of deleting the file of a dropped item
    public interface DeleteListener
    {
        void onDeleted(String key, String fileAbsolutePath, boolean success);
    }

    // shared instance, replaced by the service when it is created
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    // listeners, set and cleared by the service
    public volatile AudioCacheManager.StatusListener statusListener;
    /**
     * Both listeners are volatile because changed() reads them on whichever thread made the
     * change, and again on the main thread in delete callbacks.
     */
    public volatile DeleteListener deleteListener;

    // maximum number of items
    private final int maxSize;

    // paths of the downloaded files of dropped items by key, waiting to be deleted
    private final Map<String, String> droppedFiles = new LinkedHashMap<>();

    // items in access order, least recently used first
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after each insertion. With maxSize 2, adding a third key
            // makes the size 3 and drops the least recently used key.
            if(size() <= maxSize)
                return false;

            // only a downloaded item has a file to delete
            if(eldest.getValue().downloaded)
                droppedFiles.put(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener)
    {
        this.maxSize = size;
        this.deleteListener = deleteListener;
    }

    // returns true if the map holds the key
    public synchronized boolean contains(String key)
    {
        // containsKey does not count as access, so checking a key leaves the drop order alone.
        return items.containsKey(key);
    }

    // returns a copy of the item, or the empty item
    public synchronized CacheItem lookup(String key)
    {
        // get counts as access in this map and moves the item to the most recently used end.
        CacheItem item = items.get(key);
        // The copy keeps callers from changing the stored item without the lock; a missing key
        // gets a fresh empty item that is not added.
        return item != null ? item.copy() : CacheItem.empty();
    }

    // returns true if the item's file has been downloaded
    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    // returns the path of the item's file, or ""
    public synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    // returns the file name of the item's path, or ""
    public String fileNameOf(String key)
    {
        // Not synchronized itself: the path is read under the lock in getPath, and the name is
        // taken from the returned string afterwards.
        String path = getPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    // sets the status of an item, adding it if necessary
    public void setStatus(String key, CacheItem.Status status)
    {
        synchronized(this) {
            item(key).status = status;
        }
        // Called after the lock is released, so the listener and the file deletes never run while
        // other threads wait on the map.
        changed(key, status);
    }

    // sets the progress of an item, adding it if necessary
    public void setProgress(String key, int progress)
    {
        synchronized(this) {
            item(key).progress = progress;
        }
        // A null status still deletes any dropped files but sends no status change, since only the
        // progress changed.
        changed(key, null);
    }

    // sets the progress and status of an item, adding it if necessary
    public void setProgressStatus(String key, int progress, CacheItem.Status status)
    {
        synchronized(this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        changed(key, status);
    }

    // sets whether the item's file has been downloaded, adding it if necessary
    public void setDownloaded(String key, boolean downloaded)
    {
        synchronized(this) {
            item(key).downloaded = downloaded;
        }
        changed(key, null);
    }

    // sets the path of the item's file, adding it if necessary
    public void setPath(String key, String path)
    {
        synchronized(this) {
            item(key).path = path;
        }
        changed(key, null);
    }

    // returns the directory that holds the cached audio files: on Android, java.io.tmpdir is the
    // app's cache directory
    public String getDirectory()
    {
        // The property is read on every call, so setting java.io.tmpdir changes the directory of
        // later paths.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    // returns a path in the cache directory, named after the uri's file name, that neither a file
    // nor an item holds yet
    public synchronized String createDownloadPath(String uri)
    {
        // A uri with no path, such as a bare host, gives null here and falls back to the name
        // audio.
        String name = Uri.parse(uri).getLastPathSegment();
        if(name == null || name.length() <= 0)
            name = "audio";

        // numbered names keep the extension: x.mp3, x-1.mp3, x-2.mp3...
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a leading dot out of the split: ".mp3" stays whole as the base, and its
        // numbered names become ".mp3-1", ".mp3-2" and so on.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Paths held by items count as taken even before their files exist. For a.mp3, when a.mp3
        // exists and an item holds a-1.mp3, the loop yields a-2.mp3.
        for(int i = 1; file.exists() || holdsPath(file.getAbsolutePath()); i++)
            file = new File(getDirectory(), base + "-" + i + extension);

        return file.getAbsolutePath();
    }

    // puts every item of the other map into this one; for a key in both, the other's item wins
    public void merge(AudioCacheMap other)
    {
        if(other == null || other == this)
            return;

        // The copies are taken under the other map's lock before this map's lock is taken, so the
        // two locks are never held together.
        Map<String, CacheItem> otherItems = other.items();
        synchronized(this) {
            // Each put may push the size past maxSize and drop this map's least recently used
            // items, whose files changed() then deletes.
            items.putAll(otherItems);
        }
        // No single key changed, so only the dropped files are handled and no status is sent.
        changed(null, null);
    }

    // returns copies of the items, least recently used first
    synchronized Map<String, CacheItem> items()
    {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        // Iterating the entries does not count as access, so taking copies leaves the order
        // unchanged.
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
            copies.put(entry.getKey(), entry.getValue().copy());
        return copies;
    }

    // returns the item for the key, adding an empty one if necessary; the caller holds the lock
    private CacheItem item(String key)
    {
        // A setter that finds its item here also moves it to the most recently used end; a new
        // item can make the map drop its eldest one.
        CacheItem item = items.get(key);
        if(item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    // returns true if an item holds the path; the caller holds the lock
    private boolean holdsPath(String path)
    {
        for(CacheItem item : items.values()) {
            if(path.equals(item.path))
                return true;
        }
        return false;
    }

    // after a change, outside the lock: deletes the files of dropped items and tells the status
    // listener of a new status
    private void changed(String key, CacheItem.Status status)
    {
        Map<String, String> files;
        synchronized(this) {
            // Taking and clearing the queue under the lock hands each dropped path to exactly one
            // caller, so no file is queued for deletion twice.
            files = new LinkedHashMap<>(droppedFiles);
            droppedFiles.clear();
        }

        for(Map.Entry<String, String> file : files.entrySet()) {
            final String droppedKey = file.getKey();
            final String path = file.getValue();
            // The callback runs on the main thread once the background delete has finished.
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onComplete(boolean result) {
                    // the listener may have been cleared since the item was dropped
                    DeleteListener listener = deleteListener;
                    if(listener != null)
                        listener.onDeleted(droppedKey, path, result);
                }
            }).execute(path);
        }

        // The volatile field is read once into a local, so clearing it between the check and the
        // call cannot lead to a call on null.
        AudioCacheManager.StatusListener listener = statusListener;
        if(status != null && listener != null)
            listener.onStatusChanged(key, status);
    }
}
