/*
 * Contract for the audio cache keyed by URI string, implemented by AudioCacheMap; item state is
 * read and changed per URI, and a single listener hears status changes.
 */
package teltalor.jadidrai.musicmaroc.douzi;

/**
 * The audio cache: items by URI, with their path, status, progress and downloaded flag.
 */
public interface CacheStore {
	String getCacheDirectory();

	CacheItem getCacheItem(String uri);

	void setItemProgress(String uri, int progress);

	/**
	 * Sets progress and status for one URI in one call.
	 */
	void updateItem(String uri, int progress, DownloadStatus status);

	void setItemPath(String uri, String path);

	void setItemStatus(String uri, DownloadStatus status);

	void setItemFlag(String uri, boolean downloaded);

	boolean containsItem(String uri);

	boolean isCached(String uri);

	void setListener(CacheListener listener);

	DownloadStatus getItemStatus(String uri);

	String getItemPath(String uri);

	String getItemFileName(String uri);

	String buildItemPath(String uri);
}
