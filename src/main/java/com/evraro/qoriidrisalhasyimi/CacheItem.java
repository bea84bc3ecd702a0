/*
 * A plain mutable record: callers read and set its public fields directly, and empty() gives the
 * default state for a URL with nothing stored.
 */
package com.evraro.qoriidrisalhasyimi;

/**
 * One entry of the audio cache: the state of a URL's download, its saved progress, the file it
 * goes to and whether that file is complete.
 */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/**
	 * Starts at NONE, and holds both download and playback states.
	 */
	public CacheState state = CacheState.NONE;
	public int progress;
	public String filePath = "";
	public boolean complete;

	/**
	 * A fresh item for a URL the store does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
