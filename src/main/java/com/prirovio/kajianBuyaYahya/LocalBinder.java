/*
 * Hands a bound client a weak reference to the service that created the binder, so the client has
 * to check get() for null before each use.
 */
package com.prirovio.kajianBuyaYahya;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that services of this process return from onBind. A bound client takes the service
 * itself from serviceRef. The reference is weak so that a binder still held by a client does
 * not keep a destroyed service alive; get() then yields null.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
