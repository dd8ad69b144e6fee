/*
 * Sends cache status callbacks to the service that owns the given loader receiver, using
 * ServiceListener's rebroadcast.
 */
package teltalor.jadidrai.musicmaroc.douzi;

/**
 * The listener of a map that the loader receiver has just put in place.
 */
public class ReceiverListener extends ServiceListener {
	public ReceiverListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
