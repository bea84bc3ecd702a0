/*
 * Tests the track menu that a long press on a playlist row opens, with the device set offline so
 * that only the local test server can be reached. startOffline builds the screen and stores it,
 * with its ServiceHost, in static fields that RingtoneTest reuses together with serve, setTrack,
 * menu and choose. The stream tests swap track 1 for a STREAM item on a local server and count
 * every request it gets. The track info tests wait for progress dialog 3 to close and then read
 * the text views of the latest dialog.
 */
package com.evraro.qoriidrisalhasyimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The screen's track menu, offline: track info (an asset track, a stream's server figures, a
 * failed fetch) and share. RingtoneTest shares its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	static ServiceHost host;
	/**
	 * These fields are static so RingtoneTest can use them, and each startOffline call replaces
	 * them.
	 */
	static Audio209815 activity;
	private HttpServer server;
	/**
	 * Counts every request, 404s included, so a second fetch would show up.
	 */
	private final AtomicInteger fetches = new AtomicInteger();

	@Before
	public void startOffline() {
		Application app = RuntimeEnvironment.getApplication();
		// A null active network makes the device look offline to the screen.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host = ServiceHost.forScreen(app);
		activity = Robolectric.buildActivity(Audio209815.class).setup().get();
		host.pump();
	}

	@After
	public void stopServer() {
		// Only streamAt1 starts a server, so tests without a stream skip this.
		if (server != null) {
			server.stop(0);
		}
	}

	/** A server on 127.0.0.1 that answers the path with the body, and anything else with 404. */
	static HttpServer serve(String path, byte[] body, AtomicInteger hits) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context catches every path; the hit is counted before the path is checked.
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			// getPath excludes any query, so "/7.html?x" still matches "/7.html".
			boolean found = exchange.getRequestURI().getPath().equals(path);
			// A length of -1 sends no body, whereas 0 would mean a chunked body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(found ? body : new byte[0]);
			}
		});
		server.start();
		return server;
	}

	static void setTrack(int position, String title, String uri, TrackType type) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		((PlaylistAdapter) list.getAdapter()).playlist.items.set(position, new AudioItem(title, null, null, null, uri, "Live", type));
	}

	/** Long-presses the row and returns the menu's entries. */
	static ListView menu(int position) {
		((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performLongClick();
		host.pump();
		// Takes the latest dialog to be the menu just opened; it is the platform AlertDialog, not
		// the support one.
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	static void choose(int position, String entry) {
		ListView menu = menu(position);
		// Entries are found by label, so a change in menu order does not break callers, and a
		// label that is missing fails with an AssertionError.
		for (int i = 0; i < menu.getCount(); i++) {
			if (entry.equals(menu.getItemAtPosition(i).toString())) {
				menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
				host.pump();
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	/** Makes track 1 a stream whose server answers /7.html with the page. */
	private void streamAt1(String page) throws Exception {
		// The stream URL points at /stream, so this page is served only if the app asks for
		// /7.html on the same host.
		server = serve("/7.html", page.getBytes("UTF-8"), fetches);
		setTrack(1, "Radio", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", TrackType.STREAM);
	}

	/** Chooses track info and waits until the progress dialog (3) is removed. */
	private Dialog trackInfo(int position) {
		choose(position, "Track info");
		host.pumpUntil(() -> shadowOf(activity).getDialogById(3) == null, 5000);
		// When the fetch fails, no info dialog opens and the latest dialog is still the progress
		// dialog.
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden views give null, so a null result means the section is hidden, not empty.
		return view.isShown() ? view.getText().toString() : null;
	}

	@Test
	public void longPressShowsTheTrackMenu() {
		ListView menu = menu(1);
		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < menu.getCount(); i++) {
			entries.append(menu.getItemAtPosition(i)).append(';');
		}
		assertEquals("Track info;Set as ringtone;Set as notification sound;Set as alarm sound;Share;", entries.toString());
		assertEquals("Tone C", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void trackInfoOfAnAssetTrack() {
		Dialog info = trackInfo(1);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertEquals("Tone C", text(info, R.id.title_text));
		assertEquals("A two-second test tone at 523 Hz.", text(info, R.id.description_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfAStreamShowsItsServersFigures() throws Exception {
		// The figures are read in order: 12 listeners, 1 for online, 40 peak, 100 maximum, 9
		// unique, 128 kbit/s, and the rest as the song, keeping its own comma.
		streamAt1("<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>");
		Dialog info = trackInfo(1);
		String n = System.getProperty("line.separator");
		assertEquals("Radio" + n + n + "Artist - Song, Live", text(info, R.id.title_text));
		assertEquals("Stream is online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 40" + n + "Maximum listeners: 100" + n + "Bitrate: 128 kbit/s",
				text(info, R.id.shoutcast_text));
	}

	@Test
	public void failedFetchToastsAndIsNotFetchedAgain() throws Exception {
		streamAt1("<html><body>Not a stream server</body></html>");
		assertTrue(trackInfo(1) instanceof ProgressDialog);
		assertEquals("Could not get the track info.", ShadowToast.getTextOfLatestToast());
		Dialog info = trackInfo(1);
		assertEquals("Radio", text(info, R.id.title_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
		// A count of 1 shows that the second Track info used the failed result and made no new
		// request.
		assertEquals(1, fetches.get());
	}

	@Test
	public void shareSendsTheTrackText() {
		choose(2, "Share");
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone E", sent.getStringExtra(Intent.EXTRA_TEXT));
		// The options menu's share sends "Tone A", not the long-pressed row's track.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Tone A", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
