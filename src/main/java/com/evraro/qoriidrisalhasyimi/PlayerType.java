/*
 * A one-value enum; STREAM is the only mode defined.
 */
package com.evraro.qoriidrisalhasyimi;

/**
 * How the audio screen plays its tracks: STREAM plays them from where they are.
 */
public enum PlayerType {
	STREAM
}
