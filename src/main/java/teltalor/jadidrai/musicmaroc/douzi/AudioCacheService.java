/*
 * Runs an Android service that fronts an audio download cache. It forwards CacheStore calls to a
 * wrapped cache map, and it hands slow work to other services or tasks: downloading files, saving
 * or loading the map under a file name, and deleting files. Requests arrive as onStartCommand
 * intents or as calls from bound clients. Each worker reports back by broadcast, and one of three
 * nested receivers registered in onCreate turns that into item status updates and the service's
 * own AudioCache broadcasts. The name fields record the load and save in progress, so results for
 * any other name are ignored; switchCache chains a save of the current map before a load of the
 * next one.
 */
package teltalor.jadidrai.musicmaroc.douzi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore itself so bound clients can treat the service as the cache; the store
 * methods forward to cache, except setListener, which keeps its listener here.
 */
public class AudioCacheService extends Service implements CacheStore {
	/**
	 * The delegate for every store method. A completed load replaces it with the parceled map, and
	 * onDestroy sets it to null.
	 */
	CacheStore cache;
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File name of the load in progress, or "" when idle; the loader receiver only accepts results
	 * carrying this name.
	 */
	String loadingName;
	/**
	 * Name of the file the current map was loaded from, set when a load completes. switchCache and
	 * onDestroy save back to it; while it is empty, switchCache loads directly without saving
	 * first.
	 */
	String pendingSaveName = "";
	/**
	 * File name of the save in progress, or "" when idle; the saver receiver only accepts results
	 * carrying this name.
	 */
	String savingName;
	/**
	 * File queued to be loaded once the current save reports back; "" when nothing is queued.
	 */
	String pendingLoadName = "";
	/**
	 * Set when a save or load is started and cleared when its result broadcast arrives or the
	 * receivers are registered or removed.
	 */
	boolean saving;
	boolean loading;

	/**
	 * Stored by setListener; the wrapped cache gets its own listener objects in onCreate and after
	 * a load, not this one.
	 */
	CacheListener listener;

	public AudioCacheService() {
		super();
		this.cache = new AudioCacheMap();
	}

