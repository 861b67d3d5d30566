/*
 * Plain mutable record of one cached file, with no locking of its own; AudioCacheMap guards it
 * with the map's lock and hands out copies.
 */
package com.ixbeto.misharyrashidquranmp3full;

// cache item
// what the audio cache keeps for one key (the audio uri)
public class CacheItem
{
    // status of an item, broadcast by name on every change
    public enum Status
    {
        /**
         * The names are written to cache files and read back with valueOf, so renaming a constant
         * makes older files fail to load.
         */
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    // path of the cached file, or ""
    public String path = "";

    // true once the file has been downloaded to path
    public boolean downloaded;

    // current status
    public Status status = Status.READY;

    // download progress
    public int progress;

    // returns the item of a key that the cache does not hold
    public static CacheItem empty()
    {
        // A new object on every call, so a caller may change it freely.
        return new CacheItem();
    }

    // returns a copy of this item, so that readers on other threads get a stable value
    CacheItem copy()
    {
        // Copies every field; a field added to the class must be added here too, or copies lose
        // it.
        CacheItem item = new CacheItem();
        item.path = path;
        item.downloaded = downloaded;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
