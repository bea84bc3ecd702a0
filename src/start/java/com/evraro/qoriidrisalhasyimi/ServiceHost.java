/*
 * Keeps one ServiceController per service class name in running, creates it the first time an
 * intent names that class, and destroys it when the service is stopped. bindable registers a
 * binder with the shadow application in advance. pump then loops: it idles the main looper,
 * destroys services whose stop was recorded, delivers started intents with increasing start ids,
 * and destroys unbound services that stopped themselves with their last start id, repeating until
 * a pass changes nothing. The constructor also installs MediaPlayer shadow providers that read
 * durations from WAV headers, so playback code sees real lengths.
 */
package com.evraro.qoriidrisalhasyimi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the app's services under Robolectric, which runs none by
 * itself: it creates each service that the app starts or binds, hands its binder to bindService,
 * delivers every started intent to onStartCommand, and destroys a service that is stopped.
 */
public final class ServiceHost {
	private final Application app;
	/**
	 * Keyed by fully qualified class name, so each service class has at most one live instance, as
	 * on Android.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * The last start id passed to each service, counted from 1 for each instance; destroy drops
	 * it, so a new instance starts again at 1.
	 */
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	/**
	 * Intents registered by bindable, compared with filterEquals semantics, so pump can recognize
	 * the start that Robolectric records for each bind.
	 */
	private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	/**
	 * Services with a registered binder; pump never destroys these when they stop themselves,
	 * though stopService still does.
	 */
	private final Set<String> boundNames = new HashSet<>();

	public ServiceHost(Application app) {
		this.app = app;
		provideMediaInfo();
	}

	/**
	 * The binds that the screen makes: the player with its START action, and the audio cache.
	 */
	public static ServiceHost forScreen(Application app) {
		ServiceHost host = new ServiceHost(app);
		host.bindable(new Intent("com.evraro.qoriidrisalhasyimi.audio.action.START", null, app, AudioService.class));
		host.bindable(new Intent(app, AudioCacheService.class));
		return host;
	}

	/**
	 * Makes bindService with this intent connect to the service that it names, created on first
	 * use.
	 */
	public ServiceHost bindable(Intent intent) {
		// The service is created now, not at bind time, because the shadow needs its binder before
		// the app calls bindService.
		Service service = controller(intent).get();
		bindIntents.add(new Intent.FilterComparison(intent));
		boundNames.add(intent.getComponent().getClassName());
		// onBind is called once here, and every later bindService with a matching intent receives
		// this same binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return this;
	}

	/**
	 * The running instance of a service, or null.
	 */
	public <T extends Service> T get(Class<T> type) {
		// Looked up by class name, so this is null before the service is created and after it is
		// destroyed.
		ServiceController<? extends Service> controller = running.get(type.getName());
		return controller == null ? null : type.cast(controller.get());
	}

