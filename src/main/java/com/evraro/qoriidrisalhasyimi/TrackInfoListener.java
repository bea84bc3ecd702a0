/*
 * A finished task calls one of the two methods: success gets the figures, possibly
 * StreamInfo.none(), and error gets nothing.
 */
package com.evraro.qoriidrisalhasyimi;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TrackInfoListener {
	void onTrackInfoLoaded(StreamInfo streamInfo);

	void onTrackInfoError();
}
