/*
 * A null-tolerant equality helper; Playlist.isSameAs() uses it to compare ids.
 */
package com.evraro.qoriidrisalhasyimi;

public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * Equal by equals(), with two nulls equal and a null never equal to a value.
	 */
	public static boolean areEqual(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