	/**
	 * Each forwarding method below first checks cache for null, which it is after onDestroy, and
	 * then returns a neutral value ("", CacheItem.empty(), false or DownloadStatus.NONE) or drops
	 * the write.
	 */
	@Override
	public final String getCacheDirectory() {
		if (this.cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}
	
	@Override
	public final CacheItem getCacheItem(String uri) {
		if (this.cache != null) {
			return cache.getCacheItem(uri);
		}
		return CacheItem.empty();
	}
	
	@Override
	public final void setItemProgress(String uri, int progress) {
		if (this.cache != null) {
			cache.setItemProgress(uri, progress);
		}
	}
	
	@Override
	public final void updateItem(String uri, int progress, DownloadStatus status) {
		if (this.cache != null) {
			cache.updateItem(uri, progress, status);
		}
	}
	
	@Override
	public final void setItemPath(String uri, String path) {
		if (this.cache != null) {
			cache.setItemPath(uri, path);
		}
	}

	@Override
	public final void setItemStatus(String uri, DownloadStatus status) {
		if (this.cache != null) {
			cache.setItemStatus(uri, status);
		}
	}

	@Override
	public final void setItemFlag(String uri, boolean downloaded) {
		if (this.cache != null) {
			cache.setItemFlag(uri, downloaded);
		}
	}
	
	@Override
	public final boolean containsItem(String uri) {
		if (this.cache != null) {
			return cache.containsItem(uri);
		}
		return false;
	}
	
	@Override
	public final boolean isCached(String uri) {
		if (this.cache != null) {
			return cache.isCached(uri);
		}
		return false;
	}

	/**
	 * Only stores the listener on the service; it is not passed on to the wrapped cache.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final DownloadStatus getItemStatus(String uri) {
		if (this.cache != null) {
			return cache.getItemStatus(uri);
		}
		return DownloadStatus.NONE;
	}

	@Override
	public final String getItemPath(String uri) {
		if (this.cache != null) {
			return cache.getItemPath(uri);
		}
		return "";
	}

	@Override
	public final String getItemFileName(String uri) {
		if (this.cache != null) {
			return cache.getItemFileName(uri);
		}
		return "";
	}

	@Override
	public final String buildItemPath(String uri) {
		if (this.cache != null) {
			return cache.buildItemPath(uri);
		}
		return "";
	}

	/**
	 * The broadcast helpers below all add CATEGORY_DEFAULT, so a receiver's filter must declare
	 * that category for the intent to match.
	 */
	final void broadcastLoaded(String filename) {
		final Intent loadedIntent = new Intent();
		loadedIntent
				.setAction("teltalor.jadidrai.musicmaroc.douzi.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME", filename);
		this.sendBroadcast(loadedIntent);
	}

	final void broadcastSaved(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction("teltalor.jadidrai.musicmaroc.douzi.AudioCache.broadcast.SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME", filename);
		this.sendBroadcast(savedIntent);
	}

	final void broadcastDownloaded(String from, String to, boolean autoplay) {
		final Intent downloadedIntent = new Intent();
		downloadedIntent
				.setAction("teltalor.jadidrai.musicmaroc.douzi.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI", from);
		downloadedIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.TO_PATH", to);
		downloadedIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.AUTOPLAY", autoplay);
		this.sendBroadcast(downloadedIntent);
	}

	final void broadcastDeleted(String from, String to) {
		final Intent deletedIntent = new Intent();
		deletedIntent
				.setAction("teltalor.jadidrai.musicmaroc.douzi.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI", from);
		deletedIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.TO_PATH", to);
		this.sendBroadcast(deletedIntent);
	}

	/**
	 * Shares the ERROR action with broadcastFileError and broadcastErrorMessage; this variant
	 * sends an empty FILE extra so listeners get a value with no file attached.
	 */
	final void broadcastError() {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("teltalor.jadidrai.musicmaroc.douzi.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILE", "");
		this.sendBroadcast(errorIntent);
	}

	final void broadcastCancelled(String filename) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent
				.setAction("teltalor.jadidrai.musicmaroc.douzi.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME", filename);
		this.sendBroadcast(cancelledIntent);
	}

