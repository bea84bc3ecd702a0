/*
 * Runs downloads in a started service. onStartCommand keys each Download by URL in a main-thread
 * map and hands it to a cached thread pool, where run() fetches the file and broadcasts the
 * outcome. When a download ends, finished() posts its removal back to the main thread and stops
 * the service with the latest start id once the map is empty. cancel() sets a flag on a Download
 * and breaks its connection from a pool thread.
 */
package com.evraro.qoriidrisalhasyimi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that downloads FROM_URI to TO_PATH, each URL on its own worker thread, and
 * reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The data goes to TO_PATH plus ".part"
 * and is renamed once whole, so a file at TO_PATH is always a finished download: without
 * OVERWRITE such a file is kept and reported as downloaded. The CANCEL action stops the download
 * of its FROM_URI. The service stops itself once no download is running.
 */
public class FileDownloader extends Service {
	/**
	 * Created with the service on the main thread, so the Runnable that finished() posts updates
	 * the map there.
	 */
	private final Handler handler = new Handler();
	/** Running downloads by URL; used on the main thread only. */
	private final Map<String, Download> downloads = new HashMap<String, Download>();
	private ExecutorService executor;
	/**
	 * stopSelf(int) stops only when this is the newest start id, so a command that arrives while
	 * the last download is finishing keeps the service alive.
	 */
	private int lastStartId;

	@Override
	public void onCreate() {
		// A cached pool gives each download, and each disconnect posted by cancel(), its own
		// thread without queueing behind the others.
		executor = Executors.newCachedThreadPool();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String urlstring = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI");
		if ("com.evraro.qoriidrisalhasyimi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			Download download = downloads.get(urlstring);
			// A CANCEL for a URL that is not running is ignored, except that it stops a service
			// with nothing to do.
			if (download != null) download.cancel();
			else if (downloads.isEmpty()) stopSelf(startId);
		} else if (!downloads.containsKey(urlstring)) {
			// A URL already downloading is not started twice; the running download reports.
			Download download = new Download(intent);
			downloads.put(urlstring, download);
			executor.execute(download);
		}
		// If the process is killed, the service is not restarted and the lost downloads are not
		// retried.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (Download download : downloads.values()) {
			// Each running worker then reports CANCELLED. shutdown() lets running tasks finish but
			// takes no new ones.
			download.cancel();
		}
		executor.shutdown();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Called on the worker when run() ends, whatever the outcome. The map change is posted because
	 * the map is used on the main thread only.
	 */
	private void finished(final Download download) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				downloads.remove(download.fromUri);
				if (downloads.isEmpty()) stopSelf(lastStartId);
			}
		});
	}

	private class Download implements Runnable {
		final String fromUri;
		final String toPath;
		final String acceptHeader;
		final boolean autoplay;
		final boolean overwrite;
		/**
		 * MIME types to refuse; null refuses none.
		 */
		final ArrayList<String> unacceptableTypes;
		/**
		 * Both are volatile because they are written on the worker and read on the main thread in
		 * cancel().
		 */
		private volatile boolean cancelled;
		private volatile URLConnection connection;

		Download(Intent intent) {
			fromUri = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI");
			toPath = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.TO_PATH");
			acceptHeader = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.ACCEPT_HEADER");
			autoplay = intent.getBooleanExtra("com.evraro.qoriidrisalhasyimi.extra.AUTOPLAY", false);
			overwrite = intent.getBooleanExtra("com.evraro.qoriidrisalhasyimi.extra.OVERWRITE", false);
			unacceptableTypes = intent.getStringArrayListExtra("com.evraro.qoriidrisalhasyimi.extra.UNACCEPTABLE_MIME_TYPES");
		}

		/**
		 * Called on the main thread. The connection is closed on a worker thread, which ends a read
		 * that is waiting for data.
		 */
		void cancel() {
			// If the connection is not open yet, the flag alone stops the copy loop, and run()
			// then reports CANCELLED.
			cancelled = true;
			final URLConnection connection = this.connection;
			if (connection instanceof HttpURLConnection) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						((HttpURLConnection) connection).disconnect();
					}
				});
			}
		}

		@Override
		public void run() {
			// Sent before any check, so every start reports DOWNLOADING, even one that finds the
			// file already there.
			broadcast("com.evraro.qoriidrisalhasyimi.FileDownloader.broadcast.DOWNLOADING", null);
			File target = new File(toPath);
			File part = new File(toPath + ".part");
			try {
				// Without OVERWRITE, an existing target skips the fetch and goes straight to
				// DOWNLOADED.
				if (overwrite || !target.exists()) {
					fetch(part);
					// A cancelled copy ends without an error, so this check keeps a partial .part
					// from being renamed into place.
					if (cancelled) throw new IOException("Cancelled");
					if (!part.renameTo(target)) throw new IOException("Could not write " + toPath);
				}
				broadcast("com.evraro.qoriidrisalhasyimi.FileDownloader.broadcast.DOWNLOADED", null);
			} catch (IOException e) {
				// Any failure, a cancel included, removes the partial file; an existing target is
				// left alone.
				part.delete();
				// A cancel also makes the broken read throw, so the flag, not the exception,
				// chooses CANCELLED over ERROR.
				if (cancelled) {
					broadcast("com.evraro.qoriidrisalhasyimi.FileDownloader.broadcast.CANCELLED", null);
				} else {
					// Some exceptions carry no message; toString() still gives at least the class
					// name.
					String message = e.getMessage() != null ? e.getMessage() : e.toString();
					broadcast("com.evraro.qoriidrisalhasyimi.FileDownloader.broadcast.ERROR", message);
				}
			} finally {
				if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
				// Always reached, so the URL is freed for a new request and the service can stop.
				finished(this);
			}
		}

		private void fetch(File part) throws IOException {
			URLConnection connection = new URL(fromUri).openConnection();
			this.connection = connection;
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				// Connects and sends the request. A 404, for example, fails with "HTTP 404 Not
				// Found: " plus the URL before any .part is created.
				int code = http.getResponseCode();
				if (code < 200 || code >= 300) {
					throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
				}
			}
			String type = connection.getContentType();
			if (type != null && unacceptableTypes != null) {
				// Parameters are dropped before comparing: "audio/mpeg; charset=x" compares as
				// "audio/mpeg", in any letter case.
				String mimeType = type.split(";")[0].trim();
				for (String unacceptable : unacceptableTypes) {
					if (unacceptable.equalsIgnoreCase(mimeType)) {
						throw new IOException("Not an acceptable type (" + mimeType + "): " + fromUri);
					}
				}
			}
			InputStream in = connection.getInputStream();
			// Opening the stream truncates any leftover .part, so every download starts from zero.
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// The flag is checked before each 8 KB read, so a cancel takes effect at the next
				// chunk.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
		}

		private void broadcast(String action, String message) {
			Intent intent = new Intent(action);
			// The extras echo the request, so each receiver can match the broadcast to its URL and
			// file.
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI", fromUri);
			intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.TO_PATH", toPath);
			intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.AUTOPLAY", autoplay);
			if (message != null) intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.ERROR_MESSAGE", message);
			sendBroadcast(intent);
		}
	}
}
