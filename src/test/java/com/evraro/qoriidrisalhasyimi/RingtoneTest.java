/*
 * Tests the long-press track menu's ringtone, notification and alarm entries by checking where the
 * sound ends up, not how it is set. A fake provider registered under the MediaStore authority
 * keeps every inserted row and stores each row's file in the cache folder. defaultSound reads the
 * system default back through that provider and compares its bytes with the bundled tone WAV. The
 * screen and its helpers come from TrackInfoTest's static fields, so start() must run its setup
 * before any test.
 */
package com.evraro.qoriidrisalhasyimi;

import static com.evraro.qoriidrisalhasyimi.TrackInfoTest.activity;
import static com.evraro.qoriidrisalhasyimi.TrackInfoTest.choose;
import static com.evraro.qoriidrisalhasyimi.TrackInfoTest.host;
import static com.evraro.qoriidrisalhasyimi.TrackInfoTest.menu;
import static com.evraro.qoriidrisalhasyimi.TrackInfoTest.serve;
import static com.evraro.qoriidrisalhasyimi.TrackInfoTest.setTrack;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Setting a track as ringtone, notification or alarm sound from the screen's track menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private Application app;
	private Media media;
	/**
	 * Bytes of the bundled tone asset, which every successful test expects to find in the stored
	 * media file.
	 */
	private byte[] toneC;

	/** The media store: its rows, and their files in the app's cache folder. */
	public static class Media extends ContentProvider {
		/**
		 * Row ids are one-based positions in this list: the first insert gets id 1 and is stored
		 * at index 0.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(new ContentValues(values));
			// The list size after adding is the new row's id, so the third insert returns .../3,
			// and update and file then map id 3 to index 2 and to "media3".
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			// Ignores the where clause and merges the values into the row found from the id; an id
			// with no row throws IndexOutOfBoundsException.
			rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
			return 1;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// parseMode turns "w" into write-only with create and truncate, so the first write
			// creates the cache file.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		File file(Uri uri) {
			// openFile and defaultSound both use this name, so the test reads exactly the bytes
			// that were written through the provider.
			return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Registering under MediaStore.AUTHORITY sends resolver calls on MediaStore URIs to this
		// Media instance.
		media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// JUnit runs TrackInfoTest's @Before only for that class, so it is called here to fill the
		// static host and activity used by the imported helpers.
		new TrackInfoTest().startOffline();
		// The path is relative to the working directory, so the tests must run from the module
		// root.
		toneC = Files.readAllBytes(Paths.get("src/main/assets/Audio209815/playlist_686630_611519_209815/tone_c.wav"));
	}

	/** Waits for the default sound of the type; returns its file's bytes. */
	private byte[] defaultSound(int type, String title, String folder) throws Exception {
		// Polls for up to 5000 until a default is set, because the setting may land only after
		// more pumped work.
		host.pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 5000);
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
		assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals(folder, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		// IS_PENDING of 0 shows the row was finished, not left half-written.
		assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		return Files.readAllBytes(media.file(uri).toPath());
	}

	@Test
	public void grantedPermissionsMakeTheTrackTheDefaultSounds() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED denies write-settings access, so the first choice goes through an
		// explanation dialog and then the system settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(1, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Access is allowed before the result comes back, so the screen then moves on to the
		// storage permission, with request code 1.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A result of 0 is PERMISSION_GRANTED. The ringtone request made before the grants is
		// expected to finish too, since it is asserted below.
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
		choose(1, "Set as notification sound");
		choose(1, "Set as alarm sound");

		assertArrayEquals(toneC, defaultSound(RingtoneManager.TYPE_RINGTONE, "Tone C", "Ringtones"));
		assertArrayEquals(toneC, defaultSound(RingtoneManager.TYPE_NOTIFICATION, "Tone C", "Notifications"));
		assertArrayEquals(toneC, defaultSound(RingtoneManager.TYPE_ALARM, "Tone C", "Alarms"));
	}

	@Test
	public void remoteTrackIsDownloaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// serve answers only /tone.wav; any other path gets a 404.
		HttpServer server = serve("/tone.wav", toneC, new AtomicInteger());
		try {
			// Replaces track 0 with a FILE-type http URL, so the sound must be fetched over HTTP
			// before it can be stored under the title "Remote".
			setTrack(0, "Remote", "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav", TrackType.FILE);
			choose(0, "Set as alarm sound");
			assertArrayEquals(toneC, defaultSound(RingtoneManager.TYPE_ALARM, "Remote", "Alarms"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void refusesWithoutStorageForAStreamAndTheRingtoneWithoutAPhone() {
		// External storage is left unmounted here, which is the no-storage case the first toast
		// expects.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(1, "Set as alarm sound");
		assertEquals("Cannot set the alarm sound: there is no storage to save it to.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is now mounted, so the refusal below is due only to the STREAM type.
		setTrack(1, "Radio", "http://127.0.0.1:9/stream", TrackType.STREAM);
		choose(1, "Set as notification sound");
		assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());

		// The menu is opened before the phone type is set to none, so entry 1 must still be the
		// ringtone entry and the refusal comes from handling the click.
		ListView menu = menu(0);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals("Set as ringtone", menu.getItemAtPosition(1).toString());
		menu.performItemClick(menu.getChildAt(1), 1, menu.getItemIdAtPosition(1));
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
	}
}
