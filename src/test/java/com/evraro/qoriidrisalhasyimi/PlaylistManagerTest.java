/*
 * Tests Audio209815_PlaylistManager's load, save, expand and cancel jobs. start() clears received,
 * sends the intent and pumps ServiceHost until the awaited broadcast name appears; the receiver
 * stores each action without its prefix and keeps the last intent for its STATUS extra. The
 * playlist lives as static state on Audio209815_PlaylistManager, reset to null in setUp and read
 * back with getPlaylist(). A local server answers every path with the same two-entry M3U and holds
 * any /slow request until released is counted down, so a cancel can land mid-expansion.
 * RemoteManager substitutes the test's track files and types so expansion reaches that server.
 */
package com.evraro.qoriidrisalhasyimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Audio209815_PlaylistManager's jobs, driven by the intents the screen sends, with ServiceHost
 * running the services and remote lists served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of the manager's action and broadcast names; X prefixes its extras.
	 */
	private static final String M = "com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.";
	private static final String X = "com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.";
	/**
	 * Saved to the app's files directory, where getFileStreamPath finds it.
	 */
	private static final String NAME = "Audio209815_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	/**
	 * Counted down when the server receives a /slow request.
	 */
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	/**
	 * Holds the /slow response; counted down in tearDown so a waiting handler thread can finish.
	 */
	private final CountDownLatch released = new CountDownLatch(1);
	private Intent last;
	private HttpServer server;
	private String base;

	/** The manager, with the screen's track files and types given by the test. */
	public static class RemoteManager extends Audio209815_PlaylistManager {
		static volatile String[] files;
		static volatile String[] types;

		@Override
		public Resources getResources() {
			Resources resources = super.getResources();
			// A Resources built from the same assets, metrics and configuration; only the two
			// track arrays are replaced, and every other id falls through to super.
			return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					return (id == R.array.Audio209815_track_files) ? files
							: (id == R.array.Audio209815_track_types) ? types : super.getStringArray(id);
				}
			};
		}
	}

	@Before
	public void setUp() throws IOException {
		// Cleared so a playlist left by an earlier test cannot leak into this one.
		Audio209815_PlaylistManager.setPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(M + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Drops M plus the 10 characters of "broadcast.", leaving names such as
				// PLAYLIST_SAVED.
				received.add(intent.getAction().substring(M.length() + 10));
				last = intent;
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().startsWith("/slow")) {
				slowRequested.countDown();
				try {
					// Waits at most 10 s even if nothing releases it.
					released.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Every path gets the same list with two entries.
			byte[] body = "#EXTM3U\nhttp://127.0.0.1:1/one\nhttp://127.0.0.1:1/two\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Ends in a slash so file names can be appended directly.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		released.countDown();
		server.stop(0);
	}

	/**
	 * Clearing first means only this job's broadcasts can satisfy the wait, which lasts up to 5 s.
	 */
	private void start(ServiceHost host, Intent intent, String awaited) {
		received.clear();
		app.startService(intent);
		host.pumpUntil(() -> received.contains(awaited), 5000);
	}

	private Intent load() {
		Intent intent = new Intent(M + "action.LOAD", null, app, Audio209815_PlaylistManager.class);
		// 86400000 ms is 24 hours.
		return intent.putExtra(X + "FILENAME", NAME).putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
	}

	/** EXPAND as the screen sends it: the seed playlist set first, the track arrays named. */
	private Intent expand(String[] files, String[] types) {
		RemoteManager.files = files;
		RemoteManager.types = types;
		// The seed playlist is set before EXPAND is sent, as the screen does.
		Audio209815_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander(app).build());
		return new Intent(M + "action.EXPAND", null, app, RemoteManager.class)
				.putExtra(X + "FILES_RES_ID", R.array.Audio209815_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio209815_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio209815_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio209815_track_types)
				.putExtra(X + "FILENAME", NAME).putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandThenLoadFreshStaleSavedUnreadableMissing() throws IOException {
		ServiceHost host = new ServiceHost(app);
		// tone_a.wav stays a FILE; the m3u slot is replaced by its two entries as STREAM, both
		// keeping that slot's title, Tone C.
		start(host, expand(new String[]{"tone_a.wav", base + "list.m3u"}, new String[]{"file", "m3u"}), "PLAYLIST_SAVED");
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
		Playlist expanded = Audio209815_PlaylistManager.getPlaylist();
		List<String> items = new ArrayList<>();
		for (AudioItem item : expanded.items) {
			items.add(item.title + " " + item.uri + " " + item.trackType);
		}
		assertEquals(Arrays.asList("Tone A tone_a.wav FILE", "Tone C http://127.0.0.1:1/one STREAM",
				"Tone C http://127.0.0.1:1/two STREAM"), items);

		Audio209815_PlaylistManager.setPlaylist(null);
		start(host, load(), "PLAYLIST_LOADED");
		// Loading the saved file brings back exactly the expanded items.
		assertEquals(expanded.items, Audio209815_PlaylistManager.getPlaylist().items);

		File file = app.getFileStreamPath(NAME);
		// 90000000 ms is 25 hours, past the 24-hour age limit, so LOAD reports STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 90000000L));
		start(host, load(), "PLAYLIST_NOT_LOADED");
		assertEquals("STALE", last.getStringExtra(X + "STATUS"));
		// SAVE rewrites the file, which resets its age, and LOAD works again.
		start(host, new Intent(M + "action.SAVE", null, app, Audio209815_PlaylistManager.class).putExtra(X + "FILENAME", NAME),
				"PLAYLIST_SAVED");
		start(host, load(), "PLAYLIST_LOADED");
		// Truncated JSON gives ERROR_LOADING; a deleted file gives NOT_FOUND.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("{\"items\":".getBytes("UTF-8"));
		}
		start(host, load(), "PLAYLIST_NOT_LOADED");
		assertEquals("ERROR_LOADING", last.getStringExtra(X + "STATUS"));
		assertTrue(file.delete());
		start(host, load(), "PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", last.getStringExtra(X + "STATUS"));
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		ServiceHost host = new ServiceHost(app);
		// Sent without start() so nothing waits for a broadcast; the test waits for the server to
		// be hit instead.
		app.startService(expand(new String[]{base + "slow.m3u"}, new String[]{"m3u"}));
		Playlist seeded = Audio209815_PlaylistManager.getPlaylist();
		host.pumpUntil(() -> slowRequested.getCount() == 0, 5000);
		// CANCEL goes to RemoteManager, the class running the expansion.
		start(host, new Intent(M + "action.CANCEL", null, app, RemoteManager.class), "ERROR");
		assertEquals("CANCELLED_EXPANDING", last.getStringExtra(X + "STATUS"));
		// Only ERROR is broadcast, never EXPANDED or SAVED, and the seeded playlist object is left
		// in place.
		assertEquals(Arrays.asList("ERROR"), received);
		assertSame(seeded, Audio209815_PlaylistManager.getPlaylist());
	}

	@Test
	public void screenStartsOnlineByExpandingAndSaving() {
		ServiceHost host = ServiceHost.forScreen(app);
		// The network is not turned off here, so the playlist can be expanded.
		assertTrue(Playlist.isExpandable(app));
		ActivityController<Audio209815> first = Robolectric.buildActivity(Audio209815.class).setup();
		Audio209815 screen = first.get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		host.pumpUntil(() -> received.contains("PLAYLIST_SAVED"), 10000);
		// On first start there is no saved file, so NOT_LOADED comes first, followed by expanding
		// and saving.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Tone A", ((PlaylistAdapter) list.getAdapter()).playlist.getItem(0).title);
		assertTrue(app.getFileStreamPath(NAME).exists());

		// The refresh item shows progress while the playlist expands again.
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		received.clear();
		// The refresh item's action view stays expanded until PLAYLIST_EXPANDED arrives.
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.pumpUntil(() -> received.contains("PLAYLIST_EXPANDED"), 10000);
		assertFalse(refresh.isActionViewExpanded());

		// Restarted within a day, the screen loads the saved playlist without expanding.
		host.pumpUntil(() -> received.contains("PLAYLIST_SAVED"), 10000);
		received.clear();
		// Destroying the first screen triggers another save, awaited so it cannot mix with the
		// next screen's broadcasts.
		first.pause().stop().destroy();
		host.pumpUntil(() -> received.contains("PLAYLIST_SAVED"), 10000);
		received.clear();
		Robolectric.buildActivity(Audio209815.class).setup();
		host.pumpUntil(() -> received.contains("PLAYLIST_SAVED"), 10000);
		// The saved file is fresh, so the new screen loads it and saves again, without EXPANDED.
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), received);
	}
}
