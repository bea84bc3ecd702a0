/*
 * Mirrors AudioCacheLoader on the writing side. Each start request carries a map and a file name,
 * and a single worker writes them in arrival order. Replies are broadcast with the file name so
 * receivers can match them. Each job stops the service for its own startId when done, so the
 * service ends after the last request.
 */
package com.evraro.qoriidrisalhasyimi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that writes the AudioCacheMap of each request to the app's private file of the
 * given name, one request at a time on a worker thread, and answers SAVED or ERROR. Requests still
 * queued when the service is destroyed answer CANCELLED.
 */
public class AudioCacheSaver extends Service {
	private final Handler handler = new Handler();
	private ExecutorService executor;

	@Override
	public void onCreate() {
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		AudioCacheMap cache = intent.getParcelableExtra("com.evraro.qoriidrisalhasyimi.extra.AUDIO_CACHE");
		String filename = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME");
		executor.execute(new SaveJob(cache, filename, startId));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdownNow returns only jobs never started; the cast holds because only SaveJob
		// instances are queued.
		for (Runnable job : executor.shutdownNow()) {
			broadcast("com.evraro.qoriidrisalhasyimi.AudioCacheSaver.broadcast.CANCELLED", ((SaveJob) job).filename);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void broadcast(String action, String filename) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	private class SaveJob implements Runnable {
		final AudioCacheMap cache;
		final String filename;
		final int startId;

		SaveJob(AudioCacheMap cache, String filename, int startId) {
			this.cache = cache;
			this.filename = filename;
			this.startId = startId;
		}

		@Override
		public void run() {
			// AtomicFile keeps the previous file until the new one is whole.
			AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
			FileOutputStream stream = null;
			try {
				// startWrite moves the old file aside as a backup. finishWrite then deletes that
				// backup, while failWrite restores it, so a reader sees either the old map or the
				// new one, never half.
				stream = file.startWrite();
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
				cache.write(out);
				// The buffer must be flushed before finishWrite, which syncs and closes the
				// underlying stream directly; without the flush, buffered bytes would never reach
				// the file.
				out.flush();
				file.finishWrite(stream);
				broadcast("com.evraro.qoriidrisalhasyimi.AudioCacheSaver.broadcast.SAVED", filename);
			} catch (IOException e) {
				// A null stream means startWrite itself failed, so there is nothing to roll back.
				if (stream != null) file.failWrite(stream);
				broadcast("com.evraro.qoriidrisalhasyimi.AudioCacheSaver.broadcast.ERROR", filename);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					stopSelf(startId);
				}
			});
		}
	}
}
