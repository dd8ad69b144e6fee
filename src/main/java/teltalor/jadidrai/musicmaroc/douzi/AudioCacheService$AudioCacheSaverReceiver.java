package teltalor.jadidrai.musicmaroc.douzi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results; results for any file other than savingName are ignored.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("teltalor.jadidrai.musicmaroc.douzi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
				if((filename != null) && (filename.equals(this.service.savingName))) {
					// Every outcome (SAVED, CANCELLED or ERROR) releases the saving guard and then
					// runs the queued load. A failed save therefore does not block switchCache.
					service.broadcastSaved(filename);
					this.service.saving = false;
					this.service.savingName = "";
					if((this.service.pendingLoadName != null) && (this.service.pendingLoadName.length() > 0)) {
						this.service.loadCache(this.service.pendingLoadName);
						// Cleared even if loadCache skipped the request because that file was
						// already loading.
						this.service.pendingLoadName = "";
					}
				}
			} else if("teltalor.jadidrai.musicmaroc.douzi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
				if((filename != null) && (filename.equals(this.service.savingName))) {
					service.broadcastCancelled(filename);
					this.service.saving = false;
					this.service.savingName = "";
					if((this.service.pendingLoadName != null) && (this.service.pendingLoadName.length() > 0)) {
						this.service.loadCache(this.service.pendingLoadName);
						this.service.pendingLoadName = "";
					}
				}
			} else if("teltalor.jadidrai.musicmaroc.douzi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
				if((filename != null) && (filename.equals(this.service.savingName))) {
					service.broadcastError();
					this.service.saving = false;
					this.service.savingName = "";
					if((this.service.pendingLoadName != null) && (this.service.pendingLoadName.length() > 0)) {
						this.service.loadCache(this.service.pendingLoadName);
						this.service.pendingLoadName = "";
					}
				}
			}
		}
	}
