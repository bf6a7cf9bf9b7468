/*
 * Checks AudioCacheMap on its own, plus FileDeleteTask, under Robolectric. Each test builds a
 * fresh map, and listener calls are collected in events as space-joined strings, so a whole
 * sequence of calls can be compared with one assertEquals.
 */
package net.priretro.Animalringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	private final List<String> events = new ArrayList<>();

	@Test
	public void stateChangesAreToldOnlyWhenTheStateChanges() {
		final AudioCacheMap map = new AudioCacheMap(10, null);
		map.cacheStatusListener = (file, status) -> events.add(file + " " + status);
		map.setState("http://a/x.mp3", CacheItem.CacheItemState.QUEUED);
		// Repeating QUEUED adds no event, and the state set for the empty URI adds none either, so
		// only two events are expected.
		map.setState("http://a/x.mp3", CacheItem.CacheItemState.QUEUED);
		map.setSizeAndState("http://a/x.mp3", 5, CacheItem.CacheItemState.DOWNLOADING);
		map.setState("", CacheItem.CacheItemState.ERROR);
		assertEquals(List.of("http://a/x.mp3 QUEUED", "http://a/x.mp3 DOWNLOADING"), events);
		assertEquals(5, map.getItem("http://a/x.mp3").size);
	}

	@Test
	public void onlyAFlaggedItemIsCached() {
		final AudioCacheMap map = new AudioCacheMap(10, null);
		map.setPath("http://a/x.mp3", "/sdcard/x.mp3");
		assertFalse(map.isItemCached("http://a/x.mp3"));
		// A path alone does not make an item cached; only the flag does.
		map.setFlag("http://a/x.mp3", true);
		assertTrue(map.isItemCached("http://a/x.mp3"));
		assertEquals("x.mp3", map.getFileName("http://a/x.mp3"));
		assertFalse(map.isItemCached(null));
		// An unknown URI reads as an empty path and the READY state.
		assertEquals("", map.getPath("http://a/unknown.mp3"));
		assertEquals(CacheItem.CacheItemState.READY, map.getState("http://a/unknown.mp3"));
	}

	@Test
	public void pastItsSizeTheOldestItemIsDroppedAndItsFileDeleted() throws Exception {
		final File oldest = File.createTempFile("oldest", ".mp3");
		// With size 2, flagging a third item drops the oldest one, item 1; the callback reports
		// its URI, its path and true, and its file is gone.
		final AudioCacheMap map = new AudioCacheMap(2, (uri, filename, success) -> events.add(uri + " " + filename + " " + success));
		map.setPath("http://a/1.mp3", oldest.getPath());
		map.setFlag("http://a/1.mp3", true);
		map.setFlag("http://a/2.mp3", true);
		map.setFlag("http://a/3.mp3", true);
		assertEquals(List.of("http://a/1.mp3 " + oldest.getPath() + " true"), events);
		assertFalse(oldest.exists());
		assertFalse(map.hasItem("http://a/1.mp3"));
		assertTrue(map.hasItem("http://a/3.mp3"));
	}

	@Test
	public void mergedItemsWinOverTheOnesHeld() {
		final AudioCacheMap older = new AudioCacheMap(10, null);
		older.setPath("http://a/1.mp3", "/old/1.mp3");
		older.setPath("http://a/2.mp3", "/old/2.mp3");
		final AudioCacheMap newer = new AudioCacheMap(10, null);
		newer.setPath("http://a/1.mp3", "/new/1.mp3");
		// Keys present in both maps take the merged map's values; keys only in the older map are
		// kept.
		older.merge(newer);
		assertEquals("/new/1.mp3", older.getPath("http://a/1.mp3"));
		assertEquals("/old/2.mp3", older.getPath("http://a/2.mp3"));
	}

	@Test
	public void theDeleteTaskDeletesOffTheMainThreadAndCallsBack() throws Exception {
		final File file = File.createTempFile("sound", ".mp3");
		// A one-element array, because a lambda may only capture effectively final locals but the
		// callback must store a result.
		final Boolean[] result = new Boolean[1];
		new FileDeleteTask(success -> result[0] = success).execute(file.getPath());
		// runUntil keeps running the main looper, so the callback posted back from the background
		// work can run; it waits up to five seconds.
		assertTrue(new Host().runUntil(() -> result[0] != null, 5000));
		assertTrue(result[0]);
		assertFalse(file.exists());
	}
}
