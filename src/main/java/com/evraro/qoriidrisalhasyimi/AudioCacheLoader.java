/*
 * Answers each load request with a broadcast carrying the requested file name, so receivers can
 * match replies to requests; on success the map rides in the LOADED intent as a Parcelable. A
 * single worker thread runs requests in the order they arrive. Each finished job stops the service
 * for its own startId, so the service lives until the last request has ended.
 */
package com.evraro.qoriidrisalhasyimi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that reads the AudioCacheMap that AudioCacheSaver wrote to the app's private
 * file of the given name, one request at a time on a worker thread, and answers LOADED with it or
 * ERROR. Requests still queued when the service is destroyed answer CANCELLED.
 */
public class AudioCacheLoader extends Service {
	private final Handler handler = new Handler();
	private ExecutorService executor;

	@Override
	public void onCreate() {
		// One thread means two loads never read at once, and queued jobs stay in order.
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String filename = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME");
		executor.execute(new LoadJob(filename, startId));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts a running job and returns only those never started; the cast
		// holds because only LoadJob instances are submitted.
		for (Runnable job : executor.shutdownNow()) {
			broadcast("com.evraro.qoriidrisalhasyimi.AudioCacheLoader.broadcast.CANCELLED", ((LoadJob) job).filename, null);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void broadcast(String action, String filename, AudioCacheMap cache) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME", filename);
		if (cache != null) intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.AUDIO_CACHE", cache);
		sendBroadcast(intent);
	}

	private class LoadJob implements Runnable {
		final String filename;
		final int startId;

		LoadJob(String filename, int startId) {
			this.filename = filename;
			this.startId = startId;
		}

		@Override
		public void run() {
			// If a backup left by an unfinished write exists, openRead restores it first, so a
			// crash mid-save yields the previous map.
			AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
			AudioCacheMap cache;
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(file.openRead()));
				cache = AudioCacheMap.read(in);
			} catch (FileNotFoundException e) {
				// Nothing saved yet: the store starts empty, and its name is then known for saving.
				cache = new AudioCacheMap();
			} catch (IOException e) {
				// A truncated file or an unknown state name lands here and answers ERROR, unlike a
				// missing file, which gives an empty store.
				cache = null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// Everything needed was read.
					}
				}
			}
			if (cache != null) {
				broadcast("com.evraro.qoriidrisalhasyimi.AudioCacheLoader.broadcast.LOADED", filename, cache);
			} else {
				broadcast("com.evraro.qoriidrisalhasyimi.AudioCacheLoader.broadcast.ERROR", filename, null);
			}
			// The Handler was created on the service's main thread, so stopSelf runs there.
			// stopSelf(startId) only stops the service when startId is the latest one delivered,
			// so a newer request keeps it alive.
			handler.post(new Runnable() {
				@Override
				public void run() {
					stopSelf(startId);
				}
			});
		}
	}
}
