/*
 * Static only, with a private constructor and empty method bodies.
 */
package com.evraro.qoriidrisalhasyimi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which this build does not include: it loads no ads, makes no
 * network calls and leaves the ad container empty.
 */
public final class AdManager {

	private AdManager() {
	}

	/**
	 * Would fill container with an ad for activity; the stand-in adds nothing.
	 */
	public static void loadInto(Activity activity, LinearLayout container) {
	}

	/**
	 * Would fetch a new ad; the stand-in does nothing.
	 */
	public static void refresh() {
	}
}
