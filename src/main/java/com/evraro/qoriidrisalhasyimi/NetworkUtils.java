/*
 * Static connectivity checks. init() must run before any of them, because every check goes through
 * the stored context to reach the ConnectivityManager. isDownloadAllowed() builds on isAvailable()
 * and adds the metered-network and background-restriction test.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network checks without a caller's context: AudioApplication hands over the application's
 * context once, when the app starts.
 */
public final class NetworkUtils {
	private static Context context;

	private NetworkUtils() {
	}

	static void init(Context appContext) {
		// Only the application context is kept, so the static field does not hold an activity
		// alive.
		context = appContext.getApplicationContext();
	}

	private static ConnectivityManager manager() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * True while a network is connected.
	 */
	public static boolean isAvailable() {
		NetworkInfo info = manager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True while a network is connected and the system lets the app use it in the background: on a
	 * metered network, Data Saver may forbid that.
	 */
	public static boolean isDownloadAllowed() {
		if (!isAvailable()) return false;
		ConnectivityManager manager = manager();
		// Example: a metered network with background restriction whitelisted or disabled gives
		// true; the same network with restriction ENABLED gives false.
		return !ConnectivityManagerCompat.isActiveNetworkMetered(manager)
				|| ConnectivityManagerCompat.getRestrictBackgroundStatus(manager)
						!= ConnectivityManagerCompat.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}
}
