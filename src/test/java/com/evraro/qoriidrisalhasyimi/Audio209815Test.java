/*
 * Each test gets a fresh activity launched with no active network, and ServiceHost binds the
 * player and cache services before the first pump delivers their work. The tests then act on views
 * and pump again so service results reach the screen. Finally they assert on the rows of the
 * recycler list, the playback controls and the intents the activity sends.
 */
package com.evraro.qoriidrisalhasyimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The audio screen as the app starts it, offline, with its services run by ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio209815Test {
	private ServiceHost host;
	private Audio209815 activity;
	private RecyclerView list;

	@Before
	public void startOffline() {
		Application app = RuntimeEnvironment.getApplication();
		// A null active network makes the app see itself as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host = ServiceHost.forScreen(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through creation until it is visible; the pump after it
		// delivers the binds and starts that the activity made.
		activity = Robolectric.buildActivity(Audio209815.class, launch).setup().get();
		host.pump();
		list = (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private View row(int position) {
		// A position whose holder is not laid out gives a null holder, and this line then fails
		// with a NullPointerException.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithTheTracksOfTheResourceArraysAndPlaysTheFirst() {
		assertEquals("Tracks", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Tone A", text(row(0), R.id.track_row_title));
		assertEquals("Tone C", text(row(1), R.id.track_row_title));
		assertEquals("Tone E", text(row(2), R.id.track_row_title));
		assertTrue(activity.findViewById(R.id.music_controls).isShown());
		// 0:02 is the length of the first track, which the shadow player learns from the WAV
		// header that ServiceHost reads.
		assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_total));
		// The pause control shows because the first track starts playing when the screen opens.
		assertTrue(activity.findViewById(R.id.pause).isShown());
	}

	@Test
	public void currentTrackMarkFollowsThePlaylist() {
		assertTrue(row(0).findViewById(R.id.track_row_mark).isSelected());
		// The click reaches the player service, and only after pump do its updates reach the list
		// marks.
		activity.findViewById(R.id.next).performClick();
		host.pump();
		assertFalse(row(0).findViewById(R.id.track_row_mark).isSelected());
		assertTrue(row(1).findViewById(R.id.track_row_mark).isSelected());
	}

	@Test
	public void shuffleAndRepeatShowOnAndOffApart() {
		ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		// The filters are saved before the clicks because the test checks only that the tint
		// changes, not which colour it becomes.
		Object repeatOff = repeat.getColorFilter();
		Object shuffleOff = shuffle.getColorFilter();
		repeat.performClick();
		shuffle.performClick();
		assertNotEquals(repeatOff, repeat.getColorFilter());
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
	}

	@Test
	public void longPressMenuChoiceReachesTheScreen() {
		// performLongClick returns true only when a listener handled the press, which here opens
		// the track menu.
		assertTrue(row(1).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		int share = 0;
		// The Share entry is found by its label, so the test does not depend on menu order;
		// without such an entry, the search fails past the last item.
		while (!"Share".equals(items.getAdapter().getItem(share).toString())) {
			share++;
		}
		// A null view is accepted, and both the position and the id select the Share entry.
		items.performItemClick(null, share, share);
		host.pump();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text names the long-pressed second row, not the first track that is playing.
		assertEquals("Listening to Tone C", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
