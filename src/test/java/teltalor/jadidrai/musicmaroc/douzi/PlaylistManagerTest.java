/*
 * Checks PlaylistManager's save, load, expand and cancel actions and its status queries. Each
 * action is called through onHandleIntent directly, so it finishes before the asserts run. The
 * current playlist is static and shared between tests: setUp installs a one-track playlist, and
 * tests set it to null to force errors. After each action, the last broadcast's action and the
 * status from readStatus must agree. Several of the broadcasts also carry the status name in a
 * STATUS extra.
 */
package teltalor.jadidrai.musicmaroc.douzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action and broadcast names use a different prefix from extras, so each constant is used
	 * exactly as spelled.
	 */
	private static final String ACTION = "teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager.action.";
	private static final String BROADCAST = "teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager.broadcast.";
	private static final String EXTRA = "teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.";

	private PlaylistManager manager;

	@Before
	public void setUp() {
		manager = Robolectric.buildService(PlaylistManager.class).create().get();
		final List<Track> tracks = new ArrayList<>();
		tracks.add(new Track("track_one.mp3", "One", "First", true));
		// Id mix, name Mix, description Evening, position 1 and repeat mode 2 are distinct values,
		// which the load test reads back one field at a time.
		PlaylistManager.setCurrentPlaylist(new Playlist("mix", "Mix", "Evening", 1, 2, tracks));
	}

	private static Intent action(String name, String fileName) {
		return new Intent(ACTION + name).putExtra(EXTRA + "FILENAME", fileName);
	}

	private static Intent lastBroadcast() {
		final List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last element is the newest broadcast; this throws when nothing has been sent.
		return sent.get(sent.size() - 1);
	}

	private void assertLast(String broadcast, PlaylistStatus status) {
		assertEquals(BROADCAST + broadcast, lastBroadcast().getAction());
		// Checks the stored status as well as the broadcast, since readStatus answers from the
		// value the manager kept.
		assertEquals(status, PlaylistManager.readStatus(manager));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		manager.onHandleIntent(action("SAVE", "mix.dat"));
		assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
		assertTrue(new File(manager.getFilesDir(), "mix.dat").exists());

		// With no current playlist, SAVE sends ERROR and the status becomes ERROR_SAVING.
		PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(action("SAVE", "none.dat"));
		assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
		assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadBringsBackASavedPlaylistWhileFresh() throws Exception {
		manager.onHandleIntent(action("SAVE", "mix.dat"));
		PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(action("LOAD", "mix.dat"));
		assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
		final Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals("mix", loaded.getId());
		assertEquals("Mix", loaded.getName());
		assertEquals("Evening", loaded.getDescription());
		assertEquals(1, loaded.getPosition());
		assertEquals(2, loaded.getRepeatMode());
		final Track track = loaded.getTracks().get(0);
		assertEquals("track_one.mp3 One First true", track.file + " " + track.title + " " + track.description + " " + track.audio);

		// The sleep makes the saved timestamp older than the one-millisecond max age below, so the
		// file counts as STALE.
		Thread.sleep(5);
		manager.onHandleIntent(action("LOAD", "mix.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		manager.onHandleIntent(action("LOAD", "none.dat"));
		assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		// Three bytes are fewer than the eight-byte timestamp, so readLong fails with EOF and the
		// load ends as ERROR_LOADING.
		try (OutputStream out = manager.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
			out.write(new byte[] {1, 2, 3});
		}
		manager.onHandleIntent(action("LOAD", "broken.dat"));
		assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
		// An empty file name sends ERROR rather than PLAYLIST_NOT_LOADED.
		manager.onHandleIntent(action("LOAD", ""));
		assertLast("ERROR", PlaylistStatus.ERROR_LOADING);
		// None of the failed loads replaced the playlist that was loaded earlier.
		assertSame(loaded, PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandAddsTheResourceTracksAndSaves() {
		// The resource arrays add tracks to the one-track playlist, for three in total, and the
		// third is not audio. SAVE_AFTER_EXPANDING then writes expanded.dat.
		manager.onHandleIntent(action("EXPAND", "expanded.dat")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		final List<Track> tracks = PlaylistManager.getCurrentPlaylist().getTracks();
		assertEquals(3, tracks.size());
		assertEquals("One", tracks.get(0).title);
		assertEquals("Track two", tracks.get(1).title);
		assertFalse(tracks.get(2).audio);
		final List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// EXPANDED comes before SAVED; these are the first two broadcasts, because none were sent
		// earlier in this test.
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", sent.get(0).getAction());
		assertEquals(BROADCAST + "PLAYLIST_SAVED", sent.get(1).getAction());
		assertTrue(new File(manager.getFilesDir(), "expanded.dat").exists());

		PlaylistManager.setCurrentPlaylist(null);
		// A null playlist and a null file name end in ERROR, with status ERROR_EXPANDING.
		manager.onHandleIntent(action("EXPAND", null));
		assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
	}

	@Test
	public void loadAfterCancelIsCancelled() {
		manager.onHandleIntent(action("SAVE", "mix.dat"));
		final Playlist current = PlaylistManager.getCurrentPlaylist();
		// The CANCEL given to onStartCommand makes the next LOAD end as CANCELLED_LOADING, and the
		// playlist is left as it was.
		manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
		manager.onHandleIntent(action("LOAD", "mix.dat"));
		assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);
		assertSame(current, PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void statusQueriesAnswerFromTheLastStatus() {
		// With nothing stored yet, the status reads UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(manager));
		// Each row holds a stored status, then the expected results of isExpanding,
		// isLoadingOrExpanding and isSavingOrExpanding.
		final String[] expected = {"EXPANDING true true true", "LOADING false true false", "SAVING false false true", "SAVED false false false"};
		for (String row : expected) {
			final String status = row.split(" ")[0];
			// Writes the status straight into the manager's preferences under STATUS, so the
			// queries are checked without running any action. commit writes synchronously.
			manager.getSharedPreferences("teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", status).commit();
			assertEquals(row, status + " " + PlaylistManager.isExpanding(manager) + " "
					+ PlaylistManager.isLoadingOrExpanding(manager) + " "
					+ PlaylistManager.isSavingOrExpanding(manager));
		}
	}
}
