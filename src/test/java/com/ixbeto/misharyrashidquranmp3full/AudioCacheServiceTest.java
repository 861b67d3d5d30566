/*
 * Runs AudioCacheService as AudioCacheHost runs it under Robolectric, against a local HttpServer
 * that serves a fixed block of random bytes. Each test makes a fresh host and server, calls
 * host.start, then sends requests or calls the service, and uses host.idle to let queued work
 * finish before asserting. host.broadcasts collects the intents the service sends, and host.events
 * gives their names in order, so the tests check both the order of events and their extras. Cache
 * files are written with AudioCacheSaver and read back with AudioCacheLoader to check what reached
 * private storage.
 */
package com.ixbeto.misharyrashidquranmp3full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

// what AudioCacheService does, each through the service as the host runs it, and the branches
// they rest on; a local HTTP server stands in for the audio server
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Seeded with Random(1), so every run serves the same 100000 bytes, and a downloaded file can
     * be compared byte for byte.
     */
    static final byte[] AUDIO = new byte[100000];
    static {
        new Random(1).nextBytes(AUDIO);
    }

    HttpServer server;
    AudioCacheHost host;

    // serves AUDIO as audio/mpeg, an HTML page for *.html and 404 for /missing*
    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port, which uri reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            byte[] body = html ? "<html>error</html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 depends only on the /missing prefix, so a .mp3 path can fail while its body
            // is still sent.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = new AudioCacheHost();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    String uri(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    Intent downloadRequest(String uri)
    {
        return host.request(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    // downloads the uri and returns the item's path
    String download(AudioCacheService service, String uri)
    {
        // This relies on send finishing the download before it returns, so the path read right
        // after it is the item's final path.
        host.send(downloadRequest(uri));
        return service.getCachePath(uri);
    }

    // puts a non-empty folder, which can't be deleted, in place of a file
    static void blockDelete(String path)
    {
        // File.delete returns false on a directory that still holds an entry, so later deletes of
        // this path by the service fail.
        new File(path).delete();
        new File(path, "inside").mkdirs();
    }

    // writes a cache file that holds one downloaded item
    void writeCacheFile(String fileName, String key) throws IOException
    {
        // The item is marked downloaded and given DOWNLOADED status, so a load of this file can be
        // checked through isDownloaded and through lookup.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setDownloaded(key, true);
        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(host.app, fileName, cache);
    }

    int notifications()
    {
        // Counts notifications still posted through the Robolectric shadow; a count of 0 means a
        // download left none behind.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).size();
    }

    // the receivers registered with the local broadcast manager by the service
    long serviceReceivers()
    {
        // Reads the private receiver map of LocalBroadcastManager by reflection, then keeps only
        // receivers whose classes are nested in AudioCacheService, so the host's own receivers are
        // not counted.
        Map<Object, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mReceivers");
        return receivers.keySet().stream().filter(r -> r.getClass().getEnclosingClass() == AudioCacheService.class).count();
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheReceivers()
    {
        host.start();

        NotificationManager notificationManager = host.app.getSystemService(NotificationManager.class);
        // The channel id audio_cache must exist, and its name comes from the string resource.
        assertEquals(host.app.getString(R.string.audio_manager_notification_channel), notificationManager.getNotificationChannel("audio_cache").getName());
        // Four service receivers after start; the stop test expects this to fall back to 0.
        assertEquals(4, serviceReceivers());
    }

    @Test
    public void aBoundClientReadsItems()
    {
        host.start();
        AudioCacheManager manager = host.bind();
        String uri = uri("a.mp3");

        // queueDownload returns true at once, and the fetch happens only when the host idles.
        assertTrue(manager.queueDownload(uri));
        host.idle();

        assertTrue(manager.isInCache(uri));
        assertTrue(manager.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, manager.getItem(uri).status);
        assertEquals(new File(manager.getCacheDirectory(), "a.mp3").getPath(), manager.getCachePath(uri));
        assertEquals("a.mp3", manager.getFileName(uri));
        assertFalse(manager.isInCache(uri("b.mp3")));
        // An unknown URI gives an empty string rather than null.
        assertEquals("", manager.getCachePath(uri("b.mp3")));
    }

    @Test
    public void aBoundClientChangesItemsAndEachStatusIsBroadcast()
    {
        host.start();
        AudioCacheManager manager = host.bind();

        // Only calls that change the status broadcast: setItemProgress and setItemFlag change
        // progress and the downloaded flag but add no event, so two STATUS_CHANGE events come from
        // four calls.
        manager.setItemStatus("k", CacheItem.Status.QUEUED);
        manager.setItemProgress("k", 10);
        manager.setItemProgressStatus("k", 50, CacheItem.Status.DOWNLOADING);
        manager.setItemFlag("k", true);
        host.idle();

        CacheItem item = manager.getItem("k");
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(50, item.progress);
        assertTrue(item.downloaded);
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING"), host.events());
        assertEquals("k", host.broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndSendsTheAutoplayIntent() throws IOException
    {
        AudioCacheService service = host.start();
        String uri = uri("a.mp3");
        // Sending this PendingIntent shows up as a play broadcast in the application shadow, which
        // is how the autoplay step is checked.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        host.send(downloadRequest(uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));

        // Each status change comes before the matching action broadcast, so the fifth intent,
        // index 4, is DOWNLOADED, and it carries the final path.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), host.events());
        String path = service.getCachePath(uri);
        assertEquals(path, host.broadcasts.get(4).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        // The service ran in the foreground under the download notification id, then left the
        // foreground, and no notification remains.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, notifications());
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadOfAFileInCacheOrOfABadResponseOrWithoutANetworkDoesNotFetch()
    {
        AudioCacheService service = host.start();
        String uri = uri("a.mp3");
        host.send(downloadRequest(uri));
        host.broadcasts.clear();

        // still in cache: no notification is left up
        host.send(downloadRequest(uri));
        // A second request for a cached URI only moves the item to READY and reports
        // ALREADY_IN_CACHE; nothing is fetched.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), host.events());
        assertEquals(0, notifications());

        // an HTML page and a 404 are errors with a message
        for(String bad : new String[] {uri("page.html"), uri("missing.mp3")}) {
            host.broadcasts.clear();
            host.send(downloadRequest(bad));
            // The error is the last broadcast of the request.
            Intent error = host.broadcasts.get(host.broadcasts.size() - 1);
            assertEquals(AudioCacheService.ACTION_ERROR, error.getAction());
            assertEquals(bad, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertNotNull(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            assertEquals(CacheItem.Status.ERROR, service.getItem(bad).status);
            assertFalse(service.isCached(bad));
            assertFalse(new File(service.getCachePath(bad) + ".part").exists());
        }
        assertEquals(0, notifications());

        // an empty uri and no network: no notification either
        assertFalse(service.download("", false, false, null));
        // With no active network the download is refused, and the URI is not added to the cache.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(uri("b.mp3"), false, false, null));
        assertFalse(service.isInCache(uri("b.mp3")));
        assertEquals(0, notifications());
    }

    @Test
    public void aDownloadToAnExistingFileIsCancelled() throws IOException
    {
        AudioCacheService service = host.start();
        File existing = new File(host.app.getCacheDir(), "x.mp3");
        Files.write(existing.toPath(), new byte[] {1});

        // FileDownloader is started directly with a target file that already exists, which skips
        // the checks the service makes first.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri("x.mp3"))
                .putExtra(AudioCacheService.EXTRA_TO_PATH, existing.getPath())
                .putExtra("com.ixbeto.misharyrashidquranmp3full.extra.AUDIO_CACHE_FILENAME", ""));
        host.idle();

        // The item ends CANCELLED, and the file keeps its single byte, so an existing target is
        // never overwritten.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri("x.mp3")).status);
        assertEquals(1, existing.length());
    }

    @Test
    public void deleteRemovesTheFileOrReportsThatItCannot() throws IOException
    {
        AudioCacheService service = host.start();
        String a = uri("a.mp3");
        String b = uri("b.mp3");
        String pathA = download(service, a);
        String pathB = download(service, b);
        host.broadcasts.clear();

        host.send(host.request(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, a));
        assertFalse(new File(pathA).exists());
        assertFalse(service.isCached(a));
        // The item goes to READY before the file is reported DELETED; the second broadcast carries
        // the removed path.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), host.events());
        assertEquals(pathA, host.broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        host.broadcasts.clear();
        blockDelete(pathB);
        // delete still returns true when the file cannot be removed; the failure arrives later as
        // an ERROR with the unable_to_delete_file message, and the item stays cached.
        assertTrue(service.delete(b));
        host.idle();
        assertEquals(Arrays.asList("ERROR"), host.events());
        assertEquals(host.app.getString(R.string.unable_to_delete_file, pathB), host.broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isCached(b));
    }

    @Test
    public void fillingTheCacheEvictsTheLeastRecentlyUsedFile()
    {
        AudioCacheService service = host.start();
        String a = uri("a.mp3");
        String pathA = download(service, a);
        String pathB = download(service, uri("b.mp3"));
        blockDelete(pathB);
        host.broadcasts.clear();

        // With a and b already held and a default size of N, N - 1 more keys make N + 1 items, so
        // exactly one is evicted: a, because b was used later.
        for(int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++)
            service.setItemProgress("k" + i, 0);
        host.idle();
        assertEquals(Arrays.asList("DELETED"), host.events());
        assertEquals(a, host.broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(new File(pathA).exists());
        assertFalse(service.isInCache(a));

        // One more key evicts b, whose blocked path cannot be deleted, so an ERROR follows; events
        // pile up because broadcasts were not cleared.
        service.setItemProgress("last", 0);
        host.idle();
        assertEquals(Arrays.asList("DELETED", "ERROR"), host.events());
        assertEquals(host.app.getString(R.string.unable_to_delete_file, pathB), host.broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void saveWritesThePrivateFileUnlessNothingChanged() throws IOException
    {
        AudioCacheService service = host.start();
        // The status change marks the cache as changed, so the first save writes the file.
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        host.idle();
        host.broadcasts.clear();

        host.send(host.request(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "a.cache"));
        assertEquals(Arrays.asList("SAVED"), host.events());
        assertEquals("a.cache", host.broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheItem.Status.QUEUED, AudioCacheLoader.read(host.app, "a.cache").lookup("k").status);

        // Nothing changed since the last save, so EXTRA_ONLY_IF_CHANGED skips the write and adds
        // no broadcast.
        host.send(host.request(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "a.cache").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertEquals(1, host.broadcasts.size());
    }

    @Test
    public void loadRegistersTheFilesCacheAndAMissingFileIsAnError() throws IOException
    {
        // The file is written before start, so it is there when the load request runs.
        writeCacheFile("a.cache", "k");
        host.start();

        host.send(host.request(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "a.cache"));
        // getCache returns the map registered under the file name, and a file that is missing is
        // never registered.
        assertTrue(AudioCacheService.getCache("a.cache").isDownloaded("k"));

        host.send(host.request(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "none.cache"));
        assertEquals(Arrays.asList("ERROR"), host.events());
        assertNull(AudioCacheService.getCache("none.cache"));
    }

    @Test
    public void switchingLoadsTheFileKeepsItemsChangedMeanwhileAndTagsLaterDownloads() throws IOException
    {
        writeCacheFile("a.cache", "old");
        AudioCacheService service = host.start();

        service.switchCache("a.cache", true);
        // Set before the host idles, while the load of a.cache is still pending; after LOADED both
        // the loaded item and this one are present.
        service.setItemStatus("new", CacheItem.Status.QUEUED);
        host.idle();
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "LOADED"), host.events());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("old").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("new").status);

        // the end of the download saves it into a.cache
        host.send(downloadRequest(uri("a.mp3")));
        // A download that ends while a.cache is current is saved into that file as its last step.
        assertEquals("SAVED", host.events().get(host.events().size() - 1));
        assertTrue(AudioCacheLoader.read(host.app, "a.cache").isDownloaded(uri("a.mp3")));
    }

    @Test
    public void mergingAnOlderFileJoinsItsItemsAndDeletesIt() throws IOException
    {
        writeCacheFile("old.cache", "old");
        AudioCacheService service = host.start();
        service.setItemStatus("current", CacheItem.Status.QUEUED);
        host.idle();
        host.broadcasts.clear();

        for(String fileName : new String[] {"old.cache", "gone.cache"}) {
            // AudioCacheLoader is started directly with the merge-and-delete extra, once for a
            // file that exists and once for one that doesn't; after each run the notfound_
            // preference for that name is true.
            host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, fileName)
                    .putExtra("com.ixbeto.misharyrashidquranmp3full.extra.MERGE_AND_DELETE", true));
            host.idle();
            assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + fileName, false));
        }

        // Only old.cache produces LOADED; the missing file adds no event.
        assertEquals(Arrays.asList("LOADED"), host.events());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("old").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("current").status);
        // After merging, the old file is deleted and never registered with getCache.
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        assertNull(AudioCacheService.getCache("old.cache"));
    }

    @Test
    public void aDownloadThatEndsAfterItsFileStoppedBeingCurrentIsWrittenIntoThatFile() throws IOException
    {
        AudioCacheService service = host.start();
        service.switchCache("a.cache", false);
        host.idle();
        String uri = uri("a.mp3");
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.broadcasts.clear();

        // The switch to b.cache is requested before the host idles, so the download ends after
        // a.cache stopped being current, and its result must still reach a.cache.
        service.download(uri, false, true, play);
        service.switchCache("b.cache", false);
        host.idle();

        List<String> events = host.events();
        assertTrue(events.toString(), events.contains("DOWNLOADED"));
        AudioCacheMap written = AudioCacheLoader.read(host.app, "a.cache");
        assertTrue(written.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, written.lookup(uri).status);
        // The path stored in a.cache must point to a file that holds the full download.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(written.getPath(uri)).toPath()));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals(0, notifications());
    }

    @Test
    public void stopReleasesTheReceiversAndSavesAChangedCache() throws IOException
    {
        AudioCacheService service = host.start();
        // Switching gives the service a file to save to; the status change below is made
        // afterwards and not idled, so only stop can write it.
        service.switchCache("s.cache", false);
        host.idle();
        service.setItemStatus("k", CacheItem.Status.QUEUED);

        host.stop();

        // Stopping unregisters all four service receivers and writes the changed cache to s.cache.
        assertEquals(0, serviceReceivers());
        assertEquals(CacheItem.Status.QUEUED, AudioCacheLoader.read(host.app, "s.cache").lookup("k").status);
    }
}
