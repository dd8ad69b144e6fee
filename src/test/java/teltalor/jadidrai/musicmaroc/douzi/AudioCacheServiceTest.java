/*
 * Drives AudioCacheService under Robolectric against a local HTTP server, and judges downloads,
 * cancel, delete, cache save, load and switch, and binding by the state and broadcasts that
 * follow. A test starts work through onStartCommand or a direct call. runUntil then starts any
 * services the code asked for, such as FileDownloader or AudioCacheSaver, and idles the main
 * looper until a condition holds. The server serves fixed bytes under /songs/ and the same bytes
 * as HTML at /page.html. /slow.mp3 stalls its body until slowRest is released, which keeps a
 * download running while the cancel test acts.
 */
package teltalor.jadidrai.musicmaroc.douzi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by the service's actions, broadcasts and extras.
	 */
	private static final String P = "teltalor.jadidrai.musicmaroc.douzi.";
	private static final byte[] SONG = "not really an mp3".getBytes(StandardCharsets.UTF_8);

	/**
	 * Stays at one until a test or tearDown counts it down, which holds back the second half of
	 * the /slow.mp3 body.
	 */
	private final CountDownLatch slowRest = new CountDownLatch(1);
	/**
	 * Controllers of services that runUntil created, keyed by class name, so a later start of the
	 * same service reaches the same instance.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private HttpServer server;
	private String host;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Raised before each delivered command, so every command gets a new start id.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException {
		// Port 0 takes any free port; the real port is read back into host.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each request its own thread, so the blocked slow handler does not
		// hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/songs/", exchange -> answer(exchange, "audio/mpeg", SONG));
		server.createContext("/page.html", exchange -> answer(exchange, "text/html", SONG));
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 selects chunked transfer, so the client receives the first chunk while
			// the rest waits.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(SONG);
				body.flush();
				slowRest.await();
				body.write(SONG);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// Releases a slow handler that may still be waiting before the server stops.
		slowRest.countDown();
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Starts, as Android would, each service that was asked for, and delivers broadcasts until done. */
	private void runUntil(BooleanSupplier done) throws Exception {
		// Ten-second limit; the assert fails the test instead of letting the loop run forever.
		final long end = System.currentTimeMillis() + 10000;
		// The body runs at least once, so runUntil(() -> true) delivers one round of started
		// services and pending main-looper work.
		do {
			assertTrue("timed out", System.currentTimeMillis() < end);
			for (Intent next = nextStarted(); next != null; next = nextStarted()) {
				final String name = next.getComponent().getClassName();
				if (!running.containsKey(name)) {
					running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
				}
				// Delivers the intent through onStartCommand with flags 0 and a new start id.
				running.get(name).withIntent(next).startCommand(0, ++startId);
			}
			// Runs the tasks posted to the main looper, which includes delivering queued
			// broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
			// The short pause lets downloader threads and the server make progress between rounds.
			Thread.sleep(5);
		} while (!done.getAsBoolean());
	}

	private static Intent nextStarted() {
		// Removes and returns the next intent passed to startService, or null when none is left.
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	private static List<Intent> sent(String action) {
		// Compares the full action, so a given suffix does not also match broadcasts whose names
		// only begin with it.
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> (P + action).equals(intent.getAction())).collect(Collectors.toList());
	}

	private static Intent action(String action) {
		return new Intent(P + "AudioCache.action." + action);
	}

	private File cachedFile(String uri) throws IOException {
		// Places SONG at the path the service would choose for uri, then records that path and
		// sets the cached flag, as a finished download would.
		final File file = new File(service.buildItemPath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), SONG);
		service.setItemPath(uri, file.getPath());
		service.setItemFlag(uri, true);
		return file;
	}

	@Test
	public void downloadIntentFetchesTheSongIntoTheCache() throws Exception {
		final String uri = host + "/songs/first.mp3";
		service.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.AUTOPLAY", true), 0, 1);
		runUntil(() -> service.getItemStatus(uri) == DownloadStatus.DOWNLOADED);
		assertArrayEquals(SONG, Files.readAllBytes(new File(service.buildItemPath(uri)).toPath()));
		assertTrue(service.isCached(uri));
		final Intent downloaded = sent("AudioCache.broadcast.DOWNLOADED").get(0);
		assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(service.getItemPath(uri), downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
	}

	@Test
	public void failedDownloadsEndInError() throws Exception {
		final String missing = host + "/songs-missing/gone.mp3";
		final String page = host + "/page.html";
		// The first URI matches no server context and gets a 404. The second answers 200 with a
		// text/html type. Both must end in ERROR, and the HTML one must not count as cached.
		assertTrue(service.startDownload(missing, false, false));
		assertTrue(service.startDownload(page, false, false));
		runUntil(() -> service.getItemStatus(missing) == DownloadStatus.ERROR
				&& service.getItemStatus(page) == DownloadStatus.ERROR);
		assertEquals(2, sent("AudioCache.broadcast.ERROR").size());
		assertFalse(service.isCached(page));
		assertFalse(service.startDownload("", false, false));
		// An empty URI returned false, and nothing was queued for it; runUntil has already
		// consumed the earlier starts.
		assertNull(nextStarted());
	}

	@Test
	public void cachedSongWithItsFileIsNotDownloadedAgain() throws Exception {
		final String uri = host + "/songs/kept.mp3";
		cachedFile(uri);
		// With the flag set and the file present, no downloader starts, and the status becomes
		// READY with an ALREADY_IN_CACHE broadcast.
		assertTrue(service.startDownload(uri, false, false));
		assertNull(nextStarted());
		assertEquals(DownloadStatus.READY, service.getItemStatus(uri));
		assertEquals(uri, sent("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.FROM_URI"));

		// The entry is marked again but its file is deleted, so the flag alone does not count and
		// a FileDownloader start is queued.
		cachedFile(uri).delete();
		assertTrue(service.startDownload(uri, false, false));
		assertEquals(DownloadStatus.QUEUED, service.getItemStatus(uri));
		assertEquals(FileDownloader.class.getName(), nextStarted().getComponent().getClassName());

		cachedFile(uri);
		// true as the second argument downloads again even though the file exists, and the started
		// intent carries it as OVERWRITE.
		assertTrue(service.startDownload(uri, true, false));
		assertTrue(nextStarted().getBooleanExtra(P + "extra.OVERWRITE", false));
	}

	@Test
	public void cancelledDownloadLeavesNoPartialFile() throws Exception {
		final String uri = host + "/slow.mp3";
		service.startDownload(uri, false, false);
		// The slow route keeps the stream open, so the download cannot finish before the cancel.
		runUntil(() -> service.getItemStatus(uri) == DownloadStatus.DOWNLOADING);
		service.cancelDownload(uri);
		// One round delivers the cancel while the body is still stalled.
		runUntil(() -> true);
		// Releasing the rest of the body unblocks the pending read; after that the status must
		// reach CANCELLED.
		slowRest.countDown();
		runUntil(() -> service.getItemStatus(uri) == DownloadStatus.CANCELLED);
		assertFalse(new File(service.getItemPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		final String uri = host + "/songs/old.mp3";
		final File file = cachedFile(uri);
		service.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 1);
		runUntil(() -> !sent("AudioCache.broadcast.DELETED").isEmpty());
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		// After the delete the item is still known, with status READY, but it no longer counts as
		// cached.
		assertEquals(DownloadStatus.READY, service.getItemStatus(uri));
	}

	@Test
	public void savedCacheLoadsInAFreshService() throws Exception {
		// Sets path, progress 40, status DOWNLOADED and the flag by hand, so each field can be
		// compared after the reload.
		service.setItemPath("song", "/music/song.mp3");
		service.updateItem("song", 40, DownloadStatus.DOWNLOADED);
		service.setItemFlag("song", true);
		service.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "cache.dat"), 0, 1);
		runUntil(() -> !sent("AudioCache.broadcast.SAVED").isEmpty());
		// Destroying the first service ensures that the new instance gets its values only from
		// cache.dat.
		controller.destroy();

		service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.onStartCommand(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "cache.dat"), 0, 1);
		runUntil(() -> !sent("AudioCache.broadcast.LOADED").isEmpty());
		final CacheItem item = service.getCacheItem("song");
		assertEquals("/music/song.mp3", item.path);
		assertEquals(DownloadStatus.DOWNLOADED, item.status);
		assertEquals(40, item.progress);
		assertTrue(item.downloaded);

		// Loading a missing file broadcasts ERROR and keeps the entries that were already loaded.
		service.onStartCommand(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "none.dat"), 0, 2);
		runUntil(() -> !sent("AudioCache.broadcast.ERROR").isEmpty());
		assertTrue(service.isCached("song"));
	}

	@Test
	public void switchSavesTheCurrentCacheThenLoadsTheOther() throws Exception {
		service.setItemFlag("first", true);
		service.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "a.dat"), 0, 1);
		runUntil(() -> sent("AudioCache.broadcast.SAVED").size() == 1);
		service.setItemFlag("second", true);
		service.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "b.dat"), 0, 2);
		runUntil(() -> sent("AudioCache.broadcast.SAVED").size() == 2);
		// The expected order below shows that this first switch only loads a.dat, with no save
		// before it.
		service.switchCache("a.dat");
		runUntil(() -> sent("AudioCache.broadcast.LOADED").size() == 1);
		service.setItemFlag("third", true);

		// Switching away from a.dat first saves the map, which now includes third, back to a.dat
		// and then loads b.dat. So second is cached afterwards and third is not.
		service.switchCache("b.dat");
		runUntil(() -> sent("AudioCache.broadcast.LOADED").size() == 2);
		// Collects each broadcast except STATUS_CHANGE as its suffix plus its FILENAME extra, in
		// the order sent.
		final List<String> order = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()
				.stream().filter(intent -> intent.getAction().startsWith(P + "AudioCache.broadcast.")
						&& !intent.getAction().endsWith("STATUS_CHANGE"))
				.map(intent -> intent.getAction().replace(P + "AudioCache.broadcast.", "") + " " + intent.getStringExtra(P + "extra.FILENAME"))
				.collect(Collectors.toList());
		assertEquals(List.of("SAVED a.dat", "SAVED b.dat", "LOADED a.dat", "SAVED a.dat", "LOADED b.dat"), order);
		assertTrue(service.isCached("second"));
		assertFalse(service.isCached("third"));

		// Destroying the service queues one more AudioCacheSaver start for b.dat, the file now in
		// use, and leaves the item status at NONE.
		controller.destroy();
		final Intent finalSave = nextStarted();
		assertEquals(AudioCacheSaver.class.getName(), finalSave.getComponent().getClassName());
		assertEquals("b.dat", finalSave.getStringExtra(P + "extra.FILENAME"));
		assertEquals(DownloadStatus.NONE, service.getItemStatus("second"));
	}

	@Test
	public void boundClientQueriesTheCacheAndHearsStatusChanges() {
		// onBind returns a ServiceBinder holding this same service, so the calls below act on the
		// live map.
		final AudioCacheService bound = ((ServiceBinder) service.onBind(new Intent())).getService();
		final String uri = host + "/songs/bound.mp3";
		bound.setItemStatus(uri, DownloadStatus.QUEUED);
		assertTrue(bound.containsItem(uri));
		assertEquals(DownloadStatus.QUEUED, bound.getItemStatus(uri));
		// The file name is the last path segment of the URI, and buildItemPath joins it to the
		// cache directory.
		assertEquals("bound.mp3", bound.getItemFileName(uri));
		assertEquals(bound.getCacheDirectory() + "/bound.mp3", bound.buildItemPath(uri));
		// The main looper runs before the broadcasts are read, so the STATUS_CHANGE from
		// setItemStatus is included.
		shadowOf(Looper.getMainLooper()).idle();
		final Intent change = sent("AudioCache.broadcast.STATUS_CHANGE").get(0);
		// The status arrives as its enum name under STATUS, and the URI under FILE.
		assertEquals("QUEUED", change.getStringExtra(P + "extra.STATUS"));
		assertEquals(uri, change.getStringExtra(P + "extra.FILE"));
	}
}
