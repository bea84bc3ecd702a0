/*
 * Maps a screen index to its title from a string-array resource, keeping no state; the private
 * constructor leaves it as static lookups only.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.Context;

/**
 * Titles of the app's screens, in the order of the array activity_000_classes.
 */
public final class ActivityTitles {

	private ActivityTitles() {
	}

	/**
	 * The title of the screen at index of activity_000_classes; an index outside it, such as -1,
	 * gives the app's name.
	 */
	public static String getTitle(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// Out-of-range indexes fall through to app_name, for example -1, or 5 when the array holds
		// 5 titles.
		if (index >= 0 && index < titles.length) {
			return titles[index];
		}
		return context.getString(R.string.app_name);
	}
}
