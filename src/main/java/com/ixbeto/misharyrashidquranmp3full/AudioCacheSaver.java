/*
 * Runs as a queued background service. onStartCommand first shows a foreground notification. Each
 * request then names a cache that AudioCacheService has registered, and write() stores that map's
 * items in the tab-separated form that AudioCacheLoader.read parses. The outcome is broadcast
 * together with the file name. write() and startForeground are static so that AudioCacheUpdater
 * can reuse them with its own service.
 */
package com.ixbeto.misharyrashidquranmp3full;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

// audio cache saver
// writes a registered cache to the private file of its name, in the foreground and off the main
// thread, and replies SAVED, CANCELLED (no such cache) or ERROR by local broadcast
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    // started with startForegroundService, so it goes to the foreground at once
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification goes up before the request is queued, since Android expects a service
        // started with startForegroundService to call startForeground soon after it starts.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    // saves one cache
    @Override
    protected void onHandleIntent(Intent request) {

        String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map is looked up when the request is handled, not when it was sent, so the file gets
        // the items as they are at that moment.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String event = "SAVED";
        try {
            if(cache == null)
                event = "CANCELLED";
            else
                write(this, fileName, cache);
        }
        catch(IOException | IllegalArgumentException e) {
            event = "ERROR";
        }

        Intent intent = new Intent("com.ixbeto.misharyrashidquranmp3full.AudioCacheSaver.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // writes the cache to the private file of the given name: a line an item, least recently used
    // first, with its key, path, downloaded flag and status separated by tabs
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException
    {
        // openFileOutput in MODE_PRIVATE replaces any earlier content, so the file holds only the
        // items written now.
        try(Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, MODE_PRIVATE), StandardCharsets.UTF_8)) {
            // items() copies the entries under the map's lock, so the file is written without
            // holding that lock while other threads keep changing the map.
            for(Map.Entry<String, CacheItem> entry : cache.items().entrySet()) {
                CacheItem item = entry.getValue();
                // Progress is not written, so a loaded item starts at 0; the status goes out by
                // name() to match valueOf in the reader.
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.downloaded + "\t" + item.status.name() + "\n");
            }
        }
    }

    // shows the notification of a service that writes a cache file in the foreground
    static void startForeground(Service service)
    {
        // the channel is the one AudioCacheService creates
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        // AudioCacheSaver and AudioCacheUpdater pass the same notification id, so they show a
        // single notification between them.
        service.startForeground(R.id.audio_save_notification, notification);
    }
}
