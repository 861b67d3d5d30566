/*
 * Runs as a queued background service that handles requests one at a time on its worker thread, in
 * the order they arrive. Each request names a cache file. read() parses that file line by line
 * into a fresh AudioCacheMap, and onHandleIntent turns the result into one broadcast event. read()
 * is also called directly by AudioCacheUpdater, so it is static and uses no service state beyond
 * the context it is given.
 */
package com.ixbeto.misharyrashidquranmp3full;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

// audio cache loader
// reads the private file of a cache into a new map off the main thread, registers it, and replies
// LOADED, FILE_NOT_FOUND or ERROR by local broadcast, echoing the request's merge flag
public class AudioCacheLoader extends IntentService
{
    // set by a client that merges an older cache file into the current one
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixbeto.misharyrashidquranmp3full.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    // loads one cache file
    @Override
    protected void onHandleIntent(Intent request) {

        String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String event = "LOADED";
        try {
            AudioCacheMap cache = read(this, fileName);
            if(cache == null)
                event = "FILE_NOT_FOUND";
            else
                // registered before LOADED goes out, so that the service finds it
                AudioCacheService.registerCache(fileName, cache);
        }
        catch(IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from a status name that CacheItem.Status does not
            // know; either failure leaves nothing registered.
            event = "ERROR";
        }

        Intent intent = new Intent("com.ixbeto.misharyrashidquranmp3full.AudioCacheLoader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // A request without the flag gets false back.
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // reads the private file of the given name, as AudioCacheSaver writes it, into a new map;
    // returns null when there is no such file
    static AudioCacheMap read(Context context, String fileName) throws IOException
    {
        File file = context.getFileStreamPath(fileName);
        if(!file.exists())
            return null;

        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            // Lines come least recently used first, and each set call below touches its key, so
            // the new map ends up in the access order that was saved.
            for(String line; (line = reader.readLine()) != null; ) {
                // The limit -1 makes every tab count: "k\tp\ttrue\t" splits into four fields with
                // the last one empty, which then fails in valueOf and is reported as an error.
                String[] fields = line.split("\t", -1);
                if(fields.length != 4)
                    throw new IOException("Malformed line in " + file + ": " + line);

                cache.setPath(fields[0], fields[1]);
                // parseBoolean gives true only for "true" in any letter case; any other text reads
                // as not downloaded.
                cache.setDownloaded(fields[0], Boolean.parseBoolean(fields[2]));
                cache.setStatus(fields[0], CacheItem.Status.valueOf(fields[3]));
            }
        }
        return cache;
    }
}
