package com.brameto.laguyelseterbaikoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A local binder that hands the bound service itself to its clients. */
public class ServiceBinder<T> extends Binder {
    /**
     * Held weakly, so a held binder doesn't keep the service alive; get() may return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
