/*
 * Exercises AudioCacheService end to end: each test starts it with an action intent through
 * start(), lets ServiceHost pump the service, then waits in await() for the matching broadcast
 * that the receiver from setUp has collected into received. A local HttpServer on a free port
 * serves every download through answer(), which counts requests in hits and records the Accept
 * header, so tests can tell whether a fetch really happened. The slow path reports through two
 * latches when bytes start flowing and when the client drops the connection. Tests also call the
 * service's own methods directly to seed cache items or inspect them.
 */
package com.evraro.qoriidrisalhasyimi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evraro.qoriidrisalhasyimi.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService driven by its intents and its bound calls, as the screen uses it, with
 * ServiceHost running the services and an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by every action, broadcast and extra name built below.
	 */
	private static final String P = "com.evraro.qoriidrisalhasyimi.";
	/**
	 * Filled in setUp with (byte) i, which wraps every 256 values (256 becomes 0, 128 becomes
	 * -128), so a byte-for-byte comparison catches truncation or reordering.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private Application app;
	private ServiceHost host;
	private HttpServer server;
	private ExecutorService serverThreads;
	private String base;
	/**
	 * Every cache broadcast in arrival order; find() scans it from the front so the first match
	 * wins, and loadRequestedDuringSaveRunsAfterIt compares positions in it.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Incremented on server threads, read on the test thread, so it is atomic.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Written on a server thread and read by the test, hence volatile; holds only the most recent
	 * request's header.
	 */
	private volatile String accept;
	/**
	 * Counted down once the first 1 KiB chunk of /slow.mp3 has been flushed, so the transfer is
	 * really under way.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Counted down only when the slow loop ends by exception, meaning the client closed the
	 * connection or the thread was interrupted, not when the 10 s run out.
	 */
	private final CountDownLatch slowEnded = new CountDownLatch(1);

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		host = new ServiceHost(app);
		IntentFilter filter = new IntentFilter();
		// The six cache broadcasts; any other action is not recorded.
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "DELETED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// A filter without this category would reject broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Not exported, so only broadcasts from inside the app reach the list.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		// A cached pool gives each exchange its own thread, so the trickling slow response never
		// holds up other requests.
		serverThreads = Executors.newCachedThreadPool();
		server.setExecutor(serverThreads);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// stop(0) returns without waiting for open exchanges; shutdownNow then interrupts the slow
		// loop's sleep so it ends.
		server.stop(0);
		serverThreads.shutdownNow();
	}

	/** /page.mp3 answers an HTML page, /slow.mp3 trickles audio for at most 10 s. */
	private void answer(HttpExchange exchange) throws IOException {
		// Counted before anything else, so an HTML answer that the service refuses still counts as
		// a fetch.
		hits.incrementAndGet();
		accept = exchange.getRequestHeaders().getFirst("Accept");
		String path = exchange.getRequestURI().getPath();
		boolean page = path.equals("/page.mp3");
		// The Content-Type is all that marks the page as not audio; its path still ends in .mp3.
		exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
		OutputStream out = exchange.getResponseBody();
		if (path.equals("/slow.mp3")) {
			// Announces 1 MiB (1 << 20 bytes), but at 1 KiB per 20 ms the loop sends at most about
			// 500 chunks, roughly 500 KiB, in 10 s, so the download never completes while the test
			// runs.
			exchange.sendResponseHeaders(200, 1 << 20);
			long end = System.currentTimeMillis() + 10000;
			try {
				while (System.currentTimeMillis() < end) {
					out.write(new byte[1024]);
					out.flush();
					// Repeated countDown calls are harmless once the latch is at zero.
					slowStarted.countDown();
					Thread.sleep(20);
				}
			} catch (IOException | InterruptedException e) {
				slowEnded.countDown();
			}
		} else {
			byte[] body = page ? "<html><body>Not found</body></html>".getBytes("UTF-8") : AUDIO;
			exchange.sendResponseHeaders(200, body.length);
			out.write(body);
		}
		exchange.close();
	}

	/**
	 * Sends a started-service intent with one string extra, pumps so the service handles it, and
	 * returns the instance ServiceHost is running.
	 */
	private AudioCacheService start(String action, String extra, String value) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		app.startService(intent.putExtra(P + "extra." + extra, value));
		host.pump();
		return host.get(AudioCacheService.class);
	}

	/**
	 * An intent lacking the extra never matches, because value.equals(null) is false; returns null
	 * when nothing matches.
	 */
	private Intent find(String action, String extra, String value) {
		for (Intent intent : received) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
					&& value.equals(intent.getStringExtra(P + "extra." + extra))) return intent;
		}
		return null;
	}

	/**
	 * Pumps for up to 10 s; if the broadcast never arrives it returns null and the caller's
	 * getStringExtra throws.
	 */
	private Intent await(String action, String extra, String value) {
		host.pumpUntil(() -> find(action, extra, value) != null, 10000);
		return find(action, extra, value);
	}

	/**
	 * Clears the shadow's active network, so connectivity checks see none.
	 */
	private void goOffline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void downloadFetchesIntoCacheThenAnswersFromIt() throws IOException {
		String url = base + "/track.mp3";
		AudioCacheService service = start("DOWNLOAD", "FROM_URI", url);
		String path = await("DOWNLOADED", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH");

		// The download is written straight into the external cache directory.
		assertEquals(app.getExternalCacheDir(), new File(path).getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", accept);
		assertTrue(service.isCached(url));

		// A second DOWNLOAD of the same URL is answered from the cache: the broadcast carries the
		// same path and hits stays at 1.
		start("DOWNLOAD", "FROM_URI", url);
		assertEquals(path, await("ALREADY_IN_CACHE", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH"));
		assertEquals(1, hits.get());
	}

	@Test
	public void refusesHtmlAnswerAndOfflineDownload() {
		String page = base + "/page.mp3";
		AudioCacheService service = start("DOWNLOAD", "FROM_URI", page);
		host.pumpUntil(() -> service.getStatus(page) == CacheState.ERROR, 10000);
		// The error broadcast keys the URL under the extra FILE, not FROM_URI, and carries a
		// non-empty message.
		assertFalse(await("ERROR", "FILE", page).getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
		assertFalse(service.isCached(page));
		// The refused answer leaves no partial file behind.
		assertEquals(0, new File(service.getCacheDirPath()).list().length);

		// Offline, the request never reaches the server (hits still 1) and the URL is not even
		// added to the cache.
		goOffline();
		String track = base + "/track.mp3";
		start("DOWNLOAD", "FROM_URI", track);
		assertFalse(service.contains(track));
		assertEquals(1, hits.get());
	}

	@Test
	public void cancelStopsSlowDownload() throws InterruptedException {
		String slow = base + "/slow.mp3";
		AudioCacheService service = start("DOWNLOAD", "FROM_URI", slow);
		// Waits for bytes to be flowing and for the DOWNLOADING state, so the cancel hits a
		// running transfer.
		host.pumpUntil(() -> slowStarted.getCount() == 0 && service.getStatus(slow) == CacheState.DOWNLOADING, 10000);

		// As the screen's context menu cancels it.
		Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		app.startService(cancel.putExtra(P + "extra.FROM_URI", slow));
		host.pumpUntil(() -> service.getStatus(slow) == CacheState.CANCELLED, 10000);

		// The latch shows the connection was really dropped, not just the state flag changed.
		assertTrue(slowEnded.await(5, TimeUnit.SECONDS));
		assertEquals(0, new File(service.getCacheDirPath()).list().length);
	}

	@Test
	public void savedCacheLoadsBackInNewService() {
		String done = base + "/a.mp3";
		String queued = base + "/b.mp3";
		// START with an empty URI only brings the service up.
		AudioCacheService service = start("START", "FROM_URI", "");
		// a.mp3 is seeded as complete and downloaded with progress 42; b.mp3 is only queued.
		service.setFilePath(done, "/music/a.mp3");
		service.setComplete(done, true);
		service.setProgressStatus(done, 42, CacheState.DOWNLOADED);
		service.setStatus(queued, CacheState.QUEUED);
		start("SAVE_CACHE", "FILENAME", "test_cache.dat");
		await("SAVED", "FILENAME", "test_cache.dat");

		// Stopped and pumped so that the next start builds a new instance that knows nothing until
		// it loads.
		app.stopService(new Intent(app, AudioCacheService.class));
		host.pump();
		AudioCacheService fresh = start("LOAD_CACHE", "FILENAME", "test_cache.dat");
		await("LOADED", "FILENAME", "test_cache.dat");

		assertNotSame(service, fresh);
		assertTrue(fresh.isCached(done));
		assertEquals("/music/a.mp3", fresh.getFilePath(done));
		assertEquals(42, fresh.getItem(done).progress);
		assertEquals(CacheState.DOWNLOADED, fresh.getStatus(done));
		assertEquals(CacheState.QUEUED, fresh.getStatus(queued));
		// The QUEUED state is restored, but a queued item does not count as cached.
		assertFalse(fresh.isCached(queued));
	}

	@Test
	public void loadRequestedDuringSaveRunsAfterIt() {
		// Brought up through ServiceHost.bindable instead of startService.
		host.bindable(new Intent(app, AudioCacheService.class));
		AudioCacheService service = host.get(AudioCacheService.class);
		service.loadCache("other.dat");
		await("LOADED", "FILENAME", "other.dat");

		// As the screen's connection does when another file is loaded.
		service.pendingLoadFileName = "mine.dat";
		// Saving the loaded file must finish before the pending load of mine.dat may begin.
		service.saveCache(service.loadedFileName);
		// Once the main looper is idle, AudioCacheSaver is the only service started; the pending
		// load has not started anything yet.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(1, started.size());
		assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());

		Intent loaded = await("LOADED", "FILENAME", "mine.dat");
		// The save of other.dat is reported before mine.dat is loaded.
		assertTrue(received.indexOf(find("SAVED", "FILENAME", "other.dat")) < received.indexOf(loaded));
		assertEquals("mine.dat", service.loadedFileName);
	}

	@Test
	public void deleteRemovesFile() throws IOException {
		String url = base + "/track.mp3";
		AudioCacheService service = start("START", "FROM_URI", "");
		// generatePath gives the cache location for this URL; mkdirs lets the write succeed when
		// the directory does not exist yet.
		File file = new File(service.generatePath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		service.setFilePath(url, file.getPath());
		service.setComplete(url, true);

		start("DELETE", "FROM_URI", url);
		await("DELETED", "FROM_URI", url);

		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// After deletion the item is still known, back in READY rather than removed.
		assertEquals(CacheState.READY, service.getStatus(url));

		// Destroyed before the background delete answers, the service still reports it.
		Files.write(file.toPath(), AUDIO);
		service.setComplete(url, true);
		// Cleared so the earlier DELETED broadcast cannot satisfy the await below.
		received.clear();
		assertTrue(service.deleteCachedFile(url));
		service.onDestroy();
		await("DELETED", "FROM_URI", url);
		assertFalse(file.exists());
	}

	@Test
	public void screenMarksACachedTrackWithoutItsFileIncomplete() {
		ServiceHost screenHost = ServiceHost.forScreen(app);
		AudioCacheService service = screenHost.get(AudioCacheService.class);
		// The screen's own cache file name is set as already loaded.
		service.loadedFileName = "Audio209815_cache.dat";
		// Points at a file that is never created, while the item claims to be complete.
		service.setFilePath("tone_a.wav", new File(app.getFilesDir(), "gone.wav").getPath());
		service.setComplete("tone_a.wav", true);
		goOffline();
		Robolectric.buildActivity(Audio209815.class).setup();
		screenHost.pumpUntil(() -> !service.getItem("tone_a.wav").complete, 10000);
	}
}
