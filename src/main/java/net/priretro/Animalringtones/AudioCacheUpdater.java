/*
 * Marks one URI as downloaded in a named cache file and reports the outcome. The map comes from
 * AudioCacheService; failing that it is read from the file if the file exists, and otherwise it
 * starts empty. Path, flag and state are set, and then the whole map is saved. The broadcast
 * always carries KEY, and it carries PATH and the autoplay extras only after a successful save.
 */
package net.priretro.Animalringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the registered map of
 * that file, else the one read from it, else a new one.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "net.priretro.Animalringtones.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action, or a null intent, is ignored and nothing is broadcast.
		if (intent == null || !"net.priretro.Animalringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		final String path = intent.getStringExtra(EXTRA + "PATH");
		final Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "KEY", key);
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				// Checking first stops a missing file from failing the first download with
				// FileNotFoundException.
				if (getFileStreamPath(filename).exists()) cache.load(this, filename);
			}
			cache.setPath(key, path);
			cache.setFlag(key, true);
			// Set last, so a status listener on a registered map sees the path and flag already in
			// place.
			cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
			cache.save(this, filename);
			broadcast.setAction("net.priretro.Animalringtones.AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra(EXTRA + "PATH", path);
			broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			final Parcelable autoPlayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			if (autoPlayIntent != null) broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);
		} catch (IOException e) {
			broadcast.setAction("net.priretro.Animalringtones.AudioCacheUpdater.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
