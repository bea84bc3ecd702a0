/*
 * Unit tests of Playlist and its nested types, with no services involved. tracks() builds a
 * playlist of named items through PlaylistExpander; tests move through it with advance and
 * previous, round-trip it through PlaylistFile, expand remote lists against a local HttpServer,
 * and check AudioItem parceling and TrackType parsing.
 */
package com.evraro.qoriidrisalhasyimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.evraro.qoriidrisalhasyimi.Playlist.PlaylistExpander;
import com.evraro.qoriidrisalhasyimi.Playlist.PlaylistFile;
import com.evraro.qoriidrisalhasyimi.Playlist.RepeatMode;
import com.evraro.qoriidrisalhasyimi.Playlist.ShuffleMode;
import com.evraro.qoriidrisalhasyimi.Playlist.TriggerType;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist's rules: moving through tracks, its file, its expansion, and its tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Names t0, t1, … serve as files, titles and descriptions, while types set each item's
	 * TrackType; fileName is set before build.
	 */
	private static Playlist tracks(String... types) {
		PlaylistExpander expander = new PlaylistExpander("id", "about");
		expander.fileName = "folder";
		String[] names = new String[types.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = "t" + i;
		}
		return expander.build(names, names, names, types).build();
	}

	@Test
	public void advanceRepeatShuffleAndPrevious() {
		Playlist playlist = tracks("file", "file", "file");
		// From index 0: END_OF_TRACK goes to 1, MANUAL to 2, and END_OF_TRACK at the last track
		// returns false, leaving 2.
		assertTrue(playlist.advance(TriggerType.END_OF_TRACK));
		playlist.advance(TriggerType.MANUAL);
		playlist.advance(TriggerType.END_OF_TRACK);
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse("OFF stops at the end of the last track", playlist.advance(TriggerType.END_OF_TRACK));
		assertEquals(2, playlist.getCurrentIndex());
		// Even with repeat OFF, a manual advance from the last track wraps to 0, and previous from
		// 0 wraps back to 2.
		assertTrue(playlist.advance(TriggerType.MANUAL));
		assertEquals("a manual advance moves on", 0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		// ONE_TRACK keeps index 2; ALL_TRACKS wraps 2 to 0.
		playlist.repeatMode = RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(TriggerType.END_OF_TRACK));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(TriggerType.END_OF_TRACK));
		assertEquals(0, playlist.getCurrentIndex());

		playlist = tracks("file", "file", "file", "file", "file");
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// The shuffled order must be a permutation of 0 to 4; advancing follows it item by item
		// and returns false after the fifth.
		ArrayList<Integer> order = new ArrayList<>(playlist.shuffledItems);
		ArrayList<Integer> sorted = new ArrayList<>(order);
		java.util.Collections.sort(sorted);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
		for (int i = 0; i < 5; i++) {
			assertTrue(playlist.advance(TriggerType.END_OF_TRACK));
			assertEquals(order.get(i).intValue(), playlist.getCurrentIndex());
		}
		assertFalse(playlist.advance(TriggerType.END_OF_TRACK));
		playlist.previous();
		// From the last shuffled entry, previous steps back to the fourth entry, order.get(3).
		assertEquals(order.get(3).intValue(), playlist.getCurrentIndex());
	}

	@Test
	public void fileKeepsThePlaylist() throws IOException {
		Playlist saved = tracks("file", "stream", "pls");
		saved.items.set(0, new AudioItem("T", "Ar", "Al", "1999", "x.wav", "D", TrackType.FILE));
		saved.shuffleMode = ShuffleMode.SHUFFLE;
		saved.shuffle();
		saved.repeatMode = RepeatMode.ALL_TRACKS;
		saved.selectIndex(2);
		// Mode 0 is private to the app.
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
			new PlaylistFile(saved).write(out);
		}
		PlaylistFile file = new PlaylistFile();
		file.read(context, "p.json");
		Playlist loaded = new Playlist(file, context);
		assertEquals(saved.items, loaded.items);
		// Comparing the JSON also covers the modes, the selected index and the shuffle order, not
		// only the items.
		assertEquals(new PlaylistFile(saved).json.toString(), new PlaylistFile(loaded).json.toString());
		assertTrue(loaded.isSameAs(saved));
	}

	@Test
	public void expandReplacesRemoteListsByTheirStreams() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// In the M3U the #EXTINF line and the blank line are skipped, and the relative
			// live/two resolves against the list's directory r/; the PLS has one File1 entry.
			String body = path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:1/one\n\nlive/two\n"
					: "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:1/three\nTitle1=Three\n";
			byte[] bytes = body.getBytes("UTF-8");
			// Paths under /gone get 404, so gone.pls stays in the playlist unchanged as a PLS
			// item.
			exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			PlaylistExpander expander = new PlaylistExpander("id", null);
			Playlist playlist = expander.build(new String[]{"a.wav", base + "r/list.m3u", base + "s.pls", base + "gone.pls"},
					new String[]{"A", "M", "P", "G"}, new String[]{"", "", "", ""},
					new String[]{"file", "m3u", "pls", "pls"}).expand();
			List<String> items = new ArrayList<>();
			for (AudioItem item : playlist.items) {
				items.add(item.title + " " + item.uri + " " + item.trackType);
			}
			// Expanded streams keep their slot's title (M, P), not the names inside the lists.
			assertEquals(Arrays.asList("A a.wav FILE", "M http://127.0.0.1:1/one STREAM", "M " + base + "r/live/two STREAM",
					"P http://127.0.0.1:1/three STREAM", "G " + base + "gone.pls PLS"), items);
			// shuffledItems is rebuilt to cover all five expanded items.
			assertEquals(5, playlist.shuffledItems.size());
			assertEquals(PlaylistExpander.PlaylistExpanderState.EXPANDED, expander.state);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void tracks() {
		// The URI has an upper-case scheme and a trailing space.
		AudioItem item = new AudioItem("T", "Ar", null, "1999", "HTTP://host/a.mp3 ", "D", TrackType.STREAM);
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
		parcel.recycle();
		assertTrue(item.isRemote() && item.isDownloadable() && !item.isAsset());
		// isSameTrack matches despite the different scheme and host case, the trailing space, the
		// other fields and a different type.
		assertTrue(AudioItem.isSameTrack(item, new AudioItem(null, null, null, null, "http://HOST/a.mp3", null, TrackType.FILE)));
		AudioItem asset = new AudioItem("T", null, null, null, "a.wav", null, TrackType.parse("File"));
		assertTrue(asset.isAsset() && !asset.isRemote() && !asset.trackType.isStream());
		// parse ignores case and surrounding spaces, and m3u counts as a stream type.
		assertTrue(TrackType.parse(" m3u").isStream() && TrackType.parse("stream").isStream());
	}
}
