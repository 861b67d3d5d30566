/*
 * Lets a client in the same process call the service object directly instead of going through
 * interprocess calls.
 */
package com.ixbeto.misharyrashidquranmp3full;

import android.os.Binder;

// local binder
// hands a client bound in the same process the service itself
public class LocalBinder<T> extends Binder
{
    // the bound service
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    // returns the bound service
    public T getService()
    {
        return service;
    }
}
