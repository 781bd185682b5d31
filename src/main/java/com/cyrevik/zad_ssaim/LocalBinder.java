package com.cyrevik.zad_ssaim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service that runs in the caller's process: the caller takes the service itself
 * from serviceRef.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
