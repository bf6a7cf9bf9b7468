/*
 * A mutable record of one cached sound, written by AudioCacheMap and stored as one line of its
 * cache file.
 */
package net.priretro.Animalringtones;

/**
 * One cached sound: where its file is, how big it is, whether the file exists and its state.
 */
public class CacheItem
{
	public enum CacheItemState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * Starts empty rather than null, so callers can test isEmpty directly.
	 */
	public String path = "";
	public int size;
	public boolean refExists;
	public CacheItemState state = CacheItemState.READY;

	/**
	 * A new item that holds no file, as an absent item answers.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
