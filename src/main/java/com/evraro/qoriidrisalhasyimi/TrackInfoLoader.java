/*
 * Derives the status page URL from the stream URL, downloads the page with a size cap and
 * timeouts, and hands the text to StreamInfo.parse. Any failure returns null, which the base task
 * turns into the error callback.
 */
package com.evraro.qoriidrisalhasyimi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html page of a stream's server (same scheme, host and port as the stream) and
 * reads its figures.
 */
public class TrackInfoLoader extends TrackInfoTask<String> {

	public TrackInfoLoader(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(params[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// A SHOUTcast server sends the stream itself, not the page, to clients it takes for
			// players.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				// Reading stops on cancellation, at end of stream, or once 64 KB are held. The
				// size check runs after each read, so the text can end up to one 1 KB chunk past
				// 64 KB.
				while (!isCancelled() && (count = in.read(buffer)) != -1 && out.size() < 65536) {
					out.write(buffer, 0, count);
				}
				// A cancelled task still parses what it read, but AsyncTask sends a cancelled
				// task's result to onCancelled instead of onPostExecute.
				return StreamInfo.parse(out.toString("UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
