/*
 * Runs at process start, before any activity or service is created, so NetworkUtils and
 * AudioCacheMap hold a context before their first use.
 */
package com.evraro.qoriidrisalhasyimi;

import android.app.Application;

/**
 * The app's Application: hands its context, once, to the parts that are called without one.
 */
public class AudioApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(this);
		AudioCacheMap.init(this);
	}
}
