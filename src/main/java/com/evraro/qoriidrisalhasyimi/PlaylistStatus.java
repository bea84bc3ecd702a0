/*
 * Names the outcomes of loading, saving and expanding a playlist; only loading and expanding have
 * a cancelled state.
 */
package com.evraro.qoriidrisalhasyimi;

/**
 * The state of Audio209815_PlaylistManager's last request, kept in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, SAVING, SAVED, ERROR_SAVING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
