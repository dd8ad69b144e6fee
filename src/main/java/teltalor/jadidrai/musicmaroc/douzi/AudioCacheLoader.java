/*
 * Loads the cache file on the IntentService worker thread and answers with one broadcast that
 * always echoes FILENAME; on LOADED it also carries the map as a Parcelable extra.
 */
package teltalor.jadidrai.musicmaroc.douzi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads FILENAME from the app's private files into a new AudioCacheMap and broadcasts LOADED with
 * it, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
		final Intent resultIntent = new Intent();
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME", filename);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			resultIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.AUDIO_CACHE", AudioCacheMap.read(in));
			resultIntent.setAction("teltalor.jadidrai.musicmaroc.douzi.AudioCacheLoader.broadcast.LOADED");
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			// IllegalArgumentException can come from DownloadStatus.valueOf in read when a stored
			// status name matches no constant, so it ends as ERROR just like an I/O failure.
			resultIntent.setAction("teltalor.jadidrai.musicmaroc.douzi.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(resultIntent);
	}
}
