/*
 * Each request gives a source uri and a target path. The body is streamed into a .part file beside
 * the target, after the response status and content type have been checked, and is renamed into
 * place only when complete. Broadcasts go out in the order DOWNLOADING, any number of PROGRESS,
 * then DOWNLOADED or ERROR; a request whose target already exists gets a single CANCELLED.
 * Requests run one after another on the service's worker thread, so downloads never overlap.
 */
package com.ixbeto.misharyrashidquranmp3full;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// file downloader
// downloads files over HTTP, one request after another off the main thread, and reports each step
// by local broadcast; every broadcast carries the request's extras back
public class FileDownloader extends IntentService
{
    // prefix of the broadcast actions
    private static final String BROADCAST = "com.ixbeto.misharyrashidquranmp3full.FileDownloader.broadcast.";

    // least time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL = 250;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    // downloads one file
    @Override
    protected void onHandleIntent(Intent request) {

        // get data
        String from = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File to = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // never overwrite unless asked
        if(to.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            send(reply(request, "CANCELLED"));
            return;
        }

        // DOWNLOADING goes out only after the overwrite check, so a cancelled request sends
        // CANCELLED alone and opens no connection.
        send(reply(request, "DOWNLOADING"));

        // the file is written beside its path and moved there once complete
        File part = new File(to.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra("com.ixbeto.misharyrashidquranmp3full.extra.ACCEPT_HEADER");
            if(accept != null)
                connection.setRequestProperty("Accept", accept);

            // an HTTP error status, or a content type such as an HTML error page, is an error
            int code = connection.getResponseCode();
            // getResponseCode connects, so network failures surface here as IOException. Integer
            // division keeps the class of the code: 200 and 206 pass, while 304 or 404 give 3 or 4
            // and fail.
            if(code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra("com.ixbeto.misharyrashidquranmp3full.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters and letter case are stripped first: "Text/HTML; charset=utf-8" becomes
            // "text/html", so listed types must be lowercase.
            if(contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + contentType + ": " + from);

            // copy the body, reporting progress
            long totalBytes = connection.getContentLengthLong();
            long bytes = 0;
            // Starting at 0 makes the first chunk always report progress. After that, with chunks
            // at 0, 100 and 300 ms, reports go out at 0 and 300.
            long lastProgressTime = 0;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                // read returns -1 at the end of the body, which ends the loop.
                for(int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    bytes += count;

                    long now = System.currentTimeMillis();
                    if(now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        Intent progress = reply(request, "PROGRESS");
                        progress.putExtra("com.ixbeto.misharyrashidquranmp3full.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.ixbeto.misharyrashidquranmp3full.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            }

            // DOWNLOADED is sent only after the rename, so a receiver that sees it finds the
            // complete file at the target path.
            if(!part.renameTo(to))
                throw new IOException("Unable to move " + part + " to " + to);

            send(reply(request, "DOWNLOADED"));
        }
        catch(IOException e) {
            // leave no partial file
            part.delete();

            // The .part file has just been removed, including a finished one whose rename failed;
            // e.toString gives the exception class and its message.
            Intent error = reply(request, "ERROR");
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
            send(error);
        }
        finally {
            // Runs on every path once a connection was opened, including errors.
            if(connection != null)
                connection.disconnect();
        }
    }

    // returns a broadcast of the given event for the request, carrying the request's extras
    private Intent reply(Intent request, String event)
    {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    // sends a broadcast
    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
