/*
 * Runs one set of behaviour tests against two playlist manager services,
 * Audioplayer_1592311789_7b54030a7f_PlaylistManager and
 * Audioplayer_1592311791_800f65de6a_PlaylistManager, whose static accessors have different names
 * and are gathered into a Manager per parameter. Each test calls the service's onStartCommand
 * directly and asserts on the broadcasts recorded under that manager's action prefix. The static
 * current playlist is shared state: it is set before a request and read back after it. Status is
 * also checked through shared preferences named after the prefix.
 */
package net.priretro.Animalringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extra keys use this one fixed prefix for both managers, while action names use each
	 * manager's own prefix.
	 */
	private static final String EXTRA = "net.priretro.Animalringtones.PlaylistManager.extra.";

	/** What differs between the two managers. */
	static final class Manager
	{
		final Class<? extends IntentService> type;
		final String prefix;
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;
		final BiFunction<Context, String, Intent> loadIntent;
		/**
		 * There are four readers in fixed order: the status value, then the expanding, loading and
		 * saving checks. statuses() and the assertions depend on this order.
		 */
		final List<Function<ContextWrapper, Object>> status;

		Manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
				BiFunction<Context, String, Intent> loadIntent, List<Function<ContextWrapper, Object>> status) {
			this.type = type;
			this.prefix = prefix;
			this.current = current;
			this.setCurrent = setCurrent;
			this.loadIntent = loadIntent;
			this.status = status;
		}

		@Override
		public String toString() {
			// The parameter name pattern "{0}" uses this, so each run is labelled with the
			// service's class name.
			return type.getSimpleName();
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return List.of(new Object[] { new Manager(Audioplayer_1592311789_7b54030a7f_PlaylistManager.class,
				Audioplayer_1592311789_7b54030a7f_PlaylistManager.getActionPrefix(),
				Audioplayer_1592311789_7b54030a7f_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1592311789_7b54030a7f_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1592311789_7b54030a7f_PlaylistManager::createLoadIntent,
				List.of(Audioplayer_1592311789_7b54030a7f_PlaylistManager::readStatus,
						Audioplayer_1592311789_7b54030a7f_PlaylistManager::isExpanding,
						Audioplayer_1592311789_7b54030a7f_PlaylistManager::isLoadingOrExpanding,
						Audioplayer_1592311789_7b54030a7f_PlaylistManager::isSavingOrExpanding)) },
				new Object[] { new Manager(Audioplayer_1592311791_800f65de6a_PlaylistManager.class,
				Audioplayer_1592311791_800f65de6a_PlaylistManager.getActionPrefix(),
				Audioplayer_1592311791_800f65de6a_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1592311791_800f65de6a_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1592311791_800f65de6a_PlaylistManager::createLoadIntent,
				List.of(Audioplayer_1592311791_800f65de6a_PlaylistManager::getStatus,
						Audioplayer_1592311791_800f65de6a_PlaylistManager::isExpanding,
						Audioplayer_1592311791_800f65de6a_PlaylistManager::isLoading,
						Audioplayer_1592311791_800f65de6a_PlaylistManager::isSaving)) });
	}

	private final Manager manager;
	private Host host;
	private IntentService service;
	private List<Intent> received;
	private int startId;

	public PlaylistManagerTest(Manager manager) {
		this.manager = manager;
	}

	@Before
	public void setUp() {
		host = new Host();
		// All five broadcast kinds land in one list, which start clears before each request.
		received = host.record(manager.prefix + "broadcast.PLAYLIST_LOADED", manager.prefix + "broadcast.PLAYLIST_NOT_LOADED",
				manager.prefix + "broadcast.PLAYLIST_EXPANDED", manager.prefix + "broadcast.PLAYLIST_SAVED",
				manager.prefix + "broadcast.ERROR");
		service = host.service(manager.type);
		manager.setCurrent.accept(null);
	}

	private Intent intent(String action, String filename) {
		return new Intent(manager.prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	/** Starts the manager with the intent and gives the broadcasts that follow, once there are count of them. */
	private List<Intent> start(Intent intent, int count) {
		received.clear();
		// Each call gets a new, increasing start id, as the platform would give.
		service.onStartCommand(intent, 0, ++startId);
		// The wait ends once at least count broadcasts arrived, so later ones may also be in the
		// list.
		assertTrue(host.runUntil(() -> received.size() >= count, 5000));
		return received;
	}

	private String reply(Intent intent) {
		final Intent broadcast = start(intent, 1).get(0);
		final String status = broadcast.getStringExtra(EXTRA + "STATUS");
		// The prefix is stripped and any STATUS extra is appended, so an ERROR broadcast with
		// status ERROR_LOADING reads "broadcast.ERROR ERROR_LOADING".
		return broadcast.getAction().substring(manager.prefix.length()) + (status != null ? " " + status : "");
	}

	private Playlist playlist(String... titles) {
		final Playlist playlist = new Playlist();
		playlist.id = "animals";
		playlist.name = "animals";
		playlist.title = "Animal sounds";
		for (String title : titles) playlist.tracks.add(new AudioItem("http://x/" + title + ".mp3", title, "", ""));
		return playlist;
	}

	@Test
	public void aSavedPlaylistLoadsAgain() {
		manager.setCurrent.accept(playlist("Dog"));
		assertEquals("broadcast.PLAYLIST_SAVED", reply(intent("SAVE", "list")));
		manager.setCurrent.accept(null);
		// createLoadIntent builds the load request here, so both managers' helpers are covered as
		// well as hand-built intents.
		final Intent loaded = start(manager.loadIntent.apply(host.app, "list"), 1).get(0);
		assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("animals", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("Dog", manager.current.get().tracks.get(0).title);
	}

	@Test
	public void loadReportsWhyNothingWasLoaded() throws Exception {
		manager.setCurrent.accept(playlist("Dog"));
		reply(intent("SAVE", "list"));
		// The 5 ms sleep makes the saved file older than the 1 ms MAX_AGE_MILLISECS sent next,
		// which gives STALE.
		Thread.sleep(5);
		assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", reply(intent("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
		assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", reply(manager.loadIntent.apply(host.app, "none")));
		// An empty filename is reported as an error, unlike a missing file, which is NOT_FOUND.
		assertEquals("broadcast.ERROR ERROR_LOADING", reply(manager.loadIntent.apply(host.app, "")));
	}

	@Test
	public void expandAddsTheSoundsOfTheResourcesAndSaves() {
		manager.setCurrent.accept(playlist());
		// With SAVE_AFTER_EXPANDING, one request sends two broadcasts, EXPANDED and then SAVED, so
		// the wait is for two.
		final List<Intent> replies = start(intent("EXPAND", "list").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.animal_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.animal_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.animal_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.animal_track_types), 2);
		assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", replies.get(0).getAction());
		assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", replies.get(1).getAction());
		final Playlist expanded = manager.current.get();
		assertEquals(4, expanded.tracks.size());
		assertEquals("Rooster", expanded.tracks.get(3).title);
		assertEquals("A cat meows.", expanded.tracks.get(1).description);
		assertTrue(host.app.getFileStreamPath("list").exists());
		// Once saving has finished, the stored status reads SAVED.
		assertEquals(PlaylistStatus.SAVED, manager.status.get(0).apply(host.app));
	}

	@Test
	public void expandAndSaveNeedAPlaylistAndAName() {
		// No current playlist is set here, so both expanding and saving fail.
		assertEquals("broadcast.ERROR ERROR_EXPANDING", reply(intent("EXPAND", "list")));
		assertEquals("broadcast.ERROR ERROR_SAVING", reply(intent("SAVE", "list")));
		manager.setCurrent.accept(playlist("Dog"));
		// Even with a playlist, an empty filename makes the save fail.
		assertEquals("broadcast.ERROR ERROR_SAVING", reply(intent("SAVE", "")));
	}

	@Test
	public void cancelEndsTheLoadAndExpandStillQueued() {
		manager.setCurrent.accept(playlist());
		// CANCEL is sent without waiting for a broadcast. The load and the expand that follow each
		// report that they were cancelled.
		service.onStartCommand(intent("CANCEL", null), 0, ++startId);
		assertEquals("broadcast.ERROR CANCELLED_LOADING", reply(manager.loadIntent.apply(host.app, "list")));
		assertEquals("broadcast.ERROR CANCELLED_EXPANDING", reply(intent("EXPAND", "list")));
	}

	@Test
	public void anyComponentReadsTheStatusFromThePrefs() {
		// The preferences name is the action prefix without its final character.
		final String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
		// With no STATUS stored, the status is UNKNOWN and all three checks are false.
		assertEquals(List.of(PlaylistStatus.UNKNOWN, false, false, false), statuses());
		for (PlaylistStatus status : new PlaylistStatus[] { PlaylistStatus.EXPANDING, PlaylistStatus.LOADING, PlaylistStatus.SAVING }) {
			// commit writes synchronously, so the readers see the new value at once.
			host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", status.name()).commit();
			final boolean expanding = status == PlaylistStatus.EXPANDING;
			// The expected results by status are: EXPANDING gives true, true, true; LOADING gives
			// false, true, false; SAVING gives false, false, true.
			assertEquals(List.of(status, expanding, expanding || status == PlaylistStatus.LOADING,
					expanding || status == PlaylistStatus.SAVING), statuses());
		}
	}

	private List<Object> statuses() {
		return List.of(manager.status.get(0).apply(host.app), manager.status.get(1).apply(host.app),
				manager.status.get(2).apply(host.app), manager.status.get(3).apply(host.app));
	}
}
