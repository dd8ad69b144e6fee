package teltalor.jadidrai.musicmaroc.douzi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors FileDownloader results into the cache. URIs not in the current map are ignored, for
 * example after a load replaced it.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String cache = intent.getAction();
			// This is a separate if, not chained. A DOWNLOADING intent also falls into the else
			// below but matches neither CANCELLED nor ERROR there.
			if ("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.DOWNLOADING".equals(cache)) {
				String from = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if(this.service.cache.containsItem(from)) {
						String to = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.TO_PATH");
						this.service.cache.setItemStatus(from, DownloadStatus.DOWNLOADING);
						service.broadcastDownloading(from, to);
					}
				}
			}
			if ("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.DOWNLOADED".equals(cache)) {
				String from = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if(this.service.cache.containsItem(from)) {
						String to = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.TO_PATH");
						// Both the downloaded flag and DOWNLOADED status are set. AUTOPLAY is
						// forwarded as the downloader sent it, defaulting to false.
						this.service.cache.setItemFlag(from, true);
						this.service.cache.setItemStatus(from, DownloadStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("teltalor.jadidrai.musicmaroc.douzi.extra.AUTOPLAY", false);
						service.broadcastDownloaded(from, to, autoplay);
					}
				}
			} else {
				if ("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.CANCELLED".equals(cache)) {
					String from = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI");
					if((from != null) && (from.length() > 0)) {
						// Cancellation only updates the status; no broadcast is sent from here.
						if (this.service.cache.containsItem(from)) this.service.cache.setItemStatus(from, DownloadStatus.CANCELLED);
					}
				} else if ("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.ERROR".equals(cache)) {
					String from = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI");
					if ((from != null) && (from.length() > 0)) {
						if(this.service.cache.containsItem(from)) {
							this.service.cache.setItemStatus(from, DownloadStatus.ERROR);
							String error = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.ERROR_MESSAGE");
							// With a message, broadcastFileError is used; without one, the generic
							// ERROR with an empty FILE extra is sent.
							if ((error != null) && (error.length() > 0)) {
								service.broadcastFileError(error);
							}
							else {
								service.broadcastError();
							}
						}
					}
				}
			}
		}
	}
