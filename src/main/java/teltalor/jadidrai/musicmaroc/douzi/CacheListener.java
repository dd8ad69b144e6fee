/*
 * Callback that AudioCacheMap.setItemStatus invokes after storing the new status.
 */
package teltalor.jadidrai.musicmaroc.douzi;

/**
 * Told by the cache map when an item's status changes.
 */
public interface CacheListener {
	void onStatusChanged(String uri, DownloadStatus status);
}
