/*
 * Turns a millisecond count into a minutes:seconds label in whole seconds.
 */
package com.evraro.qoriidrisalhasyimi;

/**
 * Formats a playback position for the time labels.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Milliseconds as minutes and two-digit seconds: 0 gives "0:00", 75000 gives "1:15".
	 */
	public static String format(int ms) {
		// Integer division truncates, so 1999 gives "0:01"; minutes never roll into hours, so
		// 3600000 gives "60:00".
		int seconds = ms / 1000;
		int rest = seconds % 60;
		return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
	}
}
