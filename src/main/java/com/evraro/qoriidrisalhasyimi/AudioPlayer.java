/*
 * Owns one MediaPlayer for the service's life and reuses it across tracks. Each play resets it,
 * sets a new source and prepares asynchronously, and onPrepared later starts playback. Completion
 * and error events go straight to the service's listeners. The prepared flag guards the position
 * and duration queries, which are only meaningful once a source is prepared.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The MediaPlayer behind AudioService. It prepares a source asynchronously and starts it as soon
 * as it is prepared, before it tells the service, so playback never waits on the service's own
 * onPrepared.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener {
	public enum Feature {
		SEEK_TO
	}

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final AudioService service;
	private boolean prepared;

	AudioPlayer(AudioService service) {
		this.service = service;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
	}

	/**
	 * Prepares a track stored in the app's assets.
	 */
	void play(AssetFileDescriptor descriptor) throws IOException {
		reset();
		try {
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		} finally {
			// Closed in finally so the descriptor is released even when setDataSource throws.
			descriptor.close();
		}
		mediaPlayer.prepareAsync();
	}

	/**
	 * Prepares a remote file or stream.
	 */
	void play(String url) throws IOException {
		reset();
		mediaPlayer.setDataSource(url);
		mediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The flag is set before start and the service callbacks, so they can already read
		// position and duration.
		prepared = true;
		mp.start();
		service.onPrepareStop();
		service.onPrepared(mp);
	}

	/**
	 * A live stream has no duration, so it can't seek.
	 */
	public boolean supports(Feature feature) {
		return getDuration() != -1;
	}

	public void seekTo(int millis) {
		mediaPlayer.seekTo(millis);
	}

	void pause() {
		mediaPlayer.pause();
	}

	void resume() {
		mediaPlayer.start();
	}

	/**
	 * @return the position in milliseconds, or -1 before the track is prepared
	 */
	int getPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	/**
	 * @return the length in milliseconds, or -1 before the track is prepared and for a live stream
	 */
	int getDuration() {
		int duration = prepared ? mediaPlayer.getDuration() : -1;
		// Zero, or the -1 MediaPlayer gives for an unknown length, both come out as -1; supports
		// relies on that to refuse seeking.
		return duration > 0 ? duration : -1;
	}

	/**
	 * Stops and drops the current source; the player can be given a new one.
	 */
	void reset() {
		prepared = false;
		mediaPlayer.reset();
	}

	void release() {
		// A released player can't be reused. AudioService drops its reference after release and
		// load builds a new player when none is held.
		prepared = false;
		mediaPlayer.release();
	}
}
