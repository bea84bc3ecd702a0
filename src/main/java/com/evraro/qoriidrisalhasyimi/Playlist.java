/*
 * Holds a screen's track list and playback cursor, together with the two helpers that produce and
 * persist it. PlaylistExpander turns parallel string arrays into AudioItems and can swap M3U or
 * PLS entries for the streams they list. PlaylistFile serialises every field to JSON, and the
 * Playlist(PlaylistFile, Context) constructor rebuilds an instance from what it read. Navigation
 * goes through currentIndex and shuffledItems: position() maps the current index into play order
 * and indexAt() maps it back, so advance() and previous() work the same way whether or not shuffle
 * is on.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, with the current track, the shuffle order and the repeat mode.
 * PlaylistExpander builds it from the track resource arrays, PlaylistFile keeps it as JSON.
 */
public class Playlist {
	/**
	 * One fixed charset for the JSON file and for fetched lists, independent of the platform
	 * default.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum PlaylistType {AUTOMATIC}

	/**
	 * What moves the cursor on: the user (next), or the end of the current track.
	 */
	public enum TriggerType {MANUAL, END_OF_TRACK}

	/**
	 * The identity that isSameAs() compares. PlaylistExpander(Context) sets it to the screen's
	 * class name.
	 */
	public String id;
	public String title;
	public String description;
	/** The assets folder of the asset tracks. */
	public String folder;
	public String fileName;
	/**
	 * The raw arrays the list was built from, saved and restored with items. After expand()
	 * replaces list tracks, items can hold more entries than these arrays.
	 */
	public String[] titles;
	public String[] files;
	public String[] descriptions;
	public List<AudioItem> items = new ArrayList<>();
	/** One index into items per item: the order SHUFFLE plays them in. */
	public ArrayList<Integer> shuffledItems = new ArrayList<>();
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * The modes the list starts with. shuffleMode and repeatMode hold the current ones, which
	 * build() copies from these.
	 */
	public ShuffleMode initialShuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode initialRepeatMode = RepeatMode.OFF;
	public PlaylistType playlistType = PlaylistType.AUTOMATIC;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/**
	 * An index into items, not into play order; -1 means no current track.
	 */
	private int currentIndex = -1;

	/**
	 * PlaylistExpander.build() uses this and fills the fields itself.
	 */
	Playlist() {
	}

