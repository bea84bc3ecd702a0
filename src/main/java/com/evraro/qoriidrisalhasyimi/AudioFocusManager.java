/*
 * Wraps one focus listener so that the request and the abandon both pass the same listener object,
 * which the AudioManager uses to match the two calls.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system's AudioManager for audio focus on behalf of a player and hands later focus
 * changes to that player's listener.
 */
public class AudioFocusManager {
	private final AudioManager audioManager;
	private final AudioManager.OnAudioFocusChangeListener listener;

	public AudioFocusManager(Context context, AudioManager.OnAudioFocusChangeListener listener) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	/**
	 * @return true when the system grants lasting focus on the stream
	 */
	public boolean requestFocus(int streamType) {
		// AUDIOFOCUS_GAIN asks for focus of open-ended length; any answer other than granted gives
		// false.
		return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public void abandonFocus() {
		audioManager.abandonAudioFocus(listener);
	}
}
