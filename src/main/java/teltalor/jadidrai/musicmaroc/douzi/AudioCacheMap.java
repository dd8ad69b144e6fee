/*
 * Keeps cache entries in insertion order, keyed by URI string, and tells one optional listener
 * about status changes. Setters go through item, which inserts a neutral entry for an unknown URI,
 * while getters go through getCacheItem, which never inserts. write and read define one binary
 * layout, used both for the cache file and for Parcel transport.
 */
package teltalor.jadidrai.musicmaroc.douzi;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI. A setter for a URI not yet in the map adds it; a getter for an unknown
 * URI answers a neutral value. The items travel in a Parcel, and in the cache file, in the form
 * that write and read give them.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * Insertion order is what write emits and read restores, so entries keep the order in which
	 * their URIs were first set.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"teltalor.jadidrai.musicmaroc.douzi").getPath();
	}

	@Override
	public CacheItem getCacheItem(String uri) {
		final CacheItem item = items.get(uri);
		// The fallback is a fresh object that is never put in the map, so changing its fields has
		// no lasting effect.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setItemProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void updateItem(String uri, int progress, DownloadStatus status) {
		// Progress is stored before the status, so a listener called from setItemStatus already
		// sees the new progress.
		setItemProgress(uri, progress);
		setItemStatus(uri, status);
	}

	@Override
	public void setItemPath(String uri, String path) {
		item(uri).path = path;
	}

	@Override
	public void setItemStatus(String uri, DownloadStatus status) {
		item(uri).status = status;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public void setItemFlag(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	@Override
	public boolean containsItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getCacheItem(uri).downloaded;
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public DownloadStatus getItemStatus(String uri) {
		return getCacheItem(uri).status;
	}

	@Override
	public String getItemPath(String uri) {
		return getCacheItem(uri).path;
	}

	@Override
	public String getItemFileName(String uri) {
		// A URI whose path ends in /album/song.mp3 gives song.mp3; a URI with no path segment
		// gives empty text.
		final String name = Uri.parse(uri).getLastPathSegment();
		return name != null ? name : "";
	}

	@Override
	public String buildItemPath(String uri) {
		return getCacheDirectory() + "/" + getItemFileName(uri);
	}

	/**
	 * Layout: an int count, then for each entry the URI, path and status name as modified UTF-8,
	 * the int progress and the boolean flag; status goes by name, so read depends on the enum
	 * constant names.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.downloaded);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		for (int count = in.readInt(); count > 0; count--) {
			final String uri = in.readUTF();
			// Java evaluates constructor arguments left to right, so the fields are read in
			// exactly the order write put them: path, status, progress, flag.
			map.items.put(uri, new CacheItem(in.readUTF(), DownloadStatus.valueOf(in.readUTF()),
					in.readInt(), in.readBoolean()));
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel carries the write layout as one byte array; an IOException from the in-memory
		// stream is rethrown unchecked because writeToParcel cannot throw it.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				// The listener is not part of the layout, so the unparcelled map starts with none.
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
