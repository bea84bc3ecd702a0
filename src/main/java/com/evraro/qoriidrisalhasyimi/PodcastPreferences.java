/*
 * Holds static preference lookups and cannot be instantiated, since its only constructor is
 * private.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.Context;

public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The app plays every track as a stream from its source.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
