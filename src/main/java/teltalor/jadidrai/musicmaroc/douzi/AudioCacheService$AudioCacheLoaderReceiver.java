package teltalor.jadidrai.musicmaroc.douzi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. Any result for a file other than loadingName is ignored, so a
 * stale or superseded load cannot replace the cache.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String cache = intent.getAction();
			if ("teltalor.jadidrai.musicmaroc.douzi.AudioCacheLoader.broadcast.LOADED".equals(cache)) {
				final String filename = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
				if((filename != null) && (filename.equals(this.service.loadingName))) {
					// The loaded file becomes the save target for the next switch and for
					// onDestroy.
					this.service.pendingSaveName = filename;
					this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("teltalor.jadidrai.musicmaroc.douzi.extra.AUDIO_CACHE"));
					if(filename.equals(this.service.pendingLoadName)) {
						this.service.pendingLoadName = "";
					}
					// The new map gets its listener here; the previous map is no longer referenced
					// by the service.
					this.service.cache.setListener(new ReceiverListener(this));
					service.broadcastLoaded(filename);
					this.service.loading = false;
					this.service.loadingName = "";
				}
			} else if("teltalor.jadidrai.musicmaroc.douzi.AudioCacheLoader.broadcast.CANCELLED".equals(cache)) {
				// Cancel and error only release the loading guard. The previous cache and
				// pendingSaveName stay as they were.
				String filename = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
				if((filename != null) && (filename.equals(this.service.loadingName))) {
					service.broadcastCancelled(filename);
					this.service.loading = false;
					this.service.loadingName ="";
				}
			} else if("teltalor.jadidrai.musicmaroc.douzi.AudioCacheLoader.broadcast.ERROR".equals(cache)) {
				String filename = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
				if((filename != null) && (filename.equals(this.service.loadingName))) {
					service.broadcastError();
					service.loading = false;
					service.loadingName = "";
				}
			}
		}

	}
