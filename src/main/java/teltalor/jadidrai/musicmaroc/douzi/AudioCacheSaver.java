/*
 * Persists an AudioCacheMap, received as a Parcelable extra, to a private file with
 * AudioCacheMap.write on the IntentService worker thread, then sends one broadcast echoing
 * FILENAME.
 */
package teltalor.jadidrai.musicmaroc.douzi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's private files and broadcasts SAVED, or ERROR
 * when writing fails.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioCacheMap cache = intent.getParcelableExtra("teltalor.jadidrai.musicmaroc.douzi.extra.AUDIO_CACHE");
		final String filename = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
		String result = "SAVED";
		// MODE_PRIVATE replaces any earlier file, and try-with-resources closes the stream,
		// flushing its buffer, before the result is sent.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				openFileOutput(filename, MODE_PRIVATE)))) {
			cache.write(out);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The action ends in SAVED unless opening or writing threw, in which case it ends in
		// ERROR.
		final Intent resultIntent = new Intent("teltalor.jadidrai.musicmaroc.douzi.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME", filename);
		sendBroadcast(resultIntent);
	}
}
