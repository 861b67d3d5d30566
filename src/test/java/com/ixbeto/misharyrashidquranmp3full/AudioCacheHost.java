/*
 * Builds AudioCacheService with Robolectric and stands in for the system around it. Each request
 * goes in through send(), and idle() then loops: it drains the main looper, runs queued AsyncTask
 * work, creates or reuses each service the code starts, and waits for worker threads. The loop
 * ends once all of these are quiet and no self-stopped service is left to destroy. A receiver
 * registered in the constructor records every AudioCacheService broadcast in order, and run()
 * prints them and the items they name.
 */
package com.ixbeto.misharyrashidquranmp3full;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

// host
// plays the rest of the Android system around AudioCacheService in Robolectric: it creates the
// service and sends ACTION_START, sends it requests, starts each service that the code asks for,
// runs the loopers until all is quiet, and records the service's broadcasts. Robolectric runs it
// from the command line (see README.md), not in the default test run:
//   mvn -B -q test -Dtest=AudioCacheHost -Drequests="download http://127.0.0.1:8000/a.mp3 save a.cache"
// Requests are pairs: download URI, delete URI, save FILENAME, load FILENAME.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost
{
    // the broadcasts of AudioCacheService
    static final String BROADCAST = "com.ixbeto.misharyrashidquranmp3full.AudioCache.broadcast.";
    /**
     * The filter is built from these names, so an event left out here is not recorded.
     */
    static final String[] EVENTS = {"ALREADY_IN_CACHE", "ERROR", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "CANCELLED", "STATUS_CHANGE", "LOADED"};

    // longest wait for the app to become quiet
    static final long TIMEOUT = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    // AsyncTask work, run by idle()
    private final PausedExecutorService asyncTasks = new PausedExecutorService();

    // services started by the code, by class name
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Each start gets a new id, as on Android, so an IntentService stopping itself with the id of
     * the request it just handled stays up while later requests are queued.
     */
    private int startId;

    public AudioCacheHost()
    {
        // a new process: no registered caches or receivers are left from an earlier run
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Static fields outlive an instance of this class, so the registered caches and the
        // broadcast manager, which holds the receivers of earlier runs, are reset before anything
        // uses them.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // FileDeleteTask and other AsyncTasks go to the paused executor, so their work runs only
        // when idle() calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        // as on Android, java.io.tmpdir is the app's cache folder
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());

        IntentFilter filter = new IntentFilter();
        for(String event : EVENTS)
            filter.addAction(BROADCAST + event);
        // A filter matches only intents whose categories it all holds, so broadcasts that carry
        // CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    // creates the service and sends it ACTION_START
    AudioCacheService start()
    {
        // create() runs onCreate only; ACTION_START goes through onStartCommand like any other
        // request.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        send(request(AudioCacheService.ACTION_START));
        return service;
    }

    // destroys the service
    void stop()
    {
        controller.destroy();
        // Work that onDestroy posted runs before stop returns.
        idle();
    }

    // returns a request to the service
    Intent request(String action)
    {
        return new Intent(app, AudioCacheService.class).setAction(action);
    }

    // sends a request to the service and waits until all is quiet
    void send(Intent request)
    {
        // startCommand runs onStartCommand directly on this thread, and idle() then runs
        // everything that follows from it.
        controller.withIntent(request).startCommand(0, ++startId);
        idle();
    }

    // binds to the service as a client does
    @SuppressWarnings("unchecked")
    AudioCacheManager bind()
    {
        // onBind returns the LocalBinder that the service builds, and its getService gives the
        // manager a client would use.
        return ((LocalBinder<AudioCacheManager>) service.onBind(request(null))).getService();
    }

    // the recorded broadcasts as "EVENT" or "STATUS_CHANGE STATUS"
    List<String> events()
    {
        List<String> events = new ArrayList<>();
        for(Intent intent : broadcasts) {
            // Strips the prefix: a STATUS_CHANGE broadcast whose STATUS extra is DOWNLOADING
            // becomes "STATUS_CHANGE DOWNLOADING".
            String event = intent.getAction().substring(BROADCAST.length());
            String status = intent.getStringExtra("com.ixbeto.misharyrashidquranmp3full.extra.STATUS");
            events.add(status != null ? event + " " + status : event);
        }
        return events;
    }

    // runs the main looper, the services that the code started and AsyncTask work until nothing
    // is left to do, then destroys the services that stopped themselves
    void idle()
    {
        // Each call to idle() gets its own deadline, so the limit applies to one request's work,
        // not to the whole run.
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while(true) {
            // Runs pending main-thread work, which includes local broadcast delivery and AsyncTask
            // completions.
            shadowOf(Looper.getMainLooper()).idle();
            // Running a task posts its onPostExecute to the main looper, which the next pass runs.
            asyncTasks.runAll();
            Intent next = shadowOf(app).getNextStartedService();
            // A newly started service may start more work, so quiet is judged only on a pass that
            // started none: no worker looper busy, the main looper idle and no AsyncTask queued.
            // Otherwise the loop sleeps a millisecond so worker threads can progress.
            if(next != null)
                startService(next);
            else if(backgroundIdle() && shadowOf(Looper.getMainLooper()).isIdle() && !asyncTasks.hasQueuedTasks()) {
                // Destroying a service can post more work, so the wait ends only on a quiet pass
                // that destroys nothing.
                if(!destroyStoppedServices())
                    return;
            }
            else if(System.currentTimeMillis() > deadline)
                throw new AssertionError("the app is still busy after " + TIMEOUT + " ms");
            else
                LockSupport.parkNanos(1000000);
        }
    }

    // starts a service as Android does: a running one gets the request, else a new one is created
    private void startService(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        // AudioCacheService goes to the controller made by start(), so requests it sends to itself
        // reach the same instance.
        ServiceController<? extends Service> started = name.equals(AudioCacheService.class.getName()) ? controller : services.get(name);
        if(started == null) {
            try {
                // The first start of a class builds and creates it; later starts reuse it until it
                // stops itself and is destroyed.
                started = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            }
            catch(ClassNotFoundException e) {
                throw new IllegalStateException("no such service: " + name, e);
            }
            services.put(name, started);
        }
        started.withIntent(intent).startCommand(0, ++startId);
    }

    // returns true if no thread other than the main one has work
    private static boolean backgroundIdle()
    {
        for(Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers of threads that have ended, such as those of destroyed services, are
            // skipped.
            if(looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle())
                return false;
        }
        return true;
    }

    // destroys the services that stopped themselves; returns true if there were any
    private boolean destroyStoppedServices()
    {
        boolean destroyed = false;
        // The keys are copied because entries are removed inside the loop.
        for(String name : new ArrayList<>(services.keySet())) {
            Service stopped = services.get(name).get();
            // True once the service has called stopSelf, as an IntentService does after its last
            // queued request.
            if(shadowOf(stopped).isStoppedBySelf()) {
                services.remove(name).destroy();
                // as on Android, the notification of a foreground service goes with it
                stopped.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                destroyed = true;
            }
        }
        return destroyed;
    }

    // the command line: starts the service, sends the requests and prints the broadcasts and items
    @Test
    public void run()
    {
        start();
        // An empty property splits into one empty word, so the loop sends nothing; an odd last
        // word is ignored.
        String[] words = System.getProperty("requests", "").trim().split("\\s+");
        for(int i = 0; i + 1 < words.length; i += 2) {
            String[] request = REQUESTS.get(words[i]);
            if(request == null)
                throw new IllegalArgumentException("unknown request " + words[i] + ": use download, delete, save or load");
            // For example, "load a.cache" sends ACTION_LOAD_CACHE with EXTRA_FILENAME set to
            // a.cache.
            send(request(request[0]).putExtra(request[1], words[i + 1]));
        }

        System.out.println("AudioCacheService started; cache folder: " + service.getCacheDirectory());
        // Each key is kept once, in the order it first appears.
        Set<String> keys = new LinkedHashSet<>();
        for(Intent intent : broadcasts) {
            System.out.println(intent.getAction().substring(BROADCAST.length()) + " " + intent.getExtras().toString().replace("com.ixbeto.misharyrashidquranmp3full.extra.", ""));
            String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // A broadcast without a source uri gives its key through EXTRA_FILE when it carries a
            // status.
            if(key == null && intent.hasExtra("com.ixbeto.misharyrashidquranmp3full.extra.STATUS"))
                key = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
            if(key != null)
                keys.add(key);
        }
        for(String key : keys) {
            CacheItem item = service.getItem(key);
            // The size is read from disk, and File.length gives 0 for a missing file.
            System.out.println("item " + key + ": " + item.status + ", downloaded " + item.downloaded + ", " + item.path
                    + (item.path.length() > 0 ? " (" + new File(item.path).length() + " bytes)" : ""));
        }
    }

    // the command line's requests: action and extra
    private static final Map<String, String[]> REQUESTS = Map.of(
            "download", new String[] {AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI},
            "delete", new String[] {AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI},
            "save", new String[] {AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME},
            "load", new String[] {AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME});
}
