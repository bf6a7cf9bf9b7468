/*
 * Holds cached sound items keyed by URI in insertion order, up to a fixed count. Every insertion
 * goes through put, which evicts the oldest entries past that count and deletes their files
 * outside the lock. Unknown URIs read as a detached empty item, and listeners are called without
 * the lock held. save and load turn the map into a private text file and back.
 */
package net.priretro.Animalringtones;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached sounds by source URI, oldest first. Past its size the oldest item is dropped and its
 * file deleted. The saver, loader and updater store it in one of the app's files with save and
 * load, one item a line: URI, path, size, flag and state, separated by tabs.
 */
public class AudioCacheMap
{
	public interface IDeleteListener
	{
		void onFileDelete(String fromUri, String filename, boolean success);
	}

	/**
	 * With size 0 every put evicts the item it just added, so this map stays empty.
	 */
	public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

	public volatile AudioCacheListener.CacheStatusListener cacheStatusListener;
	public volatile IDeleteListener deleteListener;

	private final int size;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int size, IDeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
	}

	public String createFilePath(String uri) {
		return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getAbsolutePath();
	}

	public synchronized boolean hasItem(String uri) {
		return uri != null && items.containsKey(uri);
	}

	/**
	 * An unknown or null URI gets a new item that is not in the map, so changing it has no effect.
	 */
	public synchronized CacheItem getItem(String uri) {
		final CacheItem item = (uri != null) ? items.get(uri) : null;
		return (item != null) ? item : CacheItem.empty();
	}

	public boolean isItemCached(String uri) {
		return getItem(uri).refExists;
	}

	public String getPath(String uri) {
		return getItem(uri).path;
	}

	public String getFileName(String uri) {
		final String path = getPath(uri);
		return path.isEmpty() ? "" : new File(path).getName();
	}

	public CacheItem.CacheItemState getState(String uri) {
		return getItem(uri).state;
	}

	/**
	 * Like the other setters, this ignores a null or empty URI and otherwise creates the item,
	 * which can evict the oldest one.
	 */
	public synchronized void setSize(String uri, int fileSize) {
		final CacheItem item = createItem(uri);
		if (item != null) item.size = fileSize;
	}

	public synchronized void setFlag(String uri, boolean refExists) {
		final CacheItem item = createItem(uri);
		if (item != null) item.refExists = refExists;
	}

	public synchronized void setPath(String uri, String path) {
		final CacheItem item = createItem(uri);
		if (item != null) item.path = (path != null) ? path : "";
	}

	/**
	 * Reports only a real change, and only after the lock is released; a new item starts READY, so
	 * setting READY on it reports nothing.
	 */
	public void setState(String uri, CacheItem.CacheItemState state) {
		CacheItem.CacheItemState old;
		synchronized (this) {
			final CacheItem item = createItem(uri);
			if (item == null) return;
			old = item.state;
			item.state = state;
		}
		final AudioCacheListener.CacheStatusListener listener = cacheStatusListener;
		if (old != state && listener != null) listener.onStatusChanged(uri, state);
	}

	public void setSizeAndState(String uri, int fileSize, CacheItem.CacheItemState state) {
		setSize(uri, fileSize);
		setState(uri, state);
	}

	/**
	 * Copies the given map's items in; for a URI both hold, the given map's item wins.
	 */
	public void merge(AudioCacheMap other) {
		// Other's lock is held only for the snapshot, so both locks are never held at once. Both
		// maps then share the same CacheItem objects, and the added ones become the newest here.
		final List<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		for (Map.Entry<String, CacheItem> entry : entries) put(entry.getKey(), entry.getValue());
	}

	/**
	 * MODE_PRIVATE replaces any earlier content. There is one line per item, oldest first: for
	 * example a URI, a path, 1024, true and DOWNLOADED, joined by tabs.
	 */
	public synchronized void save(Context context, String filename) throws IOException {
		try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
				StandardCharsets.UTF_8)) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				final CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.refExists
						+ "\t" + item.state.name() + "\n");
			}
		}
	}

	/**
	 * Reads the items of the file in; FileNotFoundException when there is no such file.
	 */
	public void load(Context context, String filename) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename),
				StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The -1 limit keeps trailing empty fields, so a line with an empty path still
				// splits into five fields.
				final String[] fields = line.split("\t", -1);
				if (fields.length != 5) throw new IOException("bad cache line: " + line);
				final CacheItem item = new CacheItem();
				item.path = fields[1];
				item.refExists = Boolean.parseBoolean(fields[3]);
				try {
					item.size = Integer.parseInt(fields[2]);
					item.state = CacheItem.CacheItemState.valueOf(fields[4]);
				} catch (IllegalArgumentException e) {
					throw new IOException("bad cache line: " + line, e);
				}
				// Later lines become newer entries; past size, the first items read are evicted
				// and their files deleted.
				put(fields[0], item);
			}
		}
	}

	private CacheItem createItem(String uri) {
		if (uri == null || uri.isEmpty()) return null;
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			put(uri, item);
		}
		return item;
	}

	private void put(String uri, CacheItem item) {
		final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
		synchronized (this) {
			// Removing first moves a re-put URI to the newest end, which a plain put on an
			// existing key would not do. Example: with size 2 and [a, b], putting c gives [a, b,
			// c] and then drops a.
			items.remove(uri);
			items.put(uri, item);
			final Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
			while (items.size() > size && oldest.hasNext()) {
				dropped.add(oldest.next());
				oldest.remove();
			}
		}
		for (Map.Entry<String, CacheItem> entry : dropped) deleteFile(entry.getKey(), entry.getValue());
	}

	private void deleteFile(String uri, CacheItem item) {
		if (!item.refExists || item.path.isEmpty()) return;
		final File file = new File(item.path);
		// A file that is already gone counts as deleted.
		final boolean success = file.delete() || !file.exists();
		final IDeleteListener listener = deleteListener;
		if (listener != null) listener.onFileDelete(uri, item.path, success);
	}
}
