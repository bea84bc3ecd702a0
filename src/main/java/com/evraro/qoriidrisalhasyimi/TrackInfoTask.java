/*
 * Subclasses do the work in doInBackground, and onPostExecute, on the main thread, sends the
 * result to the listener.
 */
package com.evraro.qoriidrisalhasyimi;

import android.os.AsyncTask;

/**
 * Base of the track info loaders. doInBackground returns the info, or null on failure; the
 * listener hears one or the other unless the task was cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
	private final TrackInfoListener listener;

	public TrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamInfo result) {
		// StreamInfo.none() is non-null, so successful asset and file checks reach
		// onTrackInfoLoaded.
		if (result != null) {
			listener.onTrackInfoLoaded(result);
		} else {
			listener.onTrackInfoError();
		}
	}
}
