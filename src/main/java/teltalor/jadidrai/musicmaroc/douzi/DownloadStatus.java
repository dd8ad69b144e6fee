/*
 * Saved by name in the cache file, so renaming a constant makes older files fail to read.
 */
package teltalor.jadidrai.musicmaroc.douzi;

/**
 * Where a cached item stands in its download.
 */
public enum DownloadStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
