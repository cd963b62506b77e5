/*
 * Lets a client in the same process reach the bound service object directly through getService,
 * without interprocess calls.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.os.Binder;

/**
 * Hands a service running in this process to the client that binds to it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
