/*
 * Holds the mutable state of one cache entry; AudioCacheMap changes its public fields in place and
 * serializes all four of them.
 */
package teltalor.jadidrai.musicmaroc.douzi;

/**
 * One entry of the audio cache.
 */
public class CacheItem {
	public String path;
	public DownloadStatus status;
	public int progress;
	public boolean downloaded;

	public CacheItem(String path, DownloadStatus status, int progress, boolean downloaded) {
		this.path = path;
		this.status = status;
		this.progress = progress;
		this.downloaded = downloaded;
	}

	/**
	 * The neutral item: empty path, NONE, zero progress, not downloaded.
	 */
	public static CacheItem empty() {
		return new CacheItem("", DownloadStatus.NONE, 0, false);
	}
}
