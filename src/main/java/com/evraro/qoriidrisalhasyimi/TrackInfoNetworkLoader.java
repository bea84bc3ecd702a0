/*
 * Checks only the response status of the track URL. Any 2xx code counts as success and returns
 * StreamInfo.none(); other codes and I/O failures return null.
 */
package com.evraro.qoriidrisalhasyimi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a remote file track can be fetched. A file has no stream figures, so success
 * reports StreamInfo.none().
 */
public class TrackInfoNetworkLoader extends TrackInfoTask<String> {

	public TrackInfoNetworkLoader(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// getResponseCode sends the request and waits for the headers; the body is never read.
			int code = connection.getResponseCode();
			return code >= 200 && code < 300 ? StreamInfo.none() : null;
		} catch (IOException e) {
			return null;
		} finally {
			// disconnect runs on every path, including when opening the connection failed after it
			// was assigned.
			if (connection != null) connection.disconnect();
		}
	}
}
