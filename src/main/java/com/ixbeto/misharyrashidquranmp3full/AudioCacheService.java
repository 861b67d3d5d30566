package com.ixbeto.misharyrashidquranmp3full;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// audio cache service
// this class manages both the user requests to add audio files to the cache, plus
// the synchronization/loading/saving of the cache
public class AudioCacheService extends Service implements AudioCacheManager
{
    // cache maps
    private static Map<String, AudioCacheMap> cacheMaps;

    // delete listener to provide callback after files are deleted from cache
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // called when files are deleted - the file is then removed from the cache
        @Override
        public void onDeleted(String key, String fileAbsolutePath, boolean success) {
            // Reports the outcome of a delete requested by AudioCacheMap, as a DELETED or ERROR
            // broadcast.
            if(success)
                broadcastDeleted(key, fileAbsolutePath);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileAbsolutePath));
        }
    };

    // cache
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * "" means no cache file is selected. ACTION_SAVE_CACHE and ACTION_LOAD_CACHE fall back to
     * this name, and startSaver and loadFile ignore an empty name.
     */
    String currentFileName = "";

    // local broadcast manager
    LocalBroadcastManager localBroadcastManager;

    // notification manager and builder for foreground notifications
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // user-defined status listener
    private StatusListener listener;

    // status is also sent through local broadcasts - this helps with that
    private StatusListener statusListener = new StatusListener() {
        // Every status change stamps lastChangeTime. That is what makes hasChanged() true and
        // triggers a save when the last download ends or the service is destroyed.
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // note the modification since that's what matter for saving
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name string.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);

            localBroadcastManager.sendBroadcast(intent);

            // also notify attached listener
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    // broadcast receiver for cache saver
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or "" when none. startSaver drops a second request for this
     * same name. The saver's SAVED, CANCELLED and ERROR replies are honoured only when their file
     * name matches it.
     */
    private String saveFileName;
    /**
     * Set only when the saver confirms a save of saveFileName.
     */
    private long lastSaveTime;
    /**
     * Set by status changes and by completed loads or merges; compared with lastSaveTime.
     */
    private long lastChangeTime;

    // broadcast receiver for cache loader
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, or "" when none. loadFile drops a repeat request for this same
     * name, and the loader's replies are matched against it.
     */
    private String loaderFileName;

    // broadcast receiver for file downloader
    private FileDownloaderReceiver downloaderReceiver;

    // broadcast receiver for cache updates
    private AudioCacheUpdaterReceiver updaterReceiver;

    // set of uris with pending downloads
    private Set<String> pendingDownloads;

    // active downloads: when this is > 0, a foreground notification is displayed
    private int activeDownloads;

    // returns the default cache size
    static int getDefaultCacheSize()
    {
        // Capacity of each AudioCacheMap that this service and the loader create.
        return 1024;
    }

    // extensions of local broadcast actions sent by this component
    public static final String ACTION_ALREADY_IN_CACHE = "com.ixbeto.misharyrashidquranmp3full.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_ERROR = "com.ixbeto.misharyrashidquranmp3full.AudioCache.broadcast.ERROR";
    public static final String ACTION_DOWNLOADING = "com.ixbeto.misharyrashidquranmp3full.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.ixbeto.misharyrashidquranmp3full.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "com.ixbeto.misharyrashidquranmp3full.AudioCache.broadcast.DELETED";
    public static final String ACTION_SAVED = "com.ixbeto.misharyrashidquranmp3full.AudioCache.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.ixbeto.misharyrashidquranmp3full.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_STATUS_CHANGE = "com.ixbeto.misharyrashidquranmp3full.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_LOADED = "com.ixbeto.misharyrashidquranmp3full.AudioCache.broadcast.LOADED";

    // intent actions received by this component
    /**
     * ACTION_START only brings the service up; onStartCommand does nothing else for it.
     */
    public static final String ACTION_START = "com.ixbeto.misharyrashidquranmp3full.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.ixbeto.misharyrashidquranmp3full.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.ixbeto.misharyrashidquranmp3full.AudioCache.action.LOAD_CACHE";
    /**
     * Accepted by onStartCommand but has no effect there.
     */
    public static final String ACTION_SET_ITEM = "com.ixbeto.misharyrashidquranmp3full.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.ixbeto.misharyrashidquranmp3full.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.ixbeto.misharyrashidquranmp3full.AudioCache.action.DELETE";

    // constants
    public static final String EXTRA_FILENAME = "com.ixbeto.misharyrashidquranmp3full.extra.FILENAME";
    public static final String EXTRA_FILE = "com.ixbeto.misharyrashidquranmp3full.extra.FILE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.ixbeto.misharyrashidquranmp3full.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixbeto.misharyrashidquranmp3full.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.ixbeto.misharyrashidquranmp3full.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixbeto.misharyrashidquranmp3full.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.ixbeto.misharyrashidquranmp3full.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.ixbeto.misharyrashidquranmp3full.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.ixbeto.misharyrashidquranmp3full.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATUS = "com.ixbeto.misharyrashidquranmp3full.extra.STATUS";

    // shows the download notification in the foreground and counts the active download
    private void startDownloadForeground(Notification notification)
    {
        // increment counter of active downloads
        activeDownloads++;

        // The same id is used by notify() in the PROGRESS handler, so progress updates replace
        // this foreground notification instead of adding a new one.
        startForeground(R.id.audio_download_notification, notification);
    }

    // registers the cache
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        // check cache name
        if(fileName == null || fileName.length() <= 0)
            return;

        // check cache map
        if(cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if(cacheMaps == null)
            return;

        // add cache to the map
        if(cache != null)
            cacheMaps.put(fileName, cache);
        else
            cacheMaps.remove(fileName);
    }

    private static void markNotFound(Context context, String fileName)
    {
        // check file name
        if(fileName == null || fileName.length() <= 0)
            return;

        // open shared prefs
        SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if(sharedPreferences == null)
            return;

        // set the pref
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if(editor != null) {
            // One flag per file name; for example, "x.cache" gives the key "notfound_x.cache".
            // This method only ever sets the flag to true.
            editor.putBoolean("notfound_" + fileName, true);
            // apply() writes in the background, so the flag is visible in memory at once but may
            // reach disk later.
            editor.apply();
        }
    }

    // starts saver if necessary
    private void startSaver(String fileName, AudioCacheMap cache)
    {
        // check file name
        if(fileName == null || fileName.length() <= 0 || cache == null)
            return;

        // if a save is already ongoing for the given file, ignore the request
        if(fileName.equals(saveFileName))
            return;

        // create intent
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // register cache
        registerCache(fileName, cache);

        // put file name
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

        // save file name
        saveFileName = fileName;

        // start service
        ContextCompat.startForegroundService(this, intent);
    }

    // returns the cache map for the given file, or null
    public static AudioCacheMap getCache(String fileName)
    {
        // check name
        if(fileName == null || fileName.length() <= 0)
            return null;

        // check maps object
        if(cacheMaps == null)
            return null;

        // return
        return cacheMaps.get(fileName);
    }

    // saves the cache if it has changed
    private void saveIfChanged()
    {
        // check modification
        if(hasChanged()) {
            // With an empty currentFileName, startSaver returns without saving. lastSaveTime then
            // stays put and hasChanged() stays true.
            startSaver(currentFileName, cache);
        }
    }

    // broadcasts that an item has already been downloaded to cache
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    // returns true if cache has changed since last save
    private boolean hasChanged()
    {
        // Both times come from System.currentTimeMillis(). Example: a change at 1000 and a
        // confirmed save at 1500 give false; another change at 1600 gives true again. lastSaveTime
        // moves only when the saver reports SAVED for saveFileName.
        return lastChangeTime > lastSaveTime;
    }

    // return the included binder, which allows for direct interface with the service
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this service instance.
        return new LocalBinder<>(this);
    }

    // returns a notification builder
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            // The channel id must match the channel created in onCreate on Android O and later.
            // The builder is kept and reused, so values such as the progress bar carry over
            // between builds until they are set again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // on create handler
    @Override
    public void onCreate() {
        super.onCreate();

        // initialize broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // initialize notification manager and builder
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Below that, the channel id given to
        // the builder has no effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create notification channel
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET keeps the download notification off the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            // register channel
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create cache if necessary
        if(cache == null || cache == AudioCacheMap.DEFAULT)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        // assign status listener to cache
        cache.statusListener = statusListener;

        // create and register receiver for file downloads
        if(downloaderReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
            // arrive. These action strings must match the ones FileDownloader sends.
            IntentFilter inFilter = new IntentFilter("com.ixbeto.misharyrashidquranmp3full.FileDownloader.broadcast.DOWNLOADED");
            inFilter.addAction("com.ixbeto.misharyrashidquranmp3full.FileDownloader.broadcast.DOWNLOADING");
            inFilter.addAction("com.ixbeto.misharyrashidquranmp3full.FileDownloader.broadcast.PROGRESS");
            inFilter.addAction("com.ixbeto.misharyrashidquranmp3full.FileDownloader.broadcast.CANCELLED");
            inFilter.addAction("com.ixbeto.misharyrashidquranmp3full.FileDownloader.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, inFilter);
        }

        // create and register receiver for file saves
        if(saverReceiver == null) {
            IntentFilter inFilter = new IntentFilter("com.ixbeto.misharyrashidquranmp3full.AudioCacheSaver.broadcast.SAVED");
            inFilter.addAction("com.ixbeto.misharyrashidquranmp3full.AudioCacheSaver.broadcast.CANCELLED");
            inFilter.addAction("com.ixbeto.misharyrashidquranmp3full.AudioCacheSaver.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, inFilter);
                // Registration and the reset of saveFileName go together, so a fresh instance
                // starts with no save in progress.
                saveFileName = "";
            }
        }

        // create and register receiver for file loads
        if(loaderReceiver == null) {
            IntentFilter inFilter = new IntentFilter("com.ixbeto.misharyrashidquranmp3full.AudioCacheLoader.broadcast.LOADED");
            inFilter.addAction("com.ixbeto.misharyrashidquranmp3full.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            inFilter.addAction("com.ixbeto.misharyrashidquranmp3full.AudioCacheLoader.broadcast.CANCELLED");
            inFilter.addAction("com.ixbeto.misharyrashidquranmp3full.AudioCacheLoader.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, inFilter);
                loaderFileName = "";
            }
        }

        // create and register receiver for cache updates
        if(updaterReceiver == null) {
            IntentFilter inFilter = new IntentFilter("com.ixbeto.misharyrashidquranmp3full.AudioCacheUpdater.broadcast.SAVED");
            inFilter.addAction("com.ixbeto.misharyrashidquranmp3full.AudioCacheUpdater.broadcast.CANCELLED");
            inFilter.addAction("com.ixbeto.misharyrashidquranmp3full.AudioCacheUpdater.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, inFilter);
        }
    }

    // on destroy handler
    @Override
    public void onDestroy() {

        // release file downloader receiver
        if(downloaderReceiver != null) {
            // All receivers are unregistered before the final saveIfChanged below. This instance
            // therefore never hears the SAVED, CANCELLED or ERROR result of that last save.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // release file saver receiver
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }

        // release file loader receiver
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }

        // release updater receiver
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cache if it has changed
        saveIfChanged();

        // disconnect cache
        if(cache != null) {
            // The cache can stay reachable through the static cacheMaps after this service is
            // gone. Detaching the listeners keeps later status changes and deletions from calling
            // into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here on, every cache-backed getter returns its empty default.
        cache = null;

        // call super
        super.onDestroy();
    }

    // executed when the service is requested to download a file
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // get action
        String action = intent.getAction();

        // on reload
        if(action.equals(ACTION_START))
        {
            // nothing to do
        }

        // save cache
        else if(action.equals(ACTION_SAVE_CACHE))
        {
            // extract file name
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            // check default
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            // check if should skip save
            if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged())
                save(fileName);
        }

        // load cache
        else if(action.equals(ACTION_LOAD_CACHE))
        {
            // extract file name
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            // check default
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            // load cache
            loadFile(fileName);
        }

        // set status
        else if(action.equals(ACTION_SET_ITEM))
        {
            // nothing to do
        }
        
        // download item
        else if(action.equals(ACTION_DOWNLOAD))
        {
            // get data
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A missing extra means no overwrite, so an existing cached file is reused.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // May be null; download() then sends no autoplay intent to the downloader.
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // start download
            download(uri, overwrite, autoplay, autoPlayIntent);
        }

        // delete item
        else if(action.equals(ACTION_DELETE))
        {
            // get data
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            // perform deletion
            delete(uri);
        }

        // request not to be restarted
        return START_NOT_STICKY;
    }

    // low memory handler
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // component removed handler
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // unbind handler
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    // saves the current cache
    final void save(String fileName) {

        // start saver on the current cache
        startSaver(fileName, cache);
    }

    // sets the progress of a cache item
    public final void setItemProgress(String key, int progress) {

        // set progress in cache
        if(cache != null)
            cache.setProgress(key, progress);
    }

    // sets the progress and status of a cache item
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {

        // set progress in cache
        if(cache != null)
            cache.setProgressStatus(key, progress, status);
    }

    // sets the status of a cache item
    public final void setItemStatus(String key, CacheItem.Status status) {

        // set status in cache
        if(cache != null)
            cache.setStatus(key, status);
    }

    // broadcasts that a file was downloaded
    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    // switches the current cache
    final void switchCache(String fileName, boolean copyCache)
    {
        // attempt to load cache from memory
        AudioCacheMap newCache = getCache(fileName);
        // No map is registered under fileName yet. The placeholder becomes current at once, so
        // items changed during the load do not touch the previous cache. The loader's LOADED reply
        // later switches to the registered map.
        if(newCache == null)
        {
            // create a new cache - this is needed while we load the file,
            // to ensure the current cache is not modified as the new one is loaded
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // The listener goes onto the placeholder before it is registered and loaded, so status
            // changes made during the load still stamp lastChangeTime and are broadcast.
            cache.statusListener = statusListener;

            // register cache right away
            registerCache(fileName, cache);

            // begin load of file
            loadFile(fileName);
        }

        // if the new cache exists, switch
        else
        {
            // set listeners
            newCache.deleteListener = deleteListener;
            // The listeners are moved onto the registered map before it replaces the current
            // cache.
            newCache.statusListener = statusListener;

            // before switching, add items from the previous cache, if required
            if(copyCache && cache != null && newCache != cache)
                newCache.merge(cache);

            // change cache reference
            cache = newCache;
        }

        // change file name
        currentFileName = fileName;
    }

    // starts download of given file
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // check if download of file is pending
        if(isPending(uri))
            return true;

        // require uri and cache
        if(cache == null || uri == null || uri.length() <= 0)
            return false;

        // if file already exists, and we are not forcing overwrite, merely set it in the cache
        if(!overwrite && cache.isDownloaded(uri)) {
            // The downloaded flag alone is not enough. The file must still exist at the stored
            // path, or the request falls through to a fresh download.
            String path = cache.getPath(uri);
            // When overwrite is true, or the file is gone, this shortcut is skipped and the uri is
            // downloaded again.
            if(new File(path).exists()) {
                // set the file as ready
                cache.setStatus(uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }

        // must have connectivity
        if(!NetworkUtil.isConnected())
            return false;

        // start download notification
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // A pending uri, an empty uri, a file still in cache and a missing network all returned
        // above. Those requests therefore neither start the notification nor raise
        // activeDownloads, which only the end of a download lowers.
        startDownloadForeground(notification);

        // change item in cache to QUEUED state
        cache.setStatus(uri, CacheItem.Status.QUEUED);

        // make sure that cache dir exists
        new File(cache.getDirectory()).mkdirs();

        // generate a file name to download to
        String downloadPath = cache.createDownloadPath(uri);
        // The path is stored before the downloader starts, and it is read back below for
        // EXTRA_TO_PATH.
        cache.setPath(uri, downloadPath);

        // create download request and execute it
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
        intent.putExtra("com.ixbeto.misharyrashidquranmp3full.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        // Tags the request with the cache file that is current now. FileDownloaderReceiver
        // compares this tag to currentFileName to decide whether to update this cache or hand the
        // result to AudioCacheUpdater. The cache may have been switched by the time the download
        // ends.
        intent.putExtra("com.ixbeto.misharyrashidquranmp3full.extra.AUDIO_CACHE_FILENAME", currentFileName);
        // Wall-clock time when the request was built, sent along with the request.
        intent.putExtra("com.ixbeto.misharyrashidquranmp3full.extra.TIMESTAMP", System.currentTimeMillis());

        if(autoplayIntent != null)
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);

        // ask the downloader to avoid overwriting the destination
        intent.putExtra(EXTRA_OVERWRITE, false);

        // ask the downloader to stop if it detects that the content type of the response is an HTML page; this would
        // indicate an HTTP error as an audio file should not use this content type
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // An HTML response to an audio request is taken as an HTTP error page, so the downloader
        // is asked to stop on it.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.ixbeto.misharyrashidquranmp3full.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // start service to perform download
        startService(intent);

        // mark download as pending
        addPendingDownload(uri);

        // done
        return true;
    }

    // returns the directory that contains audio files stored in cache, or ""
    public final String getCacheDirectory()
    {
        // check
        if(cache != null)
            return cache.getDirectory();

        // if no cache, return empty
        return "";
    }

    /**
     * Starts the loader for fileName unless the name is empty or already loading. The reply comes
     * back through AudioCacheLoaderReceiver.
     */
    final void loadFile(String fileName) {

        // check file name
        if(fileName == null || fileName.length() <= 0)
            return;

        // if a load is already ongoing for the given file, ignore the request
        if(fileName.equals(loaderFileName))
            return;

        // create intent
        Intent intent = new Intent(this, AudioCacheLoader.class);

        // put file name
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

        // save file name
        loaderFileName = fileName;

        // start service
        startService(intent);

        // mark the pending file name as loaded
        if(fileName.equals(pendingLoadFileName))
            pendingLoadFileName = "";
    }

    // file name of a load that is waiting to be started
    private String pendingLoadFileName = "";

    final void broadcastDeleted(String uri, String path) {

        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    // sets whether an item is downloaded
    public final void setItemFlag(String key, boolean downloaded)
    {
        if(cache != null)
            cache.setDownloaded(key, downloaded);
    }

    /**
     * Carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to a specific key, with a readable message.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, key);

        localBroadcastManager.sendBroadcast(intent);
    }

    // marks a download as pending
    private void addPendingDownload(String link) {

        // add key to pending download set, so that we know that the download is in progress
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        // ArraySet keeps one entry per uri. The DOWNLOADING event adding the same uri again does
        // not create a second entry.
        pendingDownloads.add(link);
    }

    // returns true if the given file has a pending download request
    final boolean isPending(String link) {

        // Null set or null link both mean not pending.
        return pendingDownloads != null && link != null && pendingDownloads.contains(link);
    }

    // puts a download request on queue
    public final boolean queueDownload(String uri)
    {
        // A plain request: no overwrite, no autoplay and no autoplay intent.
        return download(uri, false, false, null);
    }

    // deletes the given item
    public final boolean delete(String key) {

        // Returns false unless there is a cache, a non-empty key, connectivity and a downloaded
        // item. It returns true even when the stored path is empty and nothing is done.
        if(cache != null && key != null && key.length() > 0 && NetworkUtil.isConnected() && cache.isDownloaded(key)) {
            // grab path to file
            final String path = cache.getPath(key);
            if(path != null && path.length() > 0) {
                // check if the file exists
                File deleteFile = new File(path);
                if(deleteFile.exists()) {
                    // create file delete task
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onComplete(boolean result) {
                                // This callback runs after the task finishes and reads the cache
                                // field at that moment. If switchCache ran in between, the update
                                // goes to whichever cache is current then.
                                if(result) {
                                    // no longer cached
                                    cache.setDownloaded(key, false);

                                    // set the state to ready
                                    cache.setStatus(key, CacheItem.Status.READY);

                                    // broadcast deletion
                                    broadcastDeleted(key, path);
                                }
                                else
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        });

                    // start task execution asynchronously
                    deleteTask.execute(path);
                }

                // otherwise simply imply the deletion was successful
                else {
                    // no longer cached
                    cache.setDownloaded(key, false);

                    // set the state to ready
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }

            // done
            return true;
        }

        // could not execute
        return false;
    }

    // get item
    public final CacheItem getItem(String key)
    {
        // Without a cache, an empty item is returned instead of null.
        if(cache != null)
            return cache.lookup(key);
        return CacheItem.empty();
    }

    // returns true if the given item is known to the cache
    public final boolean isInCache(String key)
    {
        if(cache != null)
            return cache.contains(key);
        return false;
    }

    // returns true if the given item is in cache
    public final boolean isCached(String key)
    {
        if(cache != null)
            return cache.isDownloaded(key);
        return false;
    }

    // returns the path for the given item, or ""
    public final String getCachePath(String key)
    {
        if(cache != null)
            return cache.getPath(key);
        return "";
    }

    // returns the filename for the given item key, or ""
    public final String getFileName(String key)
    {
        if(cache != null)
            return cache.fileNameOf(key);
        return "";
    }

    // broadcasts the file that has been loaded
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast receiver for cache load
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // handler
        @Override
        public void onReceive(Context context, Intent intent) {
            // get action
            String action = intent.getAction();

            // loaded?
            if("com.ixbeto.misharyrashidquranmp3full.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // get the file name
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // ensure file was loaded successfully
                if(fileName != null && fileName.length() > 0)
                {
                    // the loaded cache is to be merged into the current one
                    if(intent.getBooleanExtra("com.ixbeto.misharyrashidquranmp3full.extra.MERGE_AND_DELETE", false)) {
                        // if the loaded cache has already been loaded into memory, set this as the currently
                        // loaded one
                        boolean merged = false;
                        // Merging the file that is already current is skipped.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            // attempt to load cache from memory
                            AudioCacheMap newCache = AudioCacheService.getCache(fileName);
                            // The merge runs only when the loaded file's cache is already
                            // registered in cacheMaps. Otherwise merged stays false and nothing is
                            // broadcast. The current cache's items go into the loaded map, and
                            // that map then becomes the current cache under currentFileName.
                            if (newCache != null) {
                                // set listeners
                                newCache.deleteListener = deleteListener;
                                // The listeners are moved over before the switch, so changes
                                // during the merge are reported.
                                newCache.statusListener = statusListener;

                                // add current content to the loaded cache, but only if the source cache is not the same
                                if (newCache != cache && cache != null)
                                    newCache.merge(cache);

                                // switch cache
                                cache = newCache;

                                // register current cache
                                AudioCacheService.registerCache(currentFileName, cache);

                                // if the file exists, delete it
                                File fileToDelete = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                final String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    // create file delete task
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                            // nothing to do once the merged file is deleted
                                        }
                                    });

                                    // start task execution asynchronously
                                    deleteTask.execute(path);
                                }

                                // the file has been merged: mark it so that it won't be merged again in the future
                                markNotFound(AudioCacheService.this, fileName);

                                // also, remove the cache from the in memory cache
                                if(fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                // signal that the cache has been merged
                                merged = true;
                            }
                        }

                        // broadcast the loaded status
                        if(merged) {
                            // mark the cache as changed
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast that the cache was loaded
                            broadcastLoaded(fileName);
                        }
                    }

                    // check if the loaded file corresponds to current file name
                    else if(fileName.equals(currentFileName))
                    {
                        // switch cache
                        switchCache(fileName, true);

                        // mark the pending file name as loaded
                        if(fileName.equals(pendingLoadFileName))
                            pendingLoadFileName = "";

                        // mark the cache as changed
                        lastChangeTime = System.currentTimeMillis();

                        // broadcast that the cache was loaded
                        broadcastLoaded(fileName);

                        // when the load is complete, the current loader filename can be cleared
                        loaderFileName = "";
                    }
                }
            }

            // cancelled ?
            else if("com.ixbeto.misharyrashidquranmp3full.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // get the file name
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // ensure we received a file name, and this is actually the file name we were waiting for from the loader service
                if(fileName != null && fileName.equals(loaderFileName))
                {
                    // broadcast that the request was cancelled
                    broadcastCancelled(fileName);

                    // when the load is cancelled, the current loader filename can be cleared
                    loaderFileName = "";
                }

            }

            // not found?
            else if("com.ixbeto.misharyrashidquranmp3full.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a merge load, a missing file is only flagged. No error is broadcast and
                // loaderFileName is left untouched.
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // check if we should merge a cache
                if(intent.getBooleanExtra("com.ixbeto.misharyrashidquranmp3full.extra.MERGE_AND_DELETE", false))
                {
                    // mark the file as not found and to be ignored in the future
                    markNotFound(AudioCacheService.this, fileName);
                }

                // ensure we received a file name, and this is actually the file name we were waiting for from the loader service
                else if(fileName != null && fileName.equals(loaderFileName))
                {
                    // broadcast error
                    broadcastError();

                    // when the file is not found, the current loader filename can be cleared
                    loaderFileName = "";
                }
            }

            // error ?
            else if("com.ixbeto.misharyrashidquranmp3full.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // get the file name
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // ensure we received a file name, and this is actually the file name we were waiting for from the loader service
                // disregard errors from merge loads
                if(!intent.getBooleanExtra("com.ixbeto.misharyrashidquranmp3full.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loaderFileName))
                {
                    // broadcast error
                    broadcastError();

                    // when there is an error loading, the current loader filename can be cleared
                    loaderFileName = "";
                }
            }
        }
    }

    // broadcasts the file that has been cancelled
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast receiver for cache save
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // handler
        @Override
        public void onReceive(Context context, Intent intent) {
            // get action
            String action = intent.getAction();

            // saved?
            if("com.ixbeto.misharyrashidquranmp3full.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // get the file name
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // ensure we received a file name, and this is actually the file name we were waiting for from the saver service
                if(fileName != null && fileName.equals(saveFileName))
                {
                    // mark last time we saved
                    lastSaveTime = System.currentTimeMillis();

                    // broadcast that we saved
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(ACTION_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, fileName);

                    localBroadcastManager.sendBroadcast(saveIntent);

                    // when the save is complete, the save filename can be cleared
                    saveFileName = "";

                    // if waiting on a load, start load
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // A load waiting in pendingLoadFileName starts only after the save ends,
                        // whether it saved, was cancelled or failed. The same step is repeated in
                        // the other two branches.
                        loadFile(pendingLoadFileName);
                        // loadFile already clears this when the names match. It is cleared here in
                        // any case, so a skipped repeat load is not retried.
                        pendingLoadFileName = "";
                    }
                }
            }

            // cancelled ?
            else if("com.ixbeto.misharyrashidquranmp3full.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // get the file name
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // ensure we received a file name, and this is actually the file name we were waiting for from the saver service
                if(fileName != null && fileName.equals(saveFileName))
                {
                    // broadcast that the request was cancelled
                    broadcastCancelled(fileName);

                    // when the save is cancelled, the save filename can be cleared
                    saveFileName = "";

                    // if waiting on a load, start load
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // Cleared whether or not loadFile started the load.
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            }

            // error ?
            else if("com.ixbeto.misharyrashidquranmp3full.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // get the file name
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // ensure we received a file name, and this is actually the file name we were waiting for from the saver service
                if(fileName != null && fileName.equals(saveFileName))
                {
                    // broadcast error
                    broadcastError();

                    // when there is an error saving, the save filename can be cleared
                    saveFileName = "";

                    // if waiting on a load, start load
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // Cleared whether or not loadFile started the load.
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    // broadcast receiver for downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // handler
        @Override
        public void onReceive(Context context, Intent intent) {

            // grab download request
            String action = intent.getAction();

            // get cache file name
            String intentCacheFileName = intent.getStringExtra("com.ixbeto.misharyrashidquranmp3full.extra.AUDIO_CACHE_FILENAME");

            // determine if the download belongs to the current cache
            boolean currentFile = intentCacheFileName != null && intentCacheFileName.equals(currentFileName);

            // called when a file starts downloading
            if("com.ixbeto.misharyrashidquranmp3full.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // grab the uri that is being downloaded
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                // Only events for a request started under the current cache file, or for a uri
                // this cache already knows, change this cache. Other events are ignored here.
                if(from != null && from.length() > 0 && (currentFile || cache.contains(from)))
                {
                    // the file has started downloading
                    String to = intent.getStringExtra(EXTRA_TO_PATH);

                    // set the item as downloading
                    cache.setStatus(from, CacheItem.Status.DOWNLOADING);

                    // add the item to the pending downloads
                    addPendingDownload(from);

                    // broadcast that the file is downloading
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(ACTION_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, from);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, to);

                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // called when a file has completed downloading
            if("com.ixbeto.misharyrashidquranmp3full.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {

                // grab the uri that has completed downloading
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                // For a request tagged with another cache file whose uri this cache also contains,
                // both blocks below run. This cache is marked downloaded, and the
                // AudioCacheUpdater is also started for the other file.
                if(from != null && from.length() > 0) {

                    // ensure the download belongs to the current cache or is known to it
                    if(currentFile || cache.contains(from)) {
                        // the file has completed downloading
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        // mark the item as downloaded in the cache
                        cache.setDownloaded(from, true);

                        // mark the state as done
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        // continue autoplay if required
                        if(intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            // grab the play request
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            // send the pending intent
                            if (autoPlayIntent != null)
                                try {
                                    // CanceledException is thrown when the sender has cancelled
                                    // the PendingIntent; autoplay is then silently skipped.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                        }

                        // get number of active items before processing
                        boolean updateForegroundStatus = currentFile || isPending(from);

                        // remove item from pending downloads
                        if (pendingDownloads != null) {
                            // isPending(from) was read just above, before this removal. Read after
                            // it, it would always be false for this uri and the foreground counter
                            // would never go down.
                            pendingDownloads.remove(from);
                            // An empty set is dropped to null. addPendingDownload recreates it,
                            // and isPending treats null as "nothing pending".
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // broadcast that the file has downloaded
                        broadcastDownloaded(from, to);

                        // update active download if necessary
                        if (updateForegroundStatus) {
                            // decrement active downloads
                            activeDownloads--;

                            // stop foreground if there are no active downloads
                            if (activeDownloads <= 0) {
                                // Clamped so that a surplus of end events over starts cannot leave
                                // a negative count for the next download to start from.
                                activeDownloads = 0;
                                // Saves happen when the last active download ends, so a burst of
                                // downloads leads to one save rather than one per item. The true
                                // argument to stopForeground removes the notification as well.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // if the broadcast does not belong to current cache, route its
                    // notification to the correct updater
                    if(!currentFile) {
                        // the file has completed downloading to the given location
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        // ignore events with missing from/to
                        if(intentCacheFileName == null || intentCacheFileName.length() <= 0 ||
                                from == null || from.length() <= 0 || to == null || to.length() <= 0)
                            return;

                        // create intent to set downloaded status in updater, and put it as foreground service
                        Intent updaterIntent = new Intent("com.ixbeto.misharyrashidquranmp3full.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                     null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class);

                        // copy extras
                        if(intent != null)
                            updaterIntent.putExtras(intent.getExtras());

                        // put extras
                        updaterIntent.putExtra("com.ixbeto.misharyrashidquranmp3full.extra.AUDIO_CACHE_FILENAME", intentCacheFileName);
                        // All downloader extras were copied above, including the autoplay flag and
                        // intent. The updater's SAVED reply can then resume autoplay. Key and path
                        // are added again under the names the updater reads.
                        updaterIntent.putExtra("com.ixbeto.misharyrashidquranmp3full.extra.KEY", from);
                        updaterIntent.putExtra("com.ixbeto.misharyrashidquranmp3full.extra.PATH", to);

                        // start the service
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // update the notification progress
            else if("com.ixbeto.misharyrashidquranmp3full.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // grab the uri that is being downloaded
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if(from != null && from.length() > 0 && (currentFile || cache.contains(from)))
                {
                    // extract bytes and total bytes
                    long bytes = intent.getLongExtra("com.ixbeto.misharyrashidquranmp3full.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.ixbeto.misharyrashidquranmp3full.extra.TOTAL_BYTES", 0L);

                    // get the to path
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = "";
                    if(path != null) {
                        // Takes the part after the last separator, trying '/' before '\\'.
                        // Examples: "/a/b/c.mp3" gives "c.mp3", "C:\\a\\c.mp3" gives "c.mp3",
                        // "c.mp3" stays "c.mp3".
                        int pos = path.lastIndexOf('/');
                        if (pos < 0)
                            pos = path.lastIndexOf('\\');
                        if (pos >= 0)
                            fileName = path.substring(pos + 1);
                        else
                            fileName = path;
                    }

                    // set progress in notification
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) bytes, false)
                        .build();

                    // update notification with latest progress
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // called when a download has been cancelled
            else if("com.ixbeto.misharyrashidquranmp3full.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // grab the uri of the cancelled download
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancelled item stays in the cache with status CANCELLED.
                if(from != null && from.length() > 0 && (currentFile || cache.contains(from)))
                {
                    // update cache
                    cache.setStatus(from, CacheItem.Status.CANCELLED);

                    // update active download if necessary
                    boolean updateForegroundStatus = currentFile || isPending(from);

                    // remove item from pending downloads
                    if(pendingDownloads != null) {
                        // Removed after updateForegroundStatus was read, for the same reason as in
                        // the DOWNLOADED branch.
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // update active download if necessary

                    if(updateForegroundStatus) {
                        // decrement active downloads
                        activeDownloads--;

                        // stop foreground if there are no active downloads
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // The cache is saved before the notification is dropped, as in the
                            // other end-of-download paths.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // called when a download has failed
            else if("com.ixbeto.misharyrashidquranmp3full.FileDownloader.broadcast.ERROR".equals(action))
            {
                // grab the uri of the failed download
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                // Same acceptance rule as the DOWNLOADING, PROGRESS and CANCELLED events.
                if(from != null && from.length() > 0 && (currentFile || cache.contains(from)))
                {
                    // update cache
                    cache.setStatus(from, CacheItem.Status.ERROR);

                    // an error message may be available
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With no message from the downloader, the generic error broadcast with an
                    // empty file is sent instead.
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        // broadcast error
                        broadcastErrorMessage(from, errorMessage);
                    }
                    else
                        broadcastError();

                    // update active download if necessary
                    boolean updateForegroundStatus = currentFile || isPending(from);

                    // remove item from pending downloads
                    if(pendingDownloads != null) {
                        // Removed after updateForegroundStatus was read, so a pending uri still
                        // lowers the counter.
                        pendingDownloads.remove(from);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // update active download if necessary

                    if(updateForegroundStatus) {
                        // decrement active downloads
                        activeDownloads--;

                        // stop foreground if there are no active downloads
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // broadcast receiver for cache updates
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // handler
        @Override
        public void onReceive(Context context, Intent intent) {
            // grab download request
            String action = intent.getAction();

            // saved?
            if("com.ixbeto.misharyrashidquranmp3full.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // grab the key of the item that has completed downloading
                String downloadedFrom = intent.getStringExtra("com.ixbeto.misharyrashidquranmp3full.extra.KEY");
                // Results from the updater belong to other cache files. Only isPending decides
                // whether the foreground counter goes down; currentFile plays no part here.
                if(downloadedFrom != null && downloadedFrom.length() > 0)
                {

                    // extract to path
                    String to = intent.getStringExtra("com.ixbeto.misharyrashidquranmp3full.extra.PATH");

                    // continue autoplay if required
                    if(intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        // grab the play request
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        // send the pending intent
                        if(autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // get number of active items before processing
                    boolean updateForegroundStatus = isPending(downloadedFrom);

                    // remove item from pending downloads
                    if(pendingDownloads != null) {
                        // Removed after isPending was read above, so the counter update below
                        // still sees the uri as pending.
                        pendingDownloads.remove(downloadedFrom);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // broadcast that the file has downloaded
                    broadcastDownloaded(downloadedFrom, to);

                    // update active download if necessary
                    if(updateForegroundStatus) {
                        // decrement active downloads
                        activeDownloads--;

                        // stop foreground if there are no active downloads
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // cancelled ?
            else if("com.ixbeto.misharyrashidquranmp3full.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // grab the key of the item
                String downloadedFrom = intent.getStringExtra("com.ixbeto.misharyrashidquranmp3full.extra.KEY");
                if(downloadedFrom != null && downloadedFrom.length() > 0) {

                    // get number of active items before processing
                    boolean updateForegroundStatus = isPending(downloadedFrom);

                    // remove item from pending downloads
                    if (updateForegroundStatus) {
                        // On cancel or error from the updater, nothing changes unless the key is
                        // pending. No broadcast is sent in either case.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadedFrom);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // decrement active downloads
                        activeDownloads--;

                        // stop foreground if there are no active downloads
                        if (activeDownloads <= 0) {
                            // Clamped as in the downloader branches.
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

            // error?
            else if("com.ixbeto.misharyrashidquranmp3full.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // grab the key of the item
                String downloadedFrom = intent.getStringExtra("com.ixbeto.misharyrashidquranmp3full.extra.KEY");
                if(downloadedFrom != null && downloadedFrom.length() > 0) {

                    // get number of active items before processing
                    boolean updateForegroundStatus = isPending(downloadedFrom);

                    // remove item from pending downloads
                    if (updateForegroundStatus) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadedFrom);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // decrement active downloads
                        activeDownloads--;

                        // stop foreground if there are no active downloads
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
