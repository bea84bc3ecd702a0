/*
 * Drives AudioService through the Audio209815 screen. open() builds a ServiceHost for the screen,
 * sets up the activity, pumps, and takes the running AudioService. Each test then clicks views or
 * menu items, pumps again, and checks both the service's state and what the screen shows.
 * host.idleFor advances simulated time, so playback position, the seek bar and the blinking clock
 * move without real waiting.
 */
package com.evraro.qoriidrisalhasyimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * The player through the screen, offline: the playlist is the three two-second tones of the
 * resource arrays, and a fresh screen starts the first.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private Application app;
	private ServiceHost host;
	private ActivityController<Audio209815> controller;
	private Audio209815 screen;
	/**
	 * Fetched again by each open(), so after a reopen it refers to whatever the new host is
	 * running.
	 */
	private AudioService service;

	@Before
	public void startScreen() {
		app = RuntimeEnvironment.getApplication();
		// Set before open(), since the screen starts its playlist work as soon as it is set up.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open();
	}

	private void open() {
		host = ServiceHost.forScreen(app);
		controller = Robolectric.buildActivity(Audio209815.class).setup();
		screen = controller.get();
		host.pump();
		service = host.get(AudioService.class);
	}

	/**
	 * Pumps after the click so the service has handled the command before anything is asserted.
	 */
	private void click(int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Asserts that playback is running, so every use of it is also a check.
	 */
	private String playing() {
		assertTrue(service.isPlaying());
		return service.getCurrentItem().title;
	}

	@Test
	public void screenOpenedAgainLeavesThePausedTrack() {
		// Next moves from Tone A to Tone C; after pausing, the screen is torn down and a new one
		// is built while the service keeps its paused state.
		click(R.id.next);
		click(R.id.pause);
		controller.pause().stop().destroy();
		screen = Robolectric.buildActivity(Audio209815.class).setup().get();
		host.pump();
		assertTrue(service.isPaused());
		assertEquals("Tone C", service.getCurrentItem().title);
	}

	@Test
	public void tappingATrackPlaysIt() {
		assertEquals("Tone A", playing());
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Position 2 of the three tones A, C, E is Tone E.
		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		host.pump();
		assertEquals("Tone E", playing());
		assertEquals("Tone E", text(R.id.track_title));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// At 1200 ms the seek bar max is the 2000 ms length, the clock shows whole seconds (1.2 s
		// as 0:01) and the total shows 0:02.
		host.idleFor(1200);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(2000, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:02", text(R.id.time_total));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification's android.text extra carries the track title.
		assertEquals("Tone E", shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() {
		host.idleFor(700);
		click(R.id.pause);
		assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
		// While paused the current-time view toggles every 500 ms: its visibility at t, t+500 and
		// t+1000 alternates, and the position does not move.
		int position = service.getPosition();
		boolean before = shown(R.id.time_current);
		host.idleFor(500);
		boolean after = shown(R.id.time_current);
		host.idleFor(500);
		assertNotEquals(before, after);
		assertEquals(after, !shown(R.id.time_current));
		assertEquals(position, service.getPosition());

		click(R.id.play);
		assertEquals("Tone A", playing());
		assertTrue(shown(R.id.time_current) && shown(R.id.pause));
		host.idleFor(300);
		// 300 ms after resuming, the position has advanced at least 300 ms past where it paused.
		assertTrue(service.getPosition() >= position + 300);
	}

	@Test
	public void previousNextSeekAndStopActOnTheService() {
		// Next goes A to C; two prevs go C to A and then wrap to the last track, E.
		click(R.id.next);
		assertEquals("Tone C", playing());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Tone E", playing());
		assertEquals("Tone E", text(R.id.track_title));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// The listener is called directly, as a user drag (fromUser true) to 1500 ms, which the
		// clock shows as 0:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.pump();
		assertEquals(1500, service.getPosition());
		assertEquals("0:01", text(R.id.time_current));

		// Stop leaves no track, position -1, the clock at 0:00 and no notification.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.pump();
		assertTrue(service.isStopped() && shown(R.id.play) && !service.hasTrack());
		assertEquals(-1, service.getPosition());
		assertEquals("0:00", text(R.id.time_current));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void aTrackThatCantPlayShowsAnError() {
		// Slot 1 (Tone C) becomes a FILE item named gone.wav, so Next tries to play it and stops,
		// showing the error text in the title.
		service.getPlaylist().items.set(1, new AudioItem("Gone", null, null, null, "gone.wav", null, TrackType.FILE));
		click(R.id.next);
		assertTrue(service.isStopped() && shown(R.id.play));
		assertEquals("Could not play Gone", text(R.id.track_title));
	}

	@Test
	public void repeatAndShuffleRuleTheEndOfATrackAndOutliveTheScreen() {
		// One tap sets ONE_TRACK; 2100 ms passes the end of the 2 s tone, and Tone A plays again.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		host.idleFor(2100);
		assertEquals("Tone A", playing());

		// In all-tracks mode prev goes from A to E, and the end of E wraps back to A.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		click(R.id.prev);
		host.idleFor(2100);
		assertEquals("Tone A", playing());

		// Tapping the indicator from ALL_TRACKS gives OFF; then the end of E, the last track,
		// stops playback.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		click(R.id.prev);
		host.idleFor(2100);
		assertTrue(service.isStopped());

		// Shuffle on, and the repeat indicator goes from OFF to ONE_TRACK, which the reopened
		// screen asserts below.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		Playlist playlist = service.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		for (int i = 0; i < 3; i++) {
			// The expected track is the one after the current index in shuffledItems, wrapping
			// with % 3.
			int next = playlist.shuffledItems.get((playlist.shuffledItems.indexOf(playlist.getCurrentIndex()) + 1) % 3);
			click(R.id.next);
			assertEquals(next, playlist.getCurrentIndex());
			assertEquals(playlist.getItem(next).title, playing());
		}

		// The modes are kept after the screen is destroyed and opened again.
		controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
	}
}
