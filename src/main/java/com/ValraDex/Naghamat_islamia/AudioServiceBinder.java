package com.ValraDex.Naghamat_islamia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder the app's services return from onBind; clients read the service from serviceRef. */
public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
