/*
 * A callback keyed by the entry's URL string, which receives its new CacheItem.CacheState.
 */
package com.evraro.qoriidrisalhasyimi;

import com.evraro.qoriidrisalhasyimi.CacheItem.CacheState;

/**
 * Told of every change of a cache entry's status.
 */
public interface StatusListener {
	void onStatusChanged(String urlstring, CacheState status);
}
