/*
 * Opens the first descriptor passed on the AsyncTask background thread and reads one byte to prove
 * the asset is readable. Any I/O failure returns null, which the base class reports as an error.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that an asset track can be read. An asset has no stream figures, so success reports
 * StreamInfo.none().
 */
public class TrackInfoAssetLoader extends TrackInfoTask<AssetFileDescriptor> {

	public TrackInfoAssetLoader(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor descriptor = params[0];
		try {
			InputStream in = descriptor.createInputStream();
			try {
				// The byte's value is ignored, so an empty asset, which returns -1, also counts as
				// readable.
				in.read();
			} finally {
				in.close();
			}
			return StreamInfo.none();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				// The descriptor is closed whatever the outcome, so the caller must not reuse it.
				descriptor.close();
			} catch (IOException e) {
				// closing twice is harmless
			}
		}
	}
}
