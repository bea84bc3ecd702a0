/*
 * Contract between download code and the cache index, implemented by AudioCacheMap. Every key is
 * the full URL string, and cache file paths are derived from URLs through getFileName and
 * generatePath.
 */
package com.evraro.qoriidrisalhasyimi;

import com.evraro.qoriidrisalhasyimi.CacheItem.CacheState;

/**
 * The audio cache index: one entry per URL. Setters create the entry they name.
 */
public interface AudioCacheStore {
	CacheItem getItem(String urlstring);

	/** The folder downloads go to, on external storage. */
	String getCacheDirPath();

	/**
	 * The listener hears of status changes made through setStatus and setProgressStatus.
	 */
	void setListener(StatusListener listener);

	void setProgress(String key, int progress);

	void setProgressStatus(String key, int progress, CacheState status);

	void setStatus(String key, CacheState status);

	void setFilePath(String key, String path);

	void setComplete(String key, boolean complete);

	boolean contains(String urlstring);

	/** True when the entry exists and its file is complete. */
	boolean isCached(String urlstring);

	CacheState getStatus(String key);

	String getFilePath(String key);

	/** The cache file name for a URL. */
	String getFileName(String urlstring);

	/** The cache file path for a URL, in the cache folder. */
	String generatePath(String urlstring);
}
