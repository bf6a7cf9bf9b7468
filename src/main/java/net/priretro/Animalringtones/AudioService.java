/*
 * Plays one local sound file at a time through MediaPlayer, started by intents that carry a path.
 * Each new path releases the previous player first, and a player releases itself when it
 * completes.
 */
package net.priretro.Animalringtones;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the sound file named in its start intent (PATH), one at a time, and keeps the playlist the
 * playlist managers last gave it.
 */
public class AudioService extends Service
{
	static final String EXTRA_PATH = "net.priretro.Animalringtones.extra.PATH";

	/**
	 * Static, so it is shared by every instance and outlives any one instance within the process.
	 */
	private static Playlist playlist;

	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * The playlist was replaced by its expanded copy, which is held from now on.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String path = (intent != null) ? intent.getStringExtra(EXTRA_PATH) : null;
		if (path != null) play(path);
		// After the process is killed, the service is not restarted unless new start requests are
		// pending.
		return START_NOT_STICKY;
	}

	private void play(String path) {
		release();
		final MediaPlayer mediaPlayer = new MediaPlayer();
		player = mediaPlayer;
		mediaPlayer.setOnCompletionListener(completed -> {
			// Checks identity, so a completion only releases the player that is still current.
			if (completed == player) release();
		});
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			Log.w("AudioService", "unable to play " + path, e);
			release();
		}
	}

	private void release() {
		if (player != null) player.release();
		player = null;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
