/*
 * Completes a file delete: on success it clears the item's downloaded flag, resets its status to
 * READY and broadcasts the deletion; otherwise it broadcasts an error for the path.
 */
package teltalor.jadidrai.musicmaroc.douzi;

/**
 * Finishes a delete started by AudioCacheService.deleteItem once FileDeleteTask has run.
 */
public class DeleteCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String path;

	public DeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onResult(boolean deleted) {
		if (deleted) {
			service.setItemFlag(uri, false);
			service.setItemStatus(uri, DownloadStatus.READY);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastErrorMessage(path, "Could not delete " + path);
		}
	}
}
