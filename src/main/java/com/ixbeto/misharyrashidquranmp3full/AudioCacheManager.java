/*
 * Declares what a bound client can do with the audio cache: read an item's state by key, change
 * its status, progress and downloaded flag, and ask for downloads and deletions. Status changes
 * reach clients through StatusListener, keyed the same way as the items.
 */
package com.ixbeto.misharyrashidquranmp3full;

import android.app.PendingIntent;

// audio cache manager
// the item calls of the audio cache, which a client bound to AudioCacheService uses
public interface AudioCacheManager
{
    // listener told of each status change of a cache item
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    // reading items
    CacheItem getItem(String key);
    boolean isInCache(String key);
    boolean isCached(String key);
    String getCachePath(String key);
    String getFileName(String key);
    String getCacheDirectory();

    // changing items
    void setItemStatus(String key, CacheItem.Status status);
    void setItemProgress(String key, int progress);
    void setItemProgressStatus(String key, int progress, CacheItem.Status status);
    void setItemFlag(String key, boolean downloaded);

    // downloading and deleting files
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean queueDownload(String uri);
    boolean delete(String key);
}
