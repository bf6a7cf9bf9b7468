/*
 * Restores a saved cache map on the IntentService worker thread and announces the outcome. The
 * named private file is read into a new map of the default size, and that map is registered with
 * AudioCacheService only when the read succeeds. A local broadcast then reports LOADED,
 * FILE_NOT_FOUND or ERROR, with the filename and the caller's MERGE_AND_DELETE flag.
 */
package net.priretro.Animalringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new cache map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String filename = intent.getStringExtra("net.priretro.Animalringtones.extra.FILENAME");
		final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		String result = "LOADED";
		try {
			cache.load(this, filename);
			AudioCacheService.registerCache(filename, cache);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		final Intent broadcast = new Intent("net.priretro.Animalringtones.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.priretro.Animalringtones.extra.FILENAME", filename);
		broadcast.putExtra("net.priretro.Animalringtones.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("net.priretro.Animalringtones.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
