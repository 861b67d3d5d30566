/*
 * Runs as a queued background service that marks one key as downloaded in a named cache. It
 * prefers the map that AudioCacheService has registered and otherwise reads the file with
 * AudioCacheLoader.read. It then sets the path, the flag and the status, and rewrites the whole
 * file with AudioCacheSaver.write.
 */
package com.ixbeto.misharyrashidquranmp3full;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// audio cache updater
// marks an item downloaded in a cache file that is no longer current, in the foreground and off
// the main thread, and replies SAVED, CANCELLED (no such cache) or ERROR by local broadcast with
// the request's extras
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    // started with startForegroundService, so it goes to the foreground at once
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    // handles SET_DOWNLOADED
    @Override
    protected void onHandleIntent(Intent request) {

        String fileName = request.getStringExtra("com.ixbeto.misharyrashidquranmp3full.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.ixbeto.misharyrashidquranmp3full.extra.KEY");
        String event = "SAVED";
        try {
            // the cache in memory, else in its file
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // A map read from the file is updated and written but never registered, so only the
            // file changes.
            if(cache == null)
                cache = AudioCacheLoader.read(this, fileName);

            if(cache == null)
                event = "CANCELLED";
            else {
                cache.setPath(key, request.getStringExtra("com.ixbeto.misharyrashidquranmp3full.extra.PATH"));
                // Each setter locks on its own; only the status set last passes a status to
                // changed(), so a status listener hears of DOWNLOADED alone.
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, cache);
            }
        }
        catch(IOException | IllegalArgumentException e) {
            event = "ERROR";
        }

        Intent intent = new Intent("com.ixbeto.misharyrashidquranmp3full.AudioCacheUpdater.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, so a receiver can match the reply by file name, key and
        // path.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
