/*
 * Drives the Audioplayer_1592311791_800f65de6a activity under Robolectric against a local
 * SoundServer. It checks that sounds are listed from an expanded or saved playlist, downloaded and
 * played on tap, and described on long-press. start stores the RecyclerView in grid and waits
 * until the grid has the expected number of rows, so title, tap and info must only run after start
 * or startWith. tap and info record the counts of AudioService intents and toasts before acting,
 * so only newer ones count as the result.
 */
package net.priretro.Animalringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
	private Host host;
	private SoundServer server;
	private RecyclerView grid;

	@Before
	public void setUp() throws Exception {
		// The current playlist is static, so it is cleared here to keep one test's playlist from
		// carrying into the next.
		Audioplayer_1592311791_800f65de6a_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.registerCache(Audioplayer_1592311791_800f65de6a.CACHE_FILENAME, null);
		host = new Host();
		host.bindable(AudioCacheService.class);
		server = new SoundServer();
	}

	@After
	public void tearDown() {
		// close also counts down the server's release latch, so a held response cannot keep the
		// server from stopping.
		server.close();
	}

	private ActivityController<Audioplayer_1592311791_800f65de6a> start(int sounds) {
		final ActivityController<Audioplayer_1592311791_800f65de6a> controller =
				Robolectric.buildActivity(Audioplayer_1592311791_800f65de6a.class).setup();
		// This expects the RecyclerView to be the first child of the activity's content view.
		grid = (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		// Rows appear only after the playlist is loaded or expanded, so this polls for the row
		// count and fails if it is not reached within the 5000 limit.
		assertTrue(host.runUntil(() -> grid.getChildCount() == sounds, 5000));
		return controller;
	}

	/** Starts the screen with a saved playlist of sounds on the test server. */
	private void startWith(String... paths) throws Exception {
		final Playlist playlist = new Playlist();
		// The title is the last path segment, so "/untagged/cow.mp3" gives "cow.mp3". The URL
		// points at the test server.
		for (String path : paths) playlist.tracks.add(new AudioItem(server.url(path), path.substring(path.lastIndexOf('/') + 1), "A sound.", ""));
		// Writing PLAYLIST_FILENAME before start lets the activity load these tracks instead of
		// expanding its built-in sounds.
		new Playlist.PlaylistLoader(playlist).write(host.app, Audioplayer_1592311791_800f65de6a.PLAYLIST_FILENAME);
		start(paths.length);
	}

	private String title(int position) {
		return ((TextView) grid.getChildAt(position)).getText().toString();
	}

	private String tap(int position) {
		final int plays = host.delivered(AudioService.class).size();
		final int toasts = ShadowToast.shownToastCount();
		grid.getChildAt(position).performClick();
		// A new AudioService intent means the sound played, and a new toast means it failed.
		// Either one ends the wait.
		assertTrue(host.runUntil(() -> host.delivered(AudioService.class).size() > plays || ShadowToast.shownToastCount() > toasts, 5000));
		// Index plays is the first AudioService intent delivered after the click, and its
		// EXTRA_PATH is the local file that was played.
		return (ShadowToast.shownToastCount() > toasts) ? ShadowToast.getTextOfLatestToast()
				: host.delivered(AudioService.class).get(plays).getStringExtra(AudioService.EXTRA_PATH);
	}

	/** Long-presses the sound; gives the info dialog's title and text, or the toast. */
	private String info(int position) {
		final int toasts = ShadowToast.shownToastCount();
		grid.getChildAt(position).performLongClick();
		assertTrue(host.runUntil(() -> infoDialog() != null || ShadowToast.shownToastCount() > toasts, 5000));
		if (infoDialog() == null) return ShadowToast.getTextOfLatestToast();
		final AlertDialog dialog = infoDialog();
		// Dismissing the dialog makes infoDialog return null again, so the next info call waits
		// for a fresh dialog.
		dialog.dismiss();
		return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
	}

	private static AlertDialog infoDialog() {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog and may be the latest dialog, so it is excluded.
		// Dismissed dialogs are skipped through isShowing.
		return (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) ? dialog : null;
	}

	@Test
	public void theFirstStartExpandsTheSoundsAndALaterStartLoadsThem() {
		// With no saved file, the first start expands the four built-in sounds and saves them.
		// Destroying the activity leaves only the file behind.
		start(4).destroy();
		assertEquals("Dog Cat Cow Rooster", title(0) + " " + title(1) + " " + title(2) + " " + title(3));
		assertTrue(host.app.getFileStreamPath(Audioplayer_1592311791_800f65de6a.PLAYLIST_FILENAME).exists());
		// Clearing the in-memory playlist forces the second start to read PLAYLIST_FILENAME.
		Audioplayer_1592311791_800f65de6a_PlaylistManager.setCurrentPlaylist(null);
		start(4);
		assertEquals("Rooster", title(3));
		// Only one EXPAND across both starts shows that the second start loaded the file and did
		// not expand again.
		assertEquals(1, host.delivered(Audioplayer_1592311791_800f65de6a_PlaylistManager.class).stream()
				.filter(intent -> intent.getAction().endsWith("action.EXPAND")).count());
	}

	@Test
	public void aTappedSoundIsDownloadedAndPlayed() throws Exception {
		startWith("/dog.mp3");
		final String path = tap(0);
		assertTrue(path.endsWith("/Ringtones/dog.mp3"));
		// The file has exactly as many bytes as the served sound, so the whole body was written.
		assertEquals(SoundServer.SOUND.length, new File(path).length());
		assertEquals(path, tap(0));
		// The second tap gives the same path while the server saw one request, so the downloaded
		// file was reused.
		assertEquals(1, server.hits.get());
	}

	@Test
	public void aFailedDownloadSaysWhy() throws Exception {
		startWith("/cat.html");
		// The server answers ".html" paths with text/html, and the player reports this as a toast
		// naming the file and the type.
		assertEquals("cat.html: Not a sound file: text/html", tap(0));
	}

	@Test
	public void theInfoOfADownloadedSoundIsReadFromItsTag() throws Exception {
		startWith("/dog.mp3");
		tap(0);
		assertEquals("dog.mp3\nArtist: Animal Ringtones\nAlbum: Animals\nComment: Placeholder tone for Dog\nA sound.\n"
				+ server.url("/dog.mp3"), info(0));
	}

	@Test
	public void infoWithoutATagOrBeforeTheDownload() throws Exception {
		startWith("/untagged/cow.mp3", "/cat.mp3");
		tap(0);
		// The "/untagged" response lacks the last 128 bytes, so the tag fields read empty. cat.mp3
		// was never tapped, so its info comes without a download.
		assertEquals("cow.mp3\nArtist: \nAlbum: \nComment: \nA sound.\n" + server.url("/untagged/cow.mp3"), info(0));
		assertEquals("cat.mp3\nArtist: \nAlbum: \nComment: \nA sound.\n" + server.url("/cat.mp3"), info(1));
	}

	@Test
	public void anUnreadableFileGivesAToast() throws Exception {
		startWith("/dog.mp3");
		// The downloaded file is deleted, so reading its info fails and gives the
		// unable_to_get_track_info toast.
		assertTrue(new File(tap(0)).delete());
		assertEquals(host.app.getString(R.string.unable_to_get_track_info), info(0));
	}

	@Test
	public void onAWideScreenTheColumnsKeepTheirWidth() {
		final RecyclerView view = new RecyclerView(host.app);
		view.layout(0, 0, 1600, 100);
		// At the default configuration, the 3 passed in stays the span count.
		final ColumnGridLayoutManager columns = new ColumnGridLayoutManager(host.app, 3);
		columns.onAttachedToWindow(view);
		assertEquals(3, columns.getSpanCount());

		// With the wider qualifiers, the manager built here gives 4 spans from the same 1600-pixel
		// view.
		RuntimeEnvironment.setQualifiers("sw800dp-w1200dp-h800dp");
		final ColumnGridLayoutManager wide = new ColumnGridLayoutManager(host.app, 3);
		wide.onAttachedToWindow(view);
		assertEquals(4, wide.getSpanCount());
		// Detaching and attaching again still gives 4, so re-attaching does not change the count.
		wide.onDetachedFromWindow(view, null);
		wide.onAttachedToWindow(view);
		assertEquals(4, wide.getSpanCount());
	}
}
