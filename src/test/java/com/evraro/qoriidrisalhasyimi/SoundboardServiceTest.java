/*
 * Drives the soundboard service only through start intents and checks its playback state, current
 * title and foreground notification text. ServiceHost binds the service and runs its queued work;
 * send adds the action prefix and pumps after each intent. The first test builds a playlist from
 * the bundled string-array resources and hands it over with setPlaylist. The second test plays a
 * WAV served by a local HTTP server and then a path that server does not have.
 */
package com.evraro.qoriidrisalhasyimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The soundboard driven by its own intents, with the playlist handed over through its binder.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	/**
	 * send appends the action name, so "PLAY" becomes "...action.PLAY".
	 */
	private static final String ACTION = "com.evraro.qoriidrisalhasyimi.soundboard.action.";
	private Application app;
	private ServiceHost host;
	private SoundboardService service;

	@Before
	public void bind() {
		app = RuntimeEnvironment.getApplication();
		host = new ServiceHost(app).bindable(new Intent(app, SoundboardService.class));
		service = host.get(SoundboardService.class);
	}

	private void send(String action, Intent intent) {
		// setClass makes the intent explicit, and the pump lets the service handle it before the
		// test asserts.
		app.startService(intent.setAction(ACTION + action).setClass(app, SoundboardService.class));
		host.pump();
	}

	private void send(String action) {
		send(action, new Intent());
	}

	private String notice() {
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// Once the foreground notification is stopped this returns null rather than the stale text
		// of the last notification.
		return shadowOf(service).isForegroundStopped() ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void playsAHandedPlaylistThroughItsIntents() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.fileName = "Audio209815/playlist_686630_611519_209815";
		Resources resources = app.getResources();
		// Four parallel arrays, read by index, give each track's file, title, description and
		// type.
		expander.setTracks(resources.getStringArray(R.array.Audio209815_track_files), resources.getStringArray(R.array.Audio209815_track_titles),
				resources.getStringArray(R.array.Audio209815_track_descriptions), resources.getStringArray(R.array.Audio209815_track_types));
		service.setPlaylist(expander.build());

		// Index 1 is Tone C, the second track.
		send("PLAY", new Intent().putExtra("com.evraro.qoriidrisalhasyimi.extra.TRACK_INDEX", 1));
		host.idleFor(800);
		// idleFor moves the clock 800 ms, so a position of at least 800 shows playback followed
		// the clock.
		assertTrue(service.isPlaying() && service.getPosition() >= 800);
		assertEquals("Tone C (playing)", notice());
		send("PLAY");
		// PLAY on the playing track restarts it, so the position falls back below 800.
		assertTrue(service.isPlaying() && service.getPosition() < 800);
		send("SKIP");
		assertEquals("Tone E (playing)", notice());
		// From Tone E, REWIND moves back to the previous track, Tone C.
		send("REWIND");
		assertEquals("Tone C", service.getCurrentTitle());

		host.idleFor(500);
		send("PAUSE_IF_PLAYING");
		int position = service.getPosition();
		assertTrue(service.isPaused() && position >= 500);
		assertNull(notice());
		send("PLAY_IF_PAUSED");
		host.idleFor(300);
		// At least position + 300 shows PLAY_IF_PAUSED resumed from the paused position and did
		// not restart.
		assertTrue(service.isPlaying() && service.getPosition() >= position + 300);
		assertEquals("Tone C (playing)", notice());

		// A granted request leaves the focus gained; a passing loss pauses until it returns.
		assertEquals(AudioService.FocusState.GAINED, service.focus);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		send("PAUSE");
		// PLAY_IF_PAUSED also resumes after an explicit PAUSE, not only after PAUSE_IF_PLAYING.
		send("PLAY_IF_PAUSED");
		assertTrue(service.isPlaying());
		send("STOP");
		assertTrue(service.isStopped() && !service.hasTrack());
		assertNull(notice());
	}

	@Test
	public void playsAUrl() throws Exception {
		byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/Audio209815/playlist_686630_611519_209815/tone_e.wav"));
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sounds/tone.wav", exchange -> {
			exchange.sendResponseHeaders(200, tone.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(tone);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/";
			send("URL", new Intent().setData(Uri.parse(base + "tone.wav")));
			assertTrue(service.isPlaying());
			// The served tone lasts two seconds, which gives a duration of 2000.
			assertEquals(2000, service.getDuration());
			// With no playlist title, the URL's last path segment is used as the title.
			assertEquals("tone.wav (playing)", notice());
			// 2100 ms is past the 2000 ms end, so completion should stop playback and drop the
			// notification.
			host.idleFor(2100);
			assertTrue(service.isStopped());
			assertNull(notice());

			// HttpServer matches contexts by path prefix, and "/sounds/missing.wav" does not start
			// with "/sounds/tone.wav", so the server answers 404.
			send("URL", new Intent().setData(Uri.parse(base + "missing.wav")));
			assertTrue(service.isStopped() && !service.hasTrack());
			assertNull(notice());
		} finally {
			server.stop(0);
		}
	}
}
