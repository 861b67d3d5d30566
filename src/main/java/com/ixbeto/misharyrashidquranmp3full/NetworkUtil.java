/*
 * Answers whether a network is connected, using the context that AudioCacheApplication stores, so
 * callers need no context of their own.
 */
package com.ixbeto.misharyrashidquranmp3full;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// network utilities
public class NetworkUtil
{
    // application context, handed on by AudioCacheApplication when the app starts
    static Context context;

    // returns true if the device has an active, connected network
    public static boolean isConnected()
    {
        // Before the application has started, or when no context was set, it reports not connected
        // instead of failing.
        if(context == null)
            return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
