/*
 * Saves a registered cache map on the IntentService worker thread while the service runs in the
 * foreground. The map is fetched from AudioCacheService by filename. A missing map or a write
 * failure turns the result into ERROR, and a local broadcast ending in SAVED or ERROR carries the
 * filename back.
 */
package net.priretro.Animalringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered cache map of FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started with startForegroundService, so each goes to the
	 * foreground on the channel that AudioCacheService creates.
	 */
	static void startForeground(Service service) {
		final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
		// The saver and the updater both pass this same id, so they share one notification slot.
		service.startForeground(R.id.audio_cache_notification, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate, so the service is in the foreground before any intent is handled.
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String filename = intent.getStringExtra("net.priretro.Animalringtones.extra.FILENAME");
		final AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "SAVED";
		try {
			// Without a registered map nothing is written, and the file keeps its old content.
			if (cache == null) result = "ERROR";
			else cache.save(this, filename);
		} catch (IOException e) {
			result = "ERROR";
		}
		final Intent broadcast = new Intent("net.priretro.Animalringtones.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.priretro.Animalringtones.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
