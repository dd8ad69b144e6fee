/*
 * Passes each status change for a URI straight to the service, which rebroadcasts it; the listener
 * keeps no state of its own.
 */
package teltalor.jadidrai.musicmaroc.douzi;

/**
 * Resends status changes of the cache map as the service's STATUS_CHANGE broadcast.
 */
public class ServiceListener implements CacheListener {
	final AudioCacheService service;

	public ServiceListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, DownloadStatus status) {
		service.broadcastStatusChange(uri, status);
	}
}
