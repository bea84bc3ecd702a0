/*
 * Holds the SHOUTcast server figures read from a 7.html page. parse strips the markup and splits
 * the remaining comma list into the fields. none() supplies one shared empty instance for sources
 * that have no figures.
 */
package com.evraro.qoriidrisalhasyimi;

/**
 * The figures of a SHOUTcast server's /7.html line: current listeners, stream status, peak, max,
 * unique listeners, bitrate and song title, in that order. The song title may itself hold commas.
 */
public class StreamInfo {
	/**
	 * Its numbers are zero and its title is empty, because no code assigns them.
	 */
	private static final StreamInfo NONE = new StreamInfo();

	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/**
	 * The one shared instance that stands for "no stream figures"; callers compare it by reference.
	 */
	public static StreamInfo none() {
		return NONE;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads the body of a 7.html page, tags and all.
	 * @return the figures, or null when the page does not hold the seven values
	 */
	static StreamInfo parse(String html) {
		String text = html;
		// The search ignores case, so <BODY> matches too; 6 is the length of "<body>".
		int body = text.toLowerCase().indexOf("<body>");
		if (body >= 0) {
			text = text.substring(body + 6);
		}
		text = text.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps any commas of the title inside the last value:
		// "5,1,9,100,4,128,Artist, Song" gives the title "Artist, Song".
		String[] values = text.split(",", 7);
		if (values.length < 7) return null;
		try {
			StreamInfo info = new StreamInfo();
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.online = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
			info.songTitle = values[6].trim();
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
