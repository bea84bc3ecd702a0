/*
 * Keeps per-URL download state in a HashMap guarded by the object's own lock: status, progress,
 * file path and completeness. Setters create an entry on first use through entry, while getItem
 * hands back CacheItem.empty() for an unknown URL without adding one. One binary layout, produced
 * by write and read, serves both the saved file and the Parcel form, so a map loaded from disk and
 * one received in an intent are built the same way.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.Context;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.evraro.qoriidrisalhasyimi.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index, one CacheItem per URL. It travels whole in intents, and AudioCacheSaver
 * and AudioCacheLoader keep it in a private file. Methods are synchronized: the activity's sync
 * task uses the store from a background thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/** A shared store that holds nothing; AudioCacheService replaces it rather than filling it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** The application context, handed over by AudioApplication for the cache folder. */
	private static Context context;

	/**
	 * Keys are the exact URL strings and nothing is normalized here, so every get and set must use
	 * the same spelling.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Keeps the application context rather than the one passed in, so the static field holds no
	 * activity. It must run before getCacheDirPath, which reads it.
	 */
	static void init(Context appContext) {
		context = appContext.getApplicationContext();
	}

	@Override
	public synchronized CacheItem getItem(String urlstring) {
		CacheItem item = items.get(urlstring);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The app's folder on external storage, or "" while that storage is not available.
	 */
	@Override
	public String getCacheDirPath() {
		File dir = context.getExternalCacheDir();
		return dir != null ? dir.getAbsolutePath() : "";
	}

	@Override
	public synchronized void setListener(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Callers must hold the lock; read calls it without the lock only on a map no other thread can
	 * see yet.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	@Override
	public void setProgressStatus(String key, int progress, CacheState status) {
		// Progress and status are set in two separate lock sections, so another thread may briefly
		// see the new progress alongside the old status.
		synchronized (this) {
			entry(key).progress = progress;
		}
		setStatus(key, status);
	}

	/**
	 * The listener hears of the change outside the lock, and only when the status differs.
	 */
	@Override
	public void setStatus(String key, CacheState status) {
		StatusListener listener;
		synchronized (this) {
			CacheItem item = entry(key);
			if (item.state == status) return;
			item.state = status;
			// The listener is read inside the lock, so a concurrent setListener can't swap it
			// between the check and the call.
			listener = this.listener;
		}
		if (listener != null) listener.onStatusChanged(key, status);
	}

	@Override
	public synchronized void setFilePath(String key, String path) {
		entry(key).filePath = path;
	}

	@Override
	public synchronized void setComplete(String key, boolean complete) {
		entry(key).complete = complete;
	}

	@Override
	public synchronized boolean contains(String urlstring) {
		return items.containsKey(urlstring);
	}

	@Override
	public synchronized boolean isCached(String urlstring) {
		CacheItem item = items.get(urlstring);
		// Only the complete flag counts: an entry with a file path but complete false, such as one
		// at 50 progress, is not cached.
		return item != null && item.complete;
	}

	@Override
	public synchronized CacheState getStatus(String key) {
		return getItem(key).state;
	}

	@Override
	public synchronized String getFilePath(String key) {
		String path = getItem(key).filePath;
		return path != null ? path : "";
	}

	/**
	 * The URL's last path segment, kept to safe characters, after a hash of the whole URL so that
	 * two URLs ending alike get two files.
	 */
	@Override
	public String getFileName(String urlstring) {
		String segment = Uri.parse(urlstring).getLastPathSegment();
		// Negative hash codes print as eight hex digits in two's complement, so the name never
		// holds a minus sign.
		String name = Integer.toHexString(urlstring.hashCode());
		if (segment != null && segment.length() > 0) {
			// Characters other than letters, digits, dot, underscore and dash become underscores;
			// a segment my song.mp3 becomes my_song.mp3. A URL with no path segment gives only the
			// hex part.
			name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
		}
		return name;
	}

	@Override
	public String generatePath(String urlstring) {
		return new File(getCacheDirPath(), getFileName(urlstring)).getAbsolutePath();
	}

	/**
	 * Writes every entry; read gives back an equal store.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		// Layout: the entry count, then for each entry the URL, the state's enum name, progress,
		// path and complete flag. writeUTF limits each string to 65535 encoded bytes and throws an
		// IOException past that.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			// A null path is saved as an empty string and comes back that way; getFilePath returns
			// an empty string for both.
			out.writeUTF(item.filePath != null ? item.filePath : "");
			out.writeBoolean(item.complete);
		}
	}

	/**
	 * Reads the layout write produces; a count higher than the records present ends in
	 * EOFException. A repeated URL reuses its entry, so the later record wins. States are matched
	 * by enum name, so renaming a CacheState constant stops older files from reading.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = map.entry(in.readUTF());
			try {
				item.state = CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown cache state", e);
			}
			item.progress = in.readInt();
			item.filePath = in.readUTF();
			item.complete = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The same bytes as write, so a store crosses intents in the form it is saved in.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			// In memory, the only IOException write can raise is a string too long for writeUTF;
			// writeToParcel declares no checked exceptions, so it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new BadParcelableException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
