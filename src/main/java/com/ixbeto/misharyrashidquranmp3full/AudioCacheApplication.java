/*
 * Runs once when the process starts, before any service is created, and stores the application
 * context in NetworkUtil for its static connectivity check.
 */
package com.ixbeto.misharyrashidquranmp3full;

import android.app.Application;

// application
// hands the application context to the helpers that get none from their callers
public class AudioCacheApplication extends Application
{
    @Override
    public void onCreate() {
        super.onCreate();

        NetworkUtil.context = getApplicationContext();
    }
}
