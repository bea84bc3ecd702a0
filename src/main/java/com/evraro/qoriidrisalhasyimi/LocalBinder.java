/*
 * A generic binder that carries only a weak reference. A client calls serviceRef.get() and gets
 * null once the service has been collected.
 */
package com.evraro.qoriidrisalhasyimi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. It holds its service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
