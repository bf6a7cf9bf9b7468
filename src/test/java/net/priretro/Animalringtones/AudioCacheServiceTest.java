/*
 * Drives a real AudioCacheService, created by Host, against a local SoundServer, recording its
 * local broadcasts through Host.record. setUp points the service at the "cache" file, lets that
 * settle, then clears what it broadcast, so each test sees only its own broadcasts. Tests wait
 * with awaitBroadcast, which keeps the app running until a recorded action ends with the given
 * name. They then check files on disk, map state, the start intents Host delivered to helper
 * services and whether the service has left the foreground.
 */
package net.priretro.Animalringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefixes of the service's action and extra names, spelled out as strings so the tests build
	 * the full names themselves.
	 */
	private static final String CACHE = "net.priretro.Animalringtones.AudioCache.";
	private static final String EXTRA = "net.priretro.Animalringtones.extra.";

	private Host host;
	private SoundServer server;
	private AudioCacheService cache;
	private List<Intent> received;

	@Before
	public void setUp() throws Exception {
		// Every cache file name a test uses is registered before the Host and the service are
		// created.
		for (String name : new String[] { "cache", "stored", "old", "other", "missing" }) AudioCacheService.registerCache(name, null);
		host = new Host();
		server = new SoundServer();
		// Also records FileDownloader's PROGRESS broadcast, whose prefix differs from the cache's.
		received = host.record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
				CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR", CACHE + "broadcast.STATUS_CHANGE",
				"net.priretro.Animalringtones.FileDownloader.broadcast.PROGRESS");
		cache = host.service(AudioCacheService.class);
		cache.setCurrentFilename("cache");
		// settle lets the load started by setCurrentFilename finish before received is cleared.
		host.settle(200);
		received.clear();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Fails the test, with the broadcast name as message, if nothing matches within ten seconds.
	 */
	private Intent awaitBroadcast(String name) {
		assertTrue(name, host.runUntil(() -> find(name) != null, 10000));
		return find(name);
	}

	private Intent find(String name) {
		// Returns the earliest match; matching on the suffix lets callers pass just "ERROR" or
		// "PROGRESS" whatever the prefix.
		for (Intent intent : received) if (intent.getAction().endsWith("broadcast." + name)) return intent;
		return null;
	}

	/**
	 * Clears received after the download, so the caller sees only broadcasts that come later.
	 */
	private String download(String path) {
		final String uri = server.url(path);
		assertTrue(cache.downloadItem(uri, false, false, null));
		awaitBroadcast("DOWNLOADED");
		received.clear();
		return uri;
	}

	@Test
	public void downloadFetchesTheSoundShowsProgressPlaysAndSaves() {
		// The test counts down server.release only after the progress notification has been
		// checked, so that check runs while the download is still open.
		final String uri = server.url("/held/dog.mp3");
		final PendingIntent play = PendingIntent.getService(host.app, 0,
				new Intent(host.app, AudioService.class).putExtra(AudioService.EXTRA_PATH, "dog.mp3"), PendingIntent.FLAG_IMMUTABLE);
		// play targets AudioService; after the download finishes, exactly one AudioService start
		// intent is expected to be delivered.
		assertTrue(cache.downloadItem(uri, false, true, play));
		awaitBroadcast("PROGRESS");
		final Notification progress = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		assertEquals("dog.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		server.release.countDown();

		final Intent downloaded = awaitBroadcast("DOWNLOADED");
		final String path = cache.getItemPath(uri);
		assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
		// The downloaded file lands in the cache directory under the URL's last path segment.
		assertEquals(new File(cache.getCachePath(), "dog.mp3").getPath(), path);
		assertEquals(SoundServer.SOUND.length, new File(path).length());
		assertTrue(cache.isItemCached(uri));
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(uri).state);
		assertTrue(host.runUntil(() -> host.delivered(AudioService.class).size() == 1, 5000));
		awaitBroadcast("SAVED");
		// Once the work is done, the service must have left the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aCachedSoundIsNotFetchedAgain() {
		final String uri = download("/dog.mp3");
		assertTrue(cache.downloadItem(uri, false, false, null));
		assertEquals(cache.getItemPath(uri), awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// hits stays at 1, so the second request was answered from the cache without another
		// fetch.
		assertEquals(1, server.hits.get());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() {
		final String uri = server.url("/held/dog.mp3");
		cache.downloadItem(uri, false, false, null);
		awaitBroadcast("PROGRESS");
		cache.cancelDownload(uri);
		// Waits until FileDownloader has received a second start intent after the one that began
		// the download, so the cancel has arrived before the held response is released.
		assertTrue(host.runUntil(() -> host.delivered(FileDownloader.class).size() == 2, 5000));
		server.release.countDown();
		assertTrue(host.runUntil(() -> cache.getItem(uri).state == CacheItem.CacheItemState.CANCELLED, 10000));
		assertFalse(new File(cache.getItemPath(uri)).exists());
		assertFalse(cache.isItemCached(uri));
	}

	@Test
	public void refusedDownloads() {
		// An empty URI is refused at once with false, without the service staying in the
		// foreground.
		assertFalse(cache.downloadItem("", false, false, null));
		assertTrue(shadowOf(cache).isForegroundStopped());
		final String uri = server.url("/index.html");
		cache.downloadItem(uri, false, false, null);
		final Intent error = awaitBroadcast("ERROR");
		// index.html comes back as text/html, and the download is refused on its content type,
		// leaving no file behind.
		assertEquals("Not a sound file: text/html", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
		assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(uri).state);
		assertFalse(new File(cache.getItemPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndUnflagsTheSound() {
		final String uri = download("/dog.mp3");
		final String path = cache.getItemPath(uri);
		assertTrue(cache.deleteItem(uri));
		assertEquals(path, awaitBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isItemCached(uri));
		// The entry is kept after deletion, reset to READY and no longer flagged.
		assertEquals(CacheItem.CacheItemState.READY, cache.getItem(uri).state);
	}

	@Test
	public void saveOnlyIfChangedWritesTheMapOnceItChanged() throws Exception {
		final Intent save = new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		// With nothing changed, a save that is only-if-changed starts no AudioCacheSaver.
		cache.onStartCommand(save, 0, 1);
		host.settle(200);
		assertTrue(host.delivered(AudioCacheSaver.class).isEmpty());

		// A state change marks the map as changed, so the second start request (id 2) does save.
		cache.setItemState("http://x/cow.mp3", CacheItem.CacheItemState.QUEUED);
		cache.onStartCommand(save, 0, 2);
		assertEquals("cache", awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
		final AudioCacheMap saved = new AudioCacheMap(10, null);
		// Loading the file into a fresh map shows what was actually written to disk.
		saved.load(host.app, "cache");
		assertEquals(CacheItem.CacheItemState.QUEUED, saved.getState("http://x/cow.mp3"));
	}

	@Test
	public void switchingLoadsTheCacheFile() throws Exception {
		final AudioCacheMap stored = new AudioCacheMap(10, null);
		stored.setPath("http://x/cat.mp3", "/sounds/cat.mp3");
		stored.setFlag("http://x/cat.mp3", true);
		stored.save(host.app, "stored");
		// Switching to a file that exists loads it and broadcasts LOADED with its name.
		cache.setCurrentFilename("stored");
		assertEquals("stored", awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(cache.isItemCached("http://x/cat.mp3"));
		assertEquals("cat.mp3", cache.getItemFileName("http://x/cat.mp3"));
	}

	@Test
	public void aMissingCacheFileIsAnErrorAndNotRequestedAgain() {
		// Loading a file that does not exist broadcasts ERROR and never LOADED.
		cache.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"), 0, 1);
		awaitBroadcast("ERROR");
		assertTrue(find("LOADED") == null);

		// assertRequestLoadSkipped counts only its own requestLoad call, so this one and that one
		// must both start no AudioCacheLoader.
		cache.requestLoad("missing");
		host.settle(200);
		assertRequestLoadSkipped("missing");
	}

	/**
	 * Compares the number of AudioCacheLoader start intents before and after a single requestLoad
	 * call.
	 */
	private void assertRequestLoadSkipped(String filename) {
		final int loads = host.delivered(AudioCacheLoader.class).size();
		cache.requestLoad(filename);
		host.settle(200);
		assertEquals(loads, host.delivered(AudioCacheLoader.class).size());
	}

	@Test
	public void anOldCacheFileIsMergedDeletedAndNotLoadedAgain() throws Exception {
		// An item flagged in the current map before the old file is loaded stays cached alongside
		// the old file's item, and the old file is then deleted.
		cache.setItemFlag("http://x/cow.mp3", true);
		final AudioCacheMap old = new AudioCacheMap(10, null);
		old.setFlag("http://x/cat.mp3", true);
		old.save(host.app, "old");
		cache.requestLoad("old");
		awaitBroadcast("LOADED");
		assertTrue(cache.isItemCached("http://x/cow.mp3"));
		assertTrue(cache.isItemCached("http://x/cat.mp3"));
		assertTrue(host.runUntil(() -> !host.app.getFileStreamPath("old").exists(), 5000));
		assertRequestLoadSkipped("old");
	}

	@Test
	public void aDownloadForAnotherCacheFileIsStoredThere() throws Exception {
		final String uri = server.url("/dog.mp3");
		cache.downloadItem(uri, false, false, null);
		// The file is switched while the download is running: the result reaches the "cache" file
		// through one AudioCacheUpdater start, and not the map that is now current.
		cache.setCurrentFilename("other");
		awaitBroadcast("DOWNLOADED");
		assertTrue(host.delivered(AudioCacheUpdater.class).size() == 1);
		final AudioCacheMap stored = new AudioCacheMap(10, null);
		stored.load(host.app, "cache");
		assertTrue(stored.isItemCached(uri));
		assertFalse(cache.hasItem(uri));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBoundClientReadsAndSetsItems() {
		// onBind returns a ServiceBinder; the cast is unchecked because its type argument is
		// erased at run time.
		final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) cache.onBind(new Intent())).getService();
		bound.setItemSize("http://x/cow.mp3", 10);
		bound.setItemFlag("http://x/cow.mp3", true);
		bound.setItemState("http://x/cow.mp3", CacheItem.CacheItemState.DOWNLOADED);
		// Setting the state to DOWNLOADED broadcasts STATUS_CHANGE with the status name and the
		// URI.
		final Intent change = awaitBroadcast("STATUS_CHANGE");
		assertEquals("DOWNLOADED", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals("http://x/cow.mp3", change.getStringExtra(EXTRA + "FILE"));
		assertTrue(bound.hasItem("http://x/cow.mp3"));
		assertTrue(bound.isItemCached("http://x/cow.mp3"));
		assertEquals(10, bound.getItem("http://x/cow.mp3").size);
		assertFalse(bound.hasItem("http://x/cat.mp3"));
	}
}
