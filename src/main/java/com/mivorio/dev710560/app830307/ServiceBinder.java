package com.mivorio.dev710560.app830307;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its local service; serviceRef.get() yields null once the service is gone. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
