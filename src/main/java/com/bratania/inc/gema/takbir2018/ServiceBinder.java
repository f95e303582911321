package com.bratania.inc.gema.takbir2018;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service it is bound to.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