	/**
	 * Runs the main looper and delivers stopped and started services until nothing is left.
	 * Robolectric records each bind as a start too: those are not delivered.
	 */
	public void pump() {
		boolean more = true;
		while (more) {
			shadowOf(Looper.getMainLooper()).idle();
			more = false;
			Intent intent;
			// Stops are handled first, so a service that is stopped and then started in the same
			// pass is recreated fresh by controller.
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				more |= destroy(intent.getComponent().getClassName());
			}
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// The match uses FilterComparison, so an explicit start with the same action and
				// component as a bind intent is skipped as well.
				if (bindIntents.contains(new Intent.FilterComparison(intent))) {
					continue;
				}
				String name = intent.getComponent().getClassName();
				// Start ids run 1, 2, 3 for each instance, and the flags passed are always 0.
				int startId = lastStartIds.getOrDefault(name, 0) + 1;
				controller(intent).withIntent(intent).startCommand(0, startId);
				lastStartIds.put(name, startId);
				more = true;
			}
			// A service that has clients bound stays, as on Android.
			for (String name : new ArrayList<>(running.keySet())) {
				if (boundNames.contains(name)) {
					continue;
				}
				ShadowService shadow = shadowOf(running.get(name).get());
				int stopId = shadow.getStopSelfId();
				// A stop id of -1 stops the service unconditionally; any other id stops it only
				// when it equals the last delivered start, so after starts 1 and 2, stopSelf(1)
				// keeps it running.
				if (shadow.isStoppedBySelf() && (stopId == -1 || stopId == lastStartIds.getOrDefault(name, 0))) {
					// A destroy sets more, so another pass runs whatever the service's onDestroy
					// posted to the looper.
					more |= destroy(name);
				}
			}
		}
	}

	/**
	 * Pumps until the condition holds: the services' background work runs on threads of its own.
	 * Fails after the timeout.
	 */
	public void pumpUntil(BooleanSupplier condition, long timeoutMillis) {
		// The deadline is checked only between pumps, so one long pump can overrun it.
		long end = System.currentTimeMillis() + timeoutMillis;
		pump();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMillis + " ms");
			}
			try {
				// Sleeping gives the services' worker threads time to post their results, which
				// the next pump then runs.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			pump();
		}
	}

	/**
	 * Lets millis of the main thread's time pass, then delivers what the services were sent.
	 */
	public void idleFor(long millis) {
		// Advances the shadow clock, so messages delayed by up to millis run without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	private ServiceController<? extends Service> controller(Intent intent) {
		ComponentName component = intent.getComponent();
		ServiceController<? extends Service> controller = running.get(component.getClassName());
		if (controller == null) {
			try {
				// The class is loaded from the intent's component, so every intent passed here
				// must be explicit; an implicit one fails on its null component above.
				Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
				// create() runs onCreate at once, so a new service is ready before any bind or
				// start reaches it.
				controller = Robolectric.buildService(type, intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			running.put(component.getClassName(), controller);
		}
		return controller;
	}

	private boolean destroy(String name) {
		ServiceController<? extends Service> controller = running.remove(name);
		lastStartIds.remove(name);
		if (controller != null) {
			controller.destroy();
		}
		// False for a class that was not running, so a stop for it does not force another pump
		// pass.
		return controller != null;
	}

	/**
	 * Gives the shadow MediaPlayer what the system would know of each data source: its duration.
	 */
	private void provideMediaInfo() {
		// An asset or file: read through the descriptor the player was handed, at its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// The key pairs descriptor and offset, so assets that share one descriptor each get
			// their own media info entry.
			String key = fd + "@" + offset;
			// Only the first 4096 bytes are read, so the WAV's fmt and data chunk headers must lie
			// within them.
			ByteBuffer bytes = ByteBuffer.allocate(4096);
			try {
				// A read at an explicit offset leaves the channel's position unchanged, so the
				// player's own reads are not disturbed.
				new FileInputStream(fd).getChannel().read(bytes, offset);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
			// The info is registered before the key is returned, so the shadow player finds the
			// duration under that key; a non-WAV asset throws from wavMillis instead.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new MediaInfo(wavMillis(bytes.array()), 0));
			return key;
		});
		// A URL: fetched as the system would. One that can't be reached is unknown to the player; a
		// response without a length is a live stream, which has no duration and never ends.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				// Reflection failures land in the catch below and make the source unknown.
				Field field = DataSource.class.getDeclaredField("dataSource");
				field.setAccessible(true);
				HttpURLConnection connection = (HttpURLConnection) new URL((String) field.get(source)).openConnection();
				// Short timeouts keep an unreachable URL from stalling the run for long.
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(2000);
				try {
					if (connection.getResponseCode() != 200) {
						return null;
					}
					if (connection.getContentLengthLong() == -1) {
						MediaInfo live = new MediaInfo(Integer.MAX_VALUE, 0);
						live.duration = -1;
						return live;
					}
					byte[] bytes = new byte[4096];
					int length = 0;
					InputStream in = connection.getInputStream();
					// Reads until 4096 bytes are held or read returns 0 or -1, because a single
					// read may return fewer bytes than asked for.
					for (int n; length < bytes.length && (n = in.read(bytes, length, bytes.length - length)) > 0; length += n) {
					}
					// A short response is trimmed to the bytes that arrived, so wavMillis does not
					// read the zero padding as chunk headers.
					return new MediaInfo(wavMillis(Arrays.copyOf(bytes, length)), 0);
				} finally {
					connection.disconnect();
				}
			} catch (ReflectiveOperationException | IOException | RuntimeException e) {
				return null;
			}
		});
	}

	/**
	 * The length of a WAV file from the start of its bytes: its data size over its byte rate.
	 */
	private static int wavMillis(byte[] bytes) {
		ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		int byteRate = 0;
		// Chunks start at byte 12, after the 12-byte RIFF header; the form type is not checked.
		boolean riff = bytes.length >= 12 && new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("RIFF");
		// Each chunk has an 8-byte header, a 4-byte id followed by a 4-byte little-endian size,
		// and then its body. A negative size ends the walk.
		for (int chunk = 12; riff && chunk + 8 <= bytes.length && header.getInt(chunk + 4) >= 0; chunk += 8 + header.getInt(chunk + 4)) {
			String id = new String(bytes, chunk, 4, StandardCharsets.US_ASCII);
			if (id.equals("fmt ") && chunk + 20 <= bytes.length) {
				// The byte rate lies 8 bytes into the fmt body, which is offset 16 from the chunk
				// start.
				byteRate = header.getInt(chunk + 16);
			} else if (id.equals("data") && byteRate > 0) {
				// A data size of 88200 at a byte rate of 44100 gives 2000 ms. The long multiply
				// keeps data sizes above about 2 MB from overflowing.
				return (int) (header.getInt(chunk + 4) * 1000L / byteRate);
			}
		}
		// Reached when the bytes do not start with RIFF, when no fmt chunk comes before the data
		// chunk, or when the 4096-byte read cut the headers off.
		throw new IllegalArgumentException("not a WAV file");
	}
}
