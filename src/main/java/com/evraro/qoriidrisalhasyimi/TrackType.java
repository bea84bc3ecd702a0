/*
 * Maps a playlist's type string to one of four kinds of track and separates plain files from every
 * stream kind.
 */
package com.evraro.qoriidrisalhasyimi;

/**
 * The type of a track, as named in R.array.Audio209815_track_types: "file" (an audio file, in the
 * playlist's assets folder or at a URL), "stream" (a live stream URL), "m3u" or "pls" (the URL of
 * a remote playlist in that format, replaced by the streams it lists when the playlist expands).
 */
public enum TrackType {
	FILE, STREAM, M3U, PLS;

	/**
	 * @return the type named by the string, ignoring case and surrounding space; FILE for any other
	 *         string
	 */
	public static TrackType parse(String name) {
		// Each constant's name is compared with the trimmed string, so " m3u " gives M3U, while
		// null, empty or unknown names fall through to FILE.
		for (TrackType type : values()) {
			if ((name != null) && type.name().equalsIgnoreCase(name.trim())) {
				return type;
			}
		}
		return FILE;
	}

	/**
	 * Live streams and the remote playlists that list them can be neither downloaded nor sought.
	 */
	public boolean isStream() {
		return this != FILE;
	}
}