	final void broadcastFileError(String filename) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("teltalor.jadidrai.musicmaroc.douzi.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILE", filename);
		this.sendBroadcast(errorIntent);
	}

	final void broadcastErrorMessage(String filename, String message) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("teltalor.jadidrai.musicmaroc.douzi.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILE", filename);
		this.sendBroadcast(errorIntent);
	}

	final void broadcastDownloading(String from, String to) {
		final Intent downloadingIntent = new Intent();
		downloadingIntent
				.setAction("teltalor.jadidrai.musicmaroc.douzi.AudioCache.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI", from);
		downloadingIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.TO_PATH", to);
		this.sendBroadcast(downloadingIntent);
	}

	/**
	 * The status goes out as its enum name, so a receiver can rebuild it with
	 * DownloadStatus.valueOf.
	 */
	final void broadcastStatusChange(String file, DownloadStatus status) {
		final Intent statusIntent = new Intent();
		statusIntent
				.setAction("teltalor.jadidrai.musicmaroc.douzi.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.STATUS",
				status.name());
		statusIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILE", file);
		this.sendBroadcast(statusIntent);
	}
	
	/**
	 * Starts AudioCacheLoader unless the name is empty, the cache is gone, or that same name is
	 * already loading. loadingName is set before startService so the LOADED result can be matched.
	 * A pendingLoadName naming this file is cleared so the saver receiver does not start it a
	 * second time.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingName)) {
			final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME", filename);
			loading = true;
			loadingName = filename;
			startService(loadIntent);
			if(filename.equals(pendingLoadName)) pendingLoadName = "";
		}
	}

	// Saves the current cache first; the requested one is loaded once saving has finished
	public final void switchCache(String filename) {
		// Example: after "a.dat" has loaded, pendingSaveName is "a.dat". A call with "b.dat"
		// queues "b.dat" and saves the map to "a.dat"; when that save reports back, the saver
		// receiver loads "b.dat". A call with "a.dat" itself only clears the queue.
		if(filename != null && filename.length() > 0) {
				if(pendingSaveName == null || pendingSaveName.length() == 0) {
					this.loadCache(filename);
				} else if(!filename.equals(pendingSaveName)) {
					pendingLoadName = filename;
					this.saveCache(pendingSaveName);
				} else {
					pendingLoadName = "";
				}
			}
	}

	/**
	 * Sends the whole map to AudioCacheSaver as a parcelable extra, which needs cache to be an
	 * AudioCacheMap. A second request for the name already being saved is skipped.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingName)) {
		final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			saveIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.AUDIO_CACHE",
					(AudioCacheMap) this.cache);
			saveIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME", filename);
			saving = true;
			savingName = filename;
			startService(saveIntent);
		}
	}

	/**
	 * Returns true when the file is already available or a download was started. It returns false
	 * for an empty URI, a null cache, or no network connection, and in that last case the item
	 * status is left unchanged.
	 */
	public final boolean startDownload(String from, boolean overwrite,
			boolean autoplay) {
		if (cache != null && from != null && from.length() > 0) {
			// Unless overwrite is set, a cached item whose file still exists is served as is: its
			// status becomes READY and ALREADY_IN_CACHE is broadcast with the stored path and no
			// download. If the file has vanished, control falls through to a fresh download.
			if (!overwrite && cache.isCached(from)) {
				final String cachedPath = cache.getItemPath(from);
				if (new File(cachedPath).exists()) {
					cache.setItemStatus(from, DownloadStatus.READY);
					final Intent alreadyInCacheIntent = new Intent();
					alreadyInCacheIntent
							.setAction("teltalor.jadidrai.musicmaroc.douzi.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyInCacheIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyInCacheIntent.putExtra(
							"teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI", from);
					alreadyInCacheIntent.putExtra(
							"teltalor.jadidrai.musicmaroc.douzi.extra.TO_PATH", cachedPath);
					alreadyInCacheIntent.putExtra(
							"teltalor.jadidrai.musicmaroc.douzi.extra.AUTOPLAY", autoplay);
					this.sendBroadcast(alreadyInCacheIntent);
					return true;
				}
				// Could not find file so download it
			}
			// Download it
			if (NetworkChecker.isConnected()) {
				// QUEUED holds until FileDownloader reports DOWNLOADING. The directory is created
				// and the target path stored before starting, and TO_PATH is read back from the
				// cache, so the receiver and the downloader use the same path.
				cache.setItemStatus(from, DownloadStatus.QUEUED);
				File dir = new File(cache.getCacheDirectory());
				dir.mkdirs();
				String path = cache.buildItemPath(from);
				cache.setItemPath(from, path);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI",
						from);
				downloadIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.TO_PATH",
						cache.getItemPath(from));
				downloadIntent.putExtra(
						"teltalor.jadidrai.musicmaroc.douzi.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.AUTOPLAY",
						autoplay);
				downloadIntent.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.OVERWRITE",
						overwrite);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				downloadIntent.putStringArrayListExtra(
						"teltalor.jadidrai.musicmaroc.douzi.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptable);
				startService(downloadIntent);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only acts on items whose status is DOWNLOADING, so a QUEUED item is not cancelled here. The
	 * downloader's CANCELLED reply is what sets the item status, in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri) {
		if(this.cache != null && uri != null && uri.length() > 0) {
			if(this.cache.getItemStatus(uri) == DownloadStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent(
				"teltalor.jadidrai.musicmaroc.douzi.FileDownloader.action.CANCEL", null,
				this.getApplicationContext(), FileDownloader.class);
				cancelIntent
				.putExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI", uri);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true for any cached item while connected, even when the path is empty and nothing is
	 * done. It returns false when offline, when the item is not cached, or when the URI is empty.
	 */
	public final boolean deleteItem(String uri) {
		if(cache != null && uri != null && uri.length() > 0) {
			if(NetworkChecker.isConnected()) {
				if(cache.isCached(uri)) {
					final String 	path = cache.getItemPath(uri);
					if(path != null && path.length() > 0) {
						// An existing file is deleted by FileDeleteTask, with DeleteCallback
						// receiving the URI and path. If the file is already gone, the entry is
						// reset at once: the downloaded flag is cleared and the status set to
						// READY.
						if(new File(path).exists()) {
							final FileDeleteTask deleter = new FileDeleteTask(new DeleteCallback(this, uri, path));	
							deleter.execute(path);
						} else {
							cache.setItemFlag(uri, false);
							cache.setItemStatus(uri, DownloadStatus.READY);							
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 a context-registered receiver takes an export flag;
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onCreate() {
		// Replaces a missing map or the shared EMPTY_CACHE instance with a fresh map before
		// attaching a listener to it.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
			this.cache = new AudioCacheMap();
		}
		this.cache.setListener(new ServiceListener(this));
		// Each receiver is registered only while its field is null, so a repeated onCreate cannot
		// register it twice. Each filter lists exactly the worker actions that receiver handles.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver(this);
			registerAppReceiver(this.downloaderReceiver, filter);
		}
		if(this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"teltalor.jadidrai.musicmaroc.douzi.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("teltalor.jadidrai.musicmaroc.douzi.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("teltalor.jadidrai.musicmaroc.douzi.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver(this);
			this.registerAppReceiver(this.saverReceiver, filter);
			// Save and load state is reset together with registration, so no old name can match a
			// new result.
			saving = false;
			savingName = "";
		}
		if(this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"teltalor.jadidrai.musicmaroc.douzi.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("teltalor.jadidrai.musicmaroc.douzi.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("teltalor.jadidrai.musicmaroc.douzi.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver(this);
			this.registerAppReceiver(this.loaderReceiver, filter);
			loading = false;
			loadingName = "";
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first so late worker results cannot touch state being torn down.
		if (this.downloaderReceiver != null) {
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if(this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingName = "";
		}
		if(this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingName = "";
		}
		// Called after savingName has been reset, so the save is not skipped as a repeat. It must
		// run before cache is set to null because the map is what gets sent. If nothing was ever
		// loaded, pendingSaveName is empty and nothing is saved.
		this.saveCache(this.pendingSaveName);
		if (this.cache != null) {
			this.cache.setListener(null);
		}
		this.cache = null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("teltalor.jadidrai.musicmaroc.douzi.AudioCache.action.START")) {
		} else if (action.equals("teltalor.jadidrai.musicmaroc.douzi.AudioCache.action.SAVE_CACHE")) {
			String filename = intent
					.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the fixed default cache file name;
			// the load branch below does the same.
			if(filename == null || filename.length() == 0) filename = "teltalor.jadidrai.musicmaroc.douzi_cache.dat";
			this.saveCache(filename);
		} else if (action.equals("teltalor.jadidrai.musicmaroc.douzi.AudioCache.action.LOAD_CACHE")) {
			String filename = intent
					.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
			if(filename == null || filename.length() == 0) filename = "teltalor.jadidrai.musicmaroc.douzi_cache.dat";
			this.loadCache(filename);
		} else if (action.equals("teltalor.jadidrai.musicmaroc.douzi.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("teltalor.jadidrai.musicmaroc.douzi.AudioCache.action.DOWNLOAD")) {
			String from = intent
					.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("teltalor.jadidrai.musicmaroc.douzi.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("teltalor.jadidrai.musicmaroc.douzi.extra.AUTOPLAY",false);
			this.startDownload(from, overwrite, autoplay);
		} else if(action.equals("teltalor.jadidrai.musicmaroc.douzi.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI");
			this.deleteItem(uri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Handles AudioCacheLoader results. Only a result whose name equals loadingName is used, so
	 * the result of a load superseded by a later loadCache call is dropped.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("teltalor.jadidrai.musicmaroc.douzi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
				if((filename != null) && (filename.equals(this.service.loadingName))) {
					// The loaded name becomes the save target, so a later switchCache or onDestroy
					// writes this map back to the file it came from.
					this.service.pendingSaveName = filename;
					// The map is replaced wholesale by the parceled copy, so a listener has to be
					// attached to the new object.
					this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("teltalor.jadidrai.musicmaroc.douzi.extra.AUDIO_CACHE"));
					if(filename.equals(this.service.pendingLoadName)) {
						this.service.pendingLoadName = "";
					}
					this.service.cache.setListener(new ReceiverListener(this));
					service.broadcastLoaded(filename);
					this.service.loading = false;
					this.service.loadingName = "";
				}
			} else if("teltalor.jadidrai.musicmaroc.douzi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
				if((filename != null) && (filename.equals(this.service.loadingName))) {
					service.broadcastCancelled(filename);
					this.service.loading = false;
					this.service.loadingName ="";
				}
			} else if("teltalor.jadidrai.musicmaroc.douzi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
				if((filename != null) && (filename.equals(this.service.loadingName))) {
					// This error broadcast carries no file name, only an empty FILE extra.
					service.broadcastError();
					service.loading = false;
					service.loadingName = "";
				}
			}
		}

	}

	/**
	 * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR all end the save and then start
	 * any queued load, so a switch proceeds even when the save failed.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("teltalor.jadidrai.musicmaroc.douzi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FILENAME");
				if((filename != null) && (filename.equals(this.service.savingName))) {
					service.broadcastSaved(filename);
					this.service.saving = false;
					this.service.savingName = "";
					// Example: switchCache("b.dat") queued "b.dat"; whichever result arrives for
					// the save, loadCache("b.dat") runs here and the queue is emptied.
					if((this.service.pendingLoadName != null) && (this.service.pendingLoadName.length() > 0)) {
						this.service.loadCache(this.service.pendingLoadName);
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

	/**
	 * Mirrors FileDownloader progress into item statuses and rebroadcasts it. It ignores empty
	 * URIs and URIs the cache does not contain.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if(this.service.cache.containsItem(from)) {
						String to = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.TO_PATH");
						this.service.cache.setItemStatus(from, DownloadStatus.DOWNLOADING);
						service.broadcastDownloading(from, to);
					}
				}
			}
			// A separate if rather than else-if: a DOWNLOADING intent reaches the else branch
			// below but matches neither test there.
			if ("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if(this.service.cache.containsItem(from)) {
						String to = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.TO_PATH");
						// The downloaded flag is set before the status, so isCached reports the
						// item by the time DOWNLOADED is broadcast with the autoplay choice passed
						// through.
						this.service.cache.setItemFlag(from, true);
						this.service.cache.setItemStatus(from, DownloadStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("teltalor.jadidrai.musicmaroc.douzi.extra.AUTOPLAY", false);
						service.broadcastDownloaded(from, to, autoplay);
					}
				}
			} else {
				// A cancellation only updates the status; no AudioCache broadcast is sent.
				if ("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.CANCELLED".equals(action)) {
					String from = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI");
					if((from != null) && (from.length() > 0)) {
						if (this.service.cache.containsItem(from)) this.service.cache.setItemStatus(from, DownloadStatus.CANCELLED);
					}
				} else if ("teltalor.jadidrai.musicmaroc.douzi.FileDownloader.broadcast.ERROR".equals(action)) {
					String from = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.FROM_URI");
					if ((from != null) && (from.length() > 0)) {
						if(this.service.cache.containsItem(from)) {
							this.service.cache.setItemStatus(from, DownloadStatus.ERROR);
							String error = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.extra.ERROR_MESSAGE");
							// A non-empty message goes out through broadcastFileError; otherwise
							// the bare error broadcast is sent.
							if ((error != null) && (error.length() > 0)) {
								service.broadcastFileError(error);
							}
							else {
								service.broadcastError();
							}
						}
					}
				}
			}
		}
	}
}
