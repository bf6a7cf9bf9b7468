/*
 * Starts one download through AudioCacheService and turns the broadcasts about it into listener
 * calls. A temporary receiver is registered for cache and downloader broadcasts. It filters them
 * by FROM_URI, reports the first matching one and then unregisters itself.
 */
package net.priretro.Animalringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one sound through the audio cache and reports its path and how the download ended.
 */
public class DownloadClient
{
	public interface DownloadListener
	{
		void onDownloadStatus(String url, int status);

		void onDownloadResult(DownloadResult result);
	}

	static final int STATUS_DOWNLOADED = -1;
	static final int STATUS_ALREADY_IN_CACHE = -3;

	private static final String CACHE_BROADCAST = "net.priretro.Animalringtones.AudioCache.broadcast.";
	private static final String DOWNLOADER_BROADCAST = "net.priretro.Animalringtones.FileDownloader.broadcast.";
	private static final String EXTRA = "net.priretro.Animalringtones.extra.";

	private final Context context;
	private final AudioCacheService cache;

	DownloadClient(Context context, AudioCacheService cache) {
		this.context = context;
		this.cache = cache;
	}

	void download(final String url, final DownloadListener listener) {
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver hears every download's broadcasts, so other downloads are skipped;
				// a null url ignores them all.
				if (url == null || !url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) return;
				final String action = intent.getAction();
				final String path = intent.getStringExtra(EXTRA + "TO_PATH");
				final DownloadResult result;
				if ((CACHE_BROADCAST + "DOWNLOADED").equals(action)) {
					// The local path from TO_PATH goes in the url argument, and this call comes
					// before the result.
					listener.onDownloadStatus(path, STATUS_DOWNLOADED);
					result = new DownloadResult(true, null);
				} else if ((CACHE_BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
					listener.onDownloadStatus(path, STATUS_ALREADY_IN_CACHE);
					result = new DownloadResult(true, null);
				} else if ((DOWNLOADER_BROADCAST + "ERROR").equals(action)) {
					result = new DownloadResult(false, intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
				} else {
					// Only CANCELLED reaches here, since the filter admits no other action.
					result = new DownloadResult(false, context.getString(R.string.download_cancelled));
				}
				// Unregistering before the callback means each download reports one result at
				// most.
				broadcastManager.unregisterReceiver(this);
				listener.onDownloadResult(result);
			}
		};
		final IntentFilter filter = new IntentFilter(CACHE_BROADCAST + "DOWNLOADED");
		filter.addAction(CACHE_BROADCAST + "ALREADY_IN_CACHE");
		filter.addAction(DOWNLOADER_BROADCAST + "ERROR");
		filter.addAction(DOWNLOADER_BROADCAST + "CANCELLED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the download starts, so an immediate broadcast is not missed.
		broadcastManager.registerReceiver(receiver, filter);
		// When the service is unbound or refuses the request, no broadcast will come, so the
		// receiver is removed and failure is reported directly.
		if (cache == null || !cache.downloadItem(url, false, false, null)) {
			broadcastManager.unregisterReceiver(receiver);
			listener.onDownloadResult(new DownloadResult(false, context.getString(R.string.download_not_started)));
		}
	}
}
