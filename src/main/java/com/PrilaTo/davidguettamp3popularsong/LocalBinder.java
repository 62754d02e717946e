package com.PrilaTo.davidguettamp3popularsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service of this process returns from onBind. Clients take the service from
 * serviceReference; the reference is weak, so a binder kept by a client does not keep a destroyed
 * service alive, and get() may return null.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
