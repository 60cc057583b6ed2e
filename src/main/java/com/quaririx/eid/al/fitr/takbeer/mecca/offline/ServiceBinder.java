package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; service.get() gives the service itself. The
 * reference is weak so a binder kept by the system does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
