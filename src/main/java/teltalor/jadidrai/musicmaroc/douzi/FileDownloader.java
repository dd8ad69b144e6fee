/*
 * Copies one HTTP response body to a local file for each intent without an action, on the
 * IntentService worker thread, and reports every outcome by a broadcast carrying FROM_URI. A
 * CANCEL intent only records its URI in a volatile field from onStartCommand; the copy loop
 * compares that field after each read and, on a match, deletes the partial file. Non-2xx codes and
 * listed MIME types are refused before any file is opened.
 */
package teltalor.jadidrai.musicmaroc.douzi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, replacing any file there, and reports DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR by broadcast. CANCEL is taken in onStartCommand, on the main thread, so the
 * copy loop of a running download sees it.
 */
public class FileDownloader extends IntentService {
	/**
	 * Holds one URI at a time: a newer CANCEL replaces an older one, and a download that honours
	 * it sets it back to null.
	 */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "teltalor.jadidrai.musicmaroc.douzi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelledUri = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL and any other intent with an action are dropped here; downloads come only from
		// intents without an action.
		if (intent == null || intent.getAction() != null) {
			return;
		}
		final String from = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI");
		final String to = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.TO_PATH");
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
				"teltalor.jadidrai.musicmaroc.douzi.extra.UNACCEPTABLE_MIME_TYPES");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setRequestProperty("Accept",
					intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.ACCEPT_HEADER"));
			final int code = connection.getResponseCode();
			final String type = connection.getContentType();
			// Any code outside 200 to 299, such as 404, broadcasts ERROR with the message HTTP 404
			// and writes no file.
			if (code < 200 || code > 299) {
				broadcastError(from, "HTTP " + code);
				return;
			}
			// Parameters are stripped before the lookup, so text/html; charset=utf-8 is checked as
			// text/html; the match is exact and case-sensitive.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				broadcastError(from, "Unacceptable content type " + type);
				return;
			}
			final File file = new File(to);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				// DOWNLOADING goes out only after the response stream and the target file are both
				// open.
				broadcast(new Intent("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.DOWNLOADING"), from, to);
				final byte[] buffer = new byte[8192];
				for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
					// The check follows each read, so a cancel takes effect after at most one more
					// chunk, and that chunk is not written.
					if (from.equals(cancelledUri)) {
						out.close();
						file.delete();
						cancelledUri = null;
						broadcast(new Intent("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.CANCELLED"), from, null);
						return;
					}
					out.write(buffer, 0, read);
				}
			}
			broadcast(new Intent("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.DOWNLOADED")
					.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.AUTOPLAY",
							intent.getBooleanExtra("teltalor.jadidrai.musicmaroc.douzi.extra.AUTOPLAY", false)), from, to);
		} catch (IOException e) {
			broadcastError(from, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcastError(String from, String message) {
		broadcast(new Intent("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.ERROR")
				.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.ERROR_MESSAGE", message), from, null);
	}

	private void broadcast(Intent intent, String from, String to) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI", from);
		if (to != null) {
			intent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.TO_PATH", to);
		}
		sendBroadcast(intent);
	}
}
