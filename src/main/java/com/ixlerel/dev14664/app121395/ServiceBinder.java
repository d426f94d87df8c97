/*
 * Gives bound clients the service through a weak reference; get() returns null once the service is
 * collected.
 */
package com.ixlerel.dev14664.app121395;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
