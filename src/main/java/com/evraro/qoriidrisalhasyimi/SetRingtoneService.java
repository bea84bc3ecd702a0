/*
 * Handles each request on the IntentService worker thread: onHandleIntent reads the item, folder
 * and type extras, copyToMediaStore streams the track from openTrack into a new media store entry,
 * and the returned URI becomes the system default for that type. The outcome is always reported by
 * a broadcast whose action carries the class's prefix, and any IOException or runtime failure
 * leaves that action as ERROR. On Android Q and later the media store owns the file, and the entry
 * stays pending until the copy completes. Earlier versions write the file into the public
 * directory themselves and register its path.
 */
package com.evraro.qoriidrisalhasyimi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset of the playlist folder, or a remote file) to shared storage, enters it
 * in the media store and makes it the default sound of the given RingtoneManager type (1 ringtone,
 * 2 notification, 4 alarm). Broadcasts RINGTONE_SET, or ERROR, when done.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * All extras and broadcast actions share this prefix, so callers must build their intents and
	 * receivers with the same string.
	 */
	private static final String PREFIX = "com.evraro.qoriidrisalhasyimi.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra falls back to the ringtone type, which also selects the Ringtones
		// directory and the IS_RINGTONE flag below.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as the failure action and switches to RINGTONE_SET only after the default is set,
		// so every early exit reports ERROR.
		String action = PREFIX + "ERROR";
		try {
			Uri uri = copyToMediaStore(item, folder, type);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = PREFIX + "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent result = new Intent(action);
		// Intent filter matching needs every category of the intent to appear in the filter, so
		// receivers must declare CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * @return the media store entry of the copy, or null when the store refused it
	 */
	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		// An unknown or missing extension makes the MIME lookup return null, and the type then
		// defaults to audio/mpeg below.
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		// Notification (2) goes to Notifications and alarm (4) to Alarms; every other type,
		// ringtone or not, goes to Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// For types 1, 2 and 4 exactly one of the three flags is true; any other type sets none of
		// them but still uses the Ringtones directory.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// The source opens before any entry is made, so a failed download or a missing asset
		// throws without leaving an entry or file behind.
		InputStream in = openTrack(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store creates the file and hands out a stream to it.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// IS_PENDING keeps the entry hidden from other apps until the copy is written and
				// the flag is cleared below.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				Uri uri = resolver.insert(collection, values);
				// A refused insert returns null, which onHandleIntent reports as ERROR; the outer
				// finally still closes the source.
				if (uri == null) return null;
				try {
					OutputStream out = resolver.openOutputStream(uri);
					try {
						copy(in, out);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					// A failed copy removes the pending entry and its partial file before the
					// failure propagates.
					resolver.delete(uri, null, null);
					throw e;
				}
				// Clearing the values makes the update change only IS_PENDING, instead of
				// rewriting the columns set for the insert.
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(uri, values, null, null);
				return uri;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			// An older entry for the same path goes first: deleting an entry deletes its file.
			resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
			// An existing file of the same name is truncated and overwritten.
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
			// Before Q, the entry points at the file by its absolute path.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// A null result leaves the copied file on disk and is reported as ERROR.
			return resolver.insert(collection, values);
		} finally {
			// The source stream is closed on every path, including the early null return and any
			// rethrown failure.
			in.close();
		}
	}

	/**
	 * Opens an asset from assets/<folder>/<file>, or a remote file from its URL.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// A null or empty folder opens the item's URI as the asset path unchanged; folder
			// tones with URI a.mp3 opens tones/a.mp3.
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			return getAssets().open(path);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		int code = connection.getResponseCode();
		// Every status other than 200 fails, including other 2xx codes, with an IOException naming
		// the code and the URL.
		if (code != HttpURLConnection.HTTP_OK) {
			// The connection is released here because the caller never receives it on failure; on
			// success only the stream is handed back.
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks until end of stream and closes neither stream; the callers close
		// them.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
