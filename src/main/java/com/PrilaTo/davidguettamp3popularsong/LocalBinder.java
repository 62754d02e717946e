package com.PrilaTo.davidguettamp3popularsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