	/**
	 * The playlist that file read.
	 */
	public Playlist(PlaylistFile file, Context context) {
		JSONObject json = file.json;
		id = json.optString("id", null);
		title = json.optString("title", null);
		description = json.optString("description", null);
		folder = json.optString("folder", null);
		fileName = json.optString("fileName", null);
		// An absent array stays null rather than becoming empty.
		titles = toStrings(json.optJSONArray("titles"));
		files = toStrings(json.optJSONArray("files"));
		descriptions = toStrings(json.optJSONArray("descriptions"));
		JSONArray array = json.optJSONArray("items");
		// Entries that are not objects are skipped, so items can be shorter than the saved array.
		for (int i = 0; (array != null) && (i < array.length()); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				items.add(new AudioItem(item.optString("title", null), item.optString("artist", null),
						item.optString("album", null), item.optString("year", null), item.optString("uri", null),
						item.optString("description", null), TrackType.parse(item.optString("trackType"))));
			}
		}
		array = json.optJSONArray("shuffledItems");
		for (int i = 0; (array != null) && (i < array.length()); i++) {
			shuffledItems.add(array.optInt(i));
		}
		shuffleMode = parse(ShuffleMode.class, json.optString("shuffleMode"), shuffleMode);
		repeatMode = parse(RepeatMode.class, json.optString("repeatMode"), repeatMode);
		initialShuffleMode = parse(ShuffleMode.class, json.optString("initialShuffleMode"), initialShuffleMode);
		initialRepeatMode = parse(RepeatMode.class, json.optString("initialRepeatMode"), initialRepeatMode);
		playlistType = parse(PlaylistType.class, json.optString("playlistType"), playlistType);
		// A saved order whose length disagrees with items, for example 4 indices for 5 tracks, is
		// rebuilt, since position() and indexAt() assume one entry per item.
		if (shuffledItems.size() != items.size()) {
			order();
		}
		// Restored last because validity is judged against the loaded items: a saved 7 with 5
		// items becomes -1.
		setCurrentIndex(json.optInt("currentIndex", -1));
	}

	/**
	 * Matches the exact, case-sensitive constant name. A missing or unknown name returns fallback,
	 * which callers pass as the field's current value.
	 */
	private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
		for (E value : type.getEnumConstants()) {
			if (value.name().equals(name)) {
				return value;
			}
		}
		return fallback;
	}

	private static String[] toStrings(JSONArray array) {
		if (array == null) {
			return null;
		}
		String[] strings = new String[array.length()];
		for (int i = 0; i < strings.length; i++) {
			// Null entries stay null instead of becoming text.
			strings[i] = array.optString(i, null);
		}
		return strings;
	}

	private static JSONArray toArray(String[] strings) {
		// Null passes through, so a missing array is saved as missing rather than as an empty
		// array.
		return (strings == null) ? null : new JSONArray(Arrays.asList(strings));
	}

	/**
	 * Expanding fetches remote playlists, so a playlist is expandable while the network is
	 * available.
	 */
	public static boolean isExpandable(Context context) {
		return NetworkUtils.isAvailable();
	}

	public int size() {
		return items.size();
	}

	/**
	 * The same playlist, perhaps in another state or version: the same id.
	 */
	public boolean isSameAs(Playlist other) {
		// Two playlists with no id count as the same, because areEqual treats two nulls as equal.
		return (other != null) && ObjectUtils.areEqual(id, other.id);
	}

	/**
	 * @return the index of the current track in items; -1 when none
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Example: with 3 items, 2 is kept, while 3 or -5 becomes -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	/**
	 * @return the track at index; null for an invalid index
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/**
	 * Makes index the current track.
	 * @return false, leaving the current track, when index is invalid
	 */
	public boolean selectIndex(int index) {
		if (!isValidIndex(index)) {
			return false;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * The positions of items in play order: shuffledItems under SHUFFLE, else items' own order.
	 */
	private int position() {
		// Under SHUFFLE, a current index of -1 gives -1 from indexOf, which advance() turns into
		// play position 0.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffledItems.indexOf(currentIndex) : currentIndex;
	}

	private int indexAt(int position) {
		// Relies on shuffledItems having one entry per item; callers keep position within 0 to
		// size - 1.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffledItems.get(position) : position;
	}

	/**
	 * Moves to the next track in play order. A manual advance moves on, from the last track to the
	 * first. At the end of a track, ONE_TRACK keeps the track, ALL_TRACKS moves on and wraps, and
	 * OFF moves on but stops at the last track.
	 * @return true when there is a track to play; false for an empty playlist, or at the end of
	 *         the last track under OFF
	 */
	public boolean advance(TriggerType trigger) {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		// When there is no current track, an end-of-track trigger falls through to the plain move
		// below.
		if ((trigger == TriggerType.END_OF_TRACK) && (currentIndex != -1)) {
			if (repeatMode == RepeatMode.ONE_TRACK) {
				return true;
			}
			// Example under OFF with 3 tracks in order: when the track at position 2 ends, this
			// returns false and currentIndex stays 2; at position 1 it moves on to 2.
			if ((repeatMode == RepeatMode.OFF) && (position() == size - 1)) {
				return false;
			}
		}
		// The modulo wraps the last position to the first. With 3 tracks, position 2 goes to 0;
		// with no current track, position -1 goes to 0, the first track in play order.
		currentIndex = indexAt((position() + 1) % size);
		return true;
	}

	/**
	 * Moves to the previous track in play order, from the first track to the last.
	 * @return false for an empty playlist
	 */
	public boolean previous() {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		int position = position();
		// Having no current track (position -1) or being at the first position both lead to the
		// last position: with 3 tracks, 0 becomes 2.
		currentIndex = indexAt((position <= 0) ? size - 1 : position - 1);
		return true;
	}

	/**
	 * Draws a new shuffled order of all items.
	 */
	public void shuffle() {
		order();
		// Shuffles whatever the shuffleMode. Under SEQUENTIAL, position() ignores the new order
		// until SHUFFLE is set.
		Collections.shuffle(shuffledItems);
	}

	/**
	 * Sets shuffledItems to one entry per item: a new shuffled order under SHUFFLE, else the items'
	 * own order.
	 */
	private void order() {
		// Every call replaces the list, so the previous order is lost and the length always
		// matches the current items.
		shuffledItems = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffledItems.add(i);
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			Collections.shuffle(shuffledItems);
		}
	}

	/**
	 * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types);
	 * expand() also replaces each remote playlist track (M3U or PLS) by the streams it lists.
	 */
	public static class PlaylistExpander {
		/**
		 * build(String[]...) resets the state to PENDING; expand() sets EXPANDING, then EXPANDED
		 * or CANCELLED.
		 */
		public enum PlaylistExpanderState {RESOURCES, PENDING, EXPANDING, EXPANDED, CANCELLED}

		/** The assets folder of the tracks: the playlist's folder. */
		public String fileName;
		public PlaylistType playlistType = PlaylistType.AUTOMATIC;
		public ShuffleMode initialShuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode initialRepeatMode = RepeatMode.OFF;
		public String activityName;
		public String[] titles;
		public String[] files;
		public String[] descriptions;
		/**
		 * Volatile so that a thread other than the one running expand() can watch it.
		 */
		public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
		/**
		 * Track types, parallel to files, each passed to TrackType.parse.
		 */
		private String[] types;
		private final String id;
		private final String description;
		private volatile boolean cancelled;
		/**
		 * The open list connection. fetch() sets it so that cancel() on another thread can
		 * disconnect it; it is null between fetches.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * The playlist of the context's screen: its id is the context's class name.
		 */
		public PlaylistExpander(Context context) {
			this(context.getClass().getName(), null);
		}

		public PlaylistExpander(String id, String description) {
			this.id = id;
			this.description = description;
		}

		/**
		 * Stores the arrays as given, without copying, and leaves state unchanged.
		 */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		/**
		 * Sets the tracks, ready to expand.
		 */
		public PlaylistExpander build(String[] files, String[] titles, String[] descriptions, String[] types) {
			setTracks(files, titles, descriptions, types);
			state = PlaylistExpanderState.PENDING;
			return this;
		}

		/**
		 * The playlist of the tracks as they are, without fetching anything.
		 */
		public Playlist build() {
			List<AudioItem> items = new ArrayList<>();
			// files sets the track count, and the other arrays are read through at(), so a shorter
			// or null array gives null fields. Example: 3 files and 2 titles leave the third item
			// without a title.
			for (int i = 0; (files != null) && (i < files.length); i++) {
				items.add(new AudioItem(at(titles, i), null, null, null, files[i], at(descriptions, i), TrackType.parse(at(types, i))));
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.description = description;
			// The same value fills both folder and fileName.
			playlist.folder = fileName;
			playlist.fileName = fileName;
			playlist.titles = titles;
			playlist.files = files;
			playlist.descriptions = descriptions;
			playlist.items = items;
			playlist.playlistType = playlistType;
			playlist.initialShuffleMode = initialShuffleMode;
			playlist.initialRepeatMode = initialRepeatMode;
			// The current modes start from the initial ones, and order() then draws the order that
			// matches them.
			playlist.shuffleMode = initialShuffleMode;
			playlist.repeatMode = initialRepeatMode;
			playlist.order();
			return playlist;
		}

		private static String at(String[] strings, int i) {
			return ((strings != null) && (i < strings.length)) ? strings[i] : null;
		}

		/**
		 * Builds the playlist, each M3U or PLS track replaced by the streams its list names, under
		 * the track's title and description. A list that can't be fetched, or names nothing,
		 * leaves its track as it is.
		 * @return the playlist; null once cancelled
		 */
		public Playlist expand() {
			state = PlaylistExpanderState.EXPANDING;
			// build() has already ordered the unexpanded items; the order is drawn again below,
			// once the item count may have changed.
			Playlist playlist = build();
			List<AudioItem> items = new ArrayList<>();
			for (AudioItem item : playlist.items) {
				List<String> streams = new ArrayList<>();
				if ((item.trackType == TrackType.M3U) || (item.trackType == TrackType.PLS)) {
					try {
						// A failed fetch is logged and streams stays empty, so the original track
						// is kept.
						streams = fetch(item.uri, item.trackType == TrackType.PLS);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Checked after every track, fetched or not. A cancel during a fetch makes the
				// fetch fail, and the method then returns null instead of keeping that track.
				if (cancelled) {
					state = PlaylistExpanderState.CANCELLED;
					return null;
				}
				if (streams.isEmpty()) {
					items.add(item);
				}
				// Example: a PLS track that lists two URLs becomes two STREAM items, both carrying
				// the list's title and description.
				for (String stream : streams) {
					items.add(new AudioItem(item.title, null, null, null, stream, item.description, TrackType.STREAM));
				}
			}
			playlist.items = items;
			// Drawn again because items may have grown: 3 tracks, one of them a list naming 4
			// streams, give 6 items.
			playlist.order();
			state = PlaylistExpanderState.EXPANDED;
			return playlist;
		}

		/**
		 * @return the URLs the list at url names: an M3U's lines other than comments, a PLS's FileN
		 *         entries; relative ones resolved against url
		 */
		private List<String> fetch(String url, boolean pls) throws IOException {
			URL base = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			// Published before connecting, so a cancel() from this point disconnects it. The check
			// below covers a cancel that came earlier.
			this.connection = connection;
			List<String> streams = new ArrayList<>();
			try {
				if (cancelled) {
					return streams;
				}
				// Both timeouts apply because the connection is only made by getInputStream().
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF8));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						int equals = line.indexOf('=');
						if (pls && (equals > 0) && line.regionMatches(true, 0, "file", 0, 4)) {
							line = line.substring(equals + 1).trim();
						} else if (pls || line.startsWith("#")) {
							continue;
						}
						if (line.length() > 0) {
							streams.add(new URL(base, line).toString());
						}
					}
				} finally {
					reader.close();
				}
			} finally {
				// Cleared so that a later cancel() does not disconnect a finished connection.
				connection.disconnect();
				this.connection = null;
			}
			return streams;
		}

		/**
		 * Stops a running expand(), breaking off a fetch in progress.
		 */
		public void cancel() {
			// The flag is set before disconnecting, so expand() already sees it when the broken
			// fetch returns.
			cancelled = true;
			HttpURLConnection connection = this.connection;
			if (connection != null) {
				connection.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * The playlist as JSON, in an app-private file.
	 */
	public static class PlaylistFile {
		public enum PlaylistFileState {NONE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

		public volatile PlaylistFileState state = PlaylistFileState.NONE;
		/** When the file read was last written, in milliseconds since the epoch. */
		public long lastModified;
		/**
		 * The JSON that was read or built. The Playlist(PlaylistFile, Context) constructor reads
		 * it and write() serialises it; it stays null for a new PlaylistFile() until read()
		 * succeeds.
		 */
		JSONObject json;
		/** The number of tracks in the file read; -1 before a read. */
		private int trackCount = -1;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			try {
				JSONArray items = new JSONArray();
				// Each AudioItem becomes one object. trackType is stored by name, which the
				// reading constructor passes to TrackType.parse.
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("uri", item.uri)
							.put("description", item.description).put("trackType", item.trackType.name()));
				}
				// currentIndex is saved as it is; setCurrentIndex() checks it again on reading.
				json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("folder", playlist.folder)
						.put("fileName", playlist.fileName).put("titles", toArray(playlist.titles))
						.put("files", toArray(playlist.files)).put("descriptions", toArray(playlist.descriptions))
						.put("items", items).put("shuffledItems", new JSONArray(playlist.shuffledItems))
						.put("shuffleMode", playlist.shuffleMode).put("repeatMode", playlist.repeatMode)
						.put("initialShuffleMode", playlist.initialShuffleMode)
						.put("initialRepeatMode", playlist.initialRepeatMode)
						.put("playlistType", playlist.playlistType).put("currentIndex", playlist.getCurrentIndex());
			} catch (JSONException e) {
				// JSONException is a checked exception, and wrapping it keeps this constructor
				// free of a throws clause.
				throw new IllegalArgumentException(e);
			}
		}

		/**
		 * Reads the app's private file name.
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it can't be read or holds no playlist
		 */
		public void read(Context context, String name) throws IOException {
			state = PlaylistFileState.LOADING;
			// The File is used only for its lastModified time after a successful parse.
			File file = context.getFileStreamPath(name);
			InputStream in = context.openFileInput(name);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
				// The whole file is buffered first, then decoded as UTF-8 and parsed in one step.
				json = new JSONObject(new String(bytes.toByteArray(), UTF8));
				JSONArray items = json.optJSONArray("items");
				// A missing items array counts as zero tracks, so isEmpty() then returns true.
				trackCount = (items != null) ? items.length() : 0;
				lastModified = file.lastModified();
				state = PlaylistFileState.LOADED;
			} catch (JSONException e) {
				state = PlaylistFileState.FAILED;
				// Bad JSON marks the file FAILED and surfaces as an IOException, as the method's
				// contract states.
				throw new IOException(e);
			} finally {
				in.close();
			}
		}

		/**
		 * @return true only for a file that was read and held no tracks
		 */
		public boolean isEmpty() {
			return trackCount == 0;
		}

		public void write(DataOutputStream out) throws IOException {
			// Writes the raw UTF-8 JSON with no length prefix and no flush or close; the caller
			// owns the stream.
			out.write(json.toString().getBytes(UTF8));
		}
	}
}
