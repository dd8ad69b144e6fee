/*
 * Gives clients that bind to AudioCacheService a direct reference to that same service instance,
 * so they call its methods in-process.
 */
package teltalor.jadidrai.musicmaroc.douzi;

import android.os.Binder;

/**
 * Hands bound clients the running AudioCacheService.
 */
public class ServiceBinder extends Binder {
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
