/*
 * Runs an Android service that owns the current audio cache map, named by a cache file, and drives
 * helper services for loading, saving, downloading and updating through intents, learning their
 * outcomes from local broadcasts caught by four inner receivers. Each download request raises
 * activeDownloads and shows a foreground notification; a download's outcome or an early return
 * from the request lowers it, and at zero the service saves if needed and leaves the foreground.
 * Cache status changes stamp lastChangeTime while a matching SAVED result stamps lastSaveTime, and
 * comparing the two decides whether a save is due. Caches are also kept in a static map by file
 * name, and a saver is started with only that name after the cache is registered under it.
 */
package net.priretro.Animalringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Can be both started, with the action intents handled in onStartCommand, and bound, with each
 * bind handing out a new ServiceBinder that wraps this instance.
 */
public class AudioCacheService extends Service
		implements AudioCacheListener
{
	/**
	 * Static, so it outlives any one service instance; it stays null until the first registerCache
	 * call with a non-empty name, which is why getCache checks it for null.
	 */
	static private Map<String, AudioCacheMap> cacheMaps;

	//cache in the process of loading file and scheduled to load afterwards
	private String loadingFilename;
	/**
	 * Whenever a save ends (saved, cancelled or error), a non-empty value here is passed to
	 * loadCache and then reset to "", so a load can wait for a running save.
	 */
	private String queuedFilename = "";

	//cache in the process of saving
	private String savingFilename;

	/**
	 * Stamped with wall-clock time on every status change of the current cache and after a load or
	 * merge completes; compared with lastSaveTime by hasUnsavedChanges.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver reports SAVED for the file in savingFilename; cancelled or
	 * failed saves leave it alone, so the changes still count as unsaved.
	 */
	private long lastSaveTime;

	//Callback for file delete
	private AudioCacheMap.IDeleteListener deleteListener = new AudioCacheMap.IDeleteListener() {
		// Turns the outcome of a delete started by a cache map into a DELETED broadcast on success
		// or an ERROR broadcast with a formatted message on failure.
		@Override
		public void onFileDelete(final String fromUri, final String filename, final boolean success)
		{
			if (success) {
				broadcastDeleted(fromUri, filename);
				return;
			}
			broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
		}
	};

	//current audio cache
	private String currentFilename = "";
	/**
	 * Field initialisers run in declaration order, so deleteListener above is already set here;
	 * statusListener is declared further down and is therefore attached in onCreate instead.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	//download notifications
	private NotificationManager notificationManager;
	/**
	 * Created once by getNotificationBuilder and reused, so progress updates and foreground starts
	 * all change the same builder.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of download requests still counted against the foreground notification; every path
	 * that lowers it clamps it at zero before stopping the foreground.
	 */
	private int activeDownloads;
	/**
	 * URIs whose download outcome is still expected; it is set back to null whenever it becomes
	 * empty, so isPending has to check for null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Assigned in onCreate; every broadcast sent and received here goes through it, so only
	 * receivers in this process see them.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * The four receivers are non-null only between their registration in onCreate and their
	 * removal in onDestroy, and the null checks there keep each one from being registered twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * When non-null, receives each status change after the STATUS_CHANGE broadcast is sent.
	 */
	private AudioCacheListener.CacheStatusListener externalStatusListener;

    /* Settings */

    static int getDefaultCacheSize() {
    	// Capacity handed to every AudioCacheMap this service creates.
    	return 1024;
    }

    /* Notification Manager */

	private void startForegroundNotification(@NonNull final Notification notification) {
		// Every call must be matched by one decrement, in a receiver or in endForegroundStart, or
		// the foreground notification stays. Reusing the same id replaces the shown notification
		// instead of adding another.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

    /* Safe-access methods */

	public static void registerCache(@Nullable final String filename, @Nullable final AudioCacheMap cache) {
		// Null and empty names are ignored, so nothing is ever stored under "".
		if (filename == null || filename.length() <= 0) return;
		// Created lazily on the first usable name.
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		final Map<String, AudioCacheMap> cacheMaps = AudioCacheService.cacheMaps;
		if (cacheMaps == null) return;
		// Passing a null cache removes the name from the map instead of storing null.
		if (cache != null) cacheMaps.put(filename, cache);
		else cacheMaps.remove(filename);
	}

	public static AudioCacheMap getCache(@Nullable final String filename) {
		// Returns null for a null or empty name, or before any cache has been registered.
		return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
	}

	/**
	 * Records a cache file that should not be loaded again, under the key "notfound_" plus the
	 * name in the private preferences file "AudioCacheService"; requestLoad reads the same key.
	 * apply writes it asynchronously.
	 */
	private static void markNotFound(@NonNull final Context context, @Nullable final String filename) {
		if (filename == null || filename.length() <= 0) return;
		final String name = "AudioCacheService";
        final SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (prefs == null) return;
		final SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) return;
		edit.putBoolean("notfound_".concat(filename), true);
		edit.apply();
	}

	// loader

	private void startSaver(@Nullable final String filename, @Nullable final AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null) return;
		// A save of the same name already under way blocks a second one; for example, two
		// SAVE_CACHE requests for "a" in a row start one saver until the saver receiver resets
		// savingFilename.
		if (filename.equals(savingFilename)) return;
    	final Intent intent = new Intent(this, AudioCacheSaver.class);
    	// The intent carries only the name, so the cache is put into the static map under that
    	// name before the saver is started.
    	registerCache(filename, cache);
    	intent.putExtra("net.priretro.Animalringtones.extra.FILENAME", filename);
    	savingFilename = filename;
		// On Android 8 and later a service started this way must call startForeground soon after
		// it starts.
		ContextCompat.startForegroundService(this, intent);
    }

	/**
	 * If no cache is registered under the name, a fresh map is created, registered and loaded, and
	 * the merge flag plays no part; otherwise the registered map is reused with this service's
	 * listeners attached. Either way the name becomes current before any load result can arrive.
	 */
	private void switchCache(@Nullable final String filename, final boolean merge) {
		final AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
			currentCache.cacheStatusListener = statusListener;
			registerCache(filename, currentCache);
			loadCache(filename);
		} else {
			cache.deleteListener = this.deleteListener;
			cache.cacheStatusListener = statusListener;
			// When the registered map is a different object, the current items are merged into it;
			// a map is never merged into itself.
			if (merge && currentCache != null && cache != currentCache)
				cache.merge(currentCache);
			currentCache = cache;
		}
		currentFilename = filename;
	}

	/**
	 * Answers the foreground start of a download request that starts no download.
	 */
	private boolean endForegroundStart(final boolean result) {
		// Undoes the increment made by startForegroundNotification when a request ends before a
		// download is started; at zero it saves if needed and removes the notification. The
		// argument is passed back so callers can return in one statement.
		--activeDownloads;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
		return result;
	}

	/**
	 * Saves the current cache under the current name only when hasUnsavedChanges is true;
	 * startSaver still ignores an empty name.
	 */
	private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

	// Broadcasters
	private void broadcastAlreadyInCache(@Nullable final String fromUri, @Nullable final String toPath) {
		// Sent when a request finds the item already cached and its file present on disk.
		final Intent intent = new Intent();
		intent.setAction("net.priretro.Animalringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.priretro.Animalringtones.extra.FROM_URI", fromUri);
		intent.putExtra("net.priretro.Animalringtones.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

    private boolean hasUnsavedChanges() {
        // Example: a change at 5000 and a save at 4000 give true; once SAVED arrives at 6000 this
        // gives false until the next change. Both start at 0, so nothing counts as unsaved before
        // the first change.
        return lastChangeTime > lastSaveTime;
    }

	@NonNull
	private NotificationCompat.Builder getNotificationBuilder() {
		// The channel id "audio_cache" must match the channel created in onCreate on Android 8 and
		// later.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Starts a save of the current cache under whatever name is given, which need not be the
	 * current name.
	 */
	private void saveCache(@Nullable final String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * The set ignores duplicates; it is filled both when downloadItem starts a download and when a
	 * DOWNLOADING broadcast arrives.
	 */
	private void addPendingDownload(@NonNull final String fromUri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}


	/* Status changes of the current cache */

	private AudioCacheListener.CacheStatusListener statusListener = new AudioCacheListener.CacheStatusListener() {
		// Stamps lastChangeTime, which makes hasUnsavedChanges true, then broadcasts the new state
		// as its enum name together with the item key.
		@Override
		public void onStatusChanged(@Nullable final String file, @NonNull final CacheItem.CacheItemState status)
		{
			lastChangeTime = System.currentTimeMillis();

			// broadcast onStatusChange
			final Intent intent = new Intent();
			intent.setAction("net.priretro.Animalringtones.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.priretro.Animalringtones.extra.STATUS", status.name());
			intent.putExtra("net.priretro.Animalringtones.extra.FILE", file);
			localBroadcastManager.sendBroadcast(intent);
			if (externalStatusListener != null) externalStatusListener.onStatusChanged(file, status);
		}
	};


	/* Lifecycle Methods */

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channels exist only from Android 8 on; the low importance, secret
			// lock-screen visibility and absence of badge, lights and vibration keep download
			// progress quiet.
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the shared empty map with a fresh one, so the status listener
		// is never attached to AudioCacheMap.emptyMap.
		if (currentCache == null || currentCache == AudioCacheMap.emptyMap)
				currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
		
		currentCache.cacheStatusListener = statusListener;

		if (downloaderReceiver == null)
		{
			// The downloader filter takes all five download actions; a broadcast reaches the
			// receiver only if it also carries the default category added below.
			IntentFilter downloaderFilter = new IntentFilter("net.priretro.Animalringtones.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("net.priretro.Animalringtones.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("net.priretro.Animalringtones.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("net.priretro.Animalringtones.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("net.priretro.Animalringtones.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("net.priretro.Animalringtones.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("net.priretro.Animalringtones.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("net.priretro.Animalringtones.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Resetting to "" lets the first save of any name pass the check in startSaver.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("net.priretro.Animalringtones.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("net.priretro.Animalringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("net.priretro.Animalringtones.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("net.priretro.Animalringtones.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Resetting to "" lets the first load of any name pass the check in loadCache.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("net.priretro.Animalringtones.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("net.priretro.Animalringtones.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("net.priretro.Animalringtones.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so no helper broadcast reaches the service while it is
		// being torn down.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// savingFilename was reset above, so the duplicate check in startSaver cannot block this
		// last save, but its SAVED broadcast no longer reaches this instance.
		saveIfChanged();

		// Detaching the listeners stops a cache kept in the static map from calling back into this
		// destroyed service.
		if (currentCache != null)
		{
			currentCache.cacheStatusListener = null;
			currentCache.deleteListener = null;
		}

		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId)
	{
		// Dispatches on the action string; actions not listed here do nothing but return.
		final String action = intent.getAction();
		if (action.equals("net.priretro.Animalringtones.AudioCache.action.START"))
		{
			// nothing to do, the service is running
		}
		else if (action.equals("net.priretro.Animalringtones.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("net.priretro.Animalringtones.extra.FILENAME");
			// Falls back to the current name when none is given; if that is empty too, startSaver
			// ignores the request.
			if (fileName == null || fileName.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
					fileName = currentFilename;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("net.priretro.Animalringtones.extra.ONLY_IF_CHANGED",
					false);

			// With ONLY_IF_CHANGED set and no change since the last save, nothing is saved;
			// without it the save always starts.
			if (!onlyIfChanged || hasUnsavedChanges()) saveCache(fileName);
		}
		else if (action.equals("net.priretro.Animalringtones.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("net.priretro.Animalringtones.extra.FILENAME");
			// Same fallback as for saving: the current name is used when no name is given.
			if ((fileName == null || fileName.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0)
			{
				fileName = currentFilename;
			}

			loadCache(fileName);
		}
		else if (action.equals("net.priretro.Animalringtones.AudioCache.action.SET_ITEM"))
		{
			// do nothing
		}
		else if (action.equals("net.priretro.Animalringtones.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("net.priretro.Animalringtones.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("net.priretro.Animalringtones.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("net.priretro.Animalringtones.extra.AUTOPLAY", false);
			final PendingIntent autoPlayIntent = intent.getParcelableExtra("net.priretro.Animalringtones.extra.AUTOPLAY_INTENT");

			// The boolean result of downloadItem is not used when the request comes as an intent.
			downloadItem(fromUri, overwrite, autoPlay, autoPlayIntent);
		}
		else if (action.equals("net.priretro.Animalringtones.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("net.priretro.Animalringtones.extra.FROM_URI");
			deleteItem(fromUri);
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(@Nullable Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/* SERVICE MANAGER */

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind when clients bind
		// again.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	final void loadCache(String filename) {

		if (filename == null || filename.length() <= 0) return;
		// A load already running for the same name is not started again; the loader receiver
		// resets loadingFilename when the load ends.
		if (filename.equals(loadingFilename)) return;

		// start loader
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("net.priretro.Animalringtones.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		// A name that was waiting for a save is dropped from the queue once its load starts here.
		if (filename.equals(queuedFilename)) queuedFilename = "";
	}

	// information methods

	@NonNull
	public final String getCachePath() {
		// These getters and the setters below fall back to an empty string, false,
		// CacheItem.empty() or doing nothing when currentCache is null, which is the case after
		// onDestroy.
		return (currentCache != null) ? currentCache.getDirectory() : "";
	}

	public final boolean hasItem(@Nullable final String fromUri) {
		return (currentCache != null) ? currentCache.hasItem(fromUri) : false;
	}

	public final CacheItem getItem(@Nullable final String fromUri) {
		return (currentCache != null) ? currentCache.getItem(fromUri) : CacheItem.empty();
	}

	public final boolean isItemCached(@Nullable final String fromUri) {
		return (currentCache != null) ? currentCache.isItemCached(fromUri) : false;
	}

	@NonNull
	public final String getItemPath(@Nullable final String fromUri) {
		return (currentCache != null) ? currentCache.getPath(fromUri) : "";
	}

	@NonNull
	public final String getItemFileName(@Nullable final String fromUri) {
		return (currentCache != null) ? currentCache.getFileName(fromUri) : "";
	}

	// item getter/setters

	public final void setItemSize(@Nullable final String fromUri, final int fileSize) {
		if (currentCache != null) currentCache.setSize(fromUri, fileSize);
	}

	public final void setItemFlag(@Nullable final String fromUri, final boolean refExists) {
		if (currentCache != null) currentCache.setFlag(fromUri, refExists);
	}

	public final void setItemState(@Nullable final String fromUri,
			@NonNull final CacheItem.CacheItemState status)
	{
		if (currentCache != null) currentCache.setState(fromUri, status);
	}

	public final void setItemSizeAndState(@Nullable final String fromUri, final int fileSize,
			@NonNull final CacheItem.CacheItemState status)
	{
		if (currentCache != null) currentCache.setSizeAndState(fromUri, fileSize, status);
	}

	// cache item management

	public final boolean download(@Nullable final String fromUri) {
		// Plain download without overwrite or autoplay.
		return downloadItem(fromUri, false, false, null);
	}

	public final boolean downloadItem(@Nullable final String fromUri, final boolean overwrite,
			final boolean autoPlay, @Nullable final PendingIntent autoPlayIntent)
	{
		// A URI that is already pending returns true without touching the counter, so a repeated
		// request does not raise activeDownloads twice.
		if (isPending(fromUri)) return true;
		// The foreground starts before any check, so every early return below must go through
		// endForegroundStart to undo the increment.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		if (currentCache == null) return endForegroundStart(false);

		if (fromUri == null || fromUri.length() <= 0) return endForegroundStart(false);

		// Without overwrite, an item marked as cached whose file still exists is only set to READY
		// and announced; if the file is gone, the code falls through and downloads it again.
		if (!overwrite && currentCache.isItemCached(fromUri)) {
			final String toPath = currentCache.getPath(fromUri);
			if (new File(toPath).exists()) {
				currentCache.setState(fromUri, CacheItem.CacheItemState.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				return endForegroundStart(true);
			}
		}

		if(!FileNetworkCheck.isNetworkAvailable()) {
			return endForegroundStart(false);
		}
		// QUEUED is set before the downloader starts, which is one of the two states
		// cancelDownload acts on.
		currentCache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
		// ensure directory path exists
		final String path = currentCache.getDirectory();
		// The cache directory is created if needed so the downloader has a place to write the
		// target path.
		new File(path).mkdirs();
		// A target path is generated and stored in the item first, then read back from the item
		// for the TO_PATH extra.
		final String audioFilename = currentCache.createFilePath(fromUri);
		currentCache.setPath(fromUri, audioFilename);
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("net.priretro.Animalringtones.extra.FROM_URI", fromUri);
		intent.putExtra("net.priretro.Animalringtones.extra.TO_PATH", currentCache.getPath(fromUri));
		intent.putExtra("net.priretro.Animalringtones.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("net.priretro.Animalringtones.extra.AUTOPLAY", autoPlay);
		// Tags the download with the cache name it belongs to; FileDownloaderReceiver compares
		// this tag with currentFilename to tell whether the result is for the current cache.
		intent.putExtra("net.priretro.Animalringtones.extra.AUDIO_CACHE_FILENAME",
				currentFilename);
		intent.putExtra("net.priretro.Animalringtones.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoPlayIntent != null) intent.putExtra("net.priretro.Animalringtones.extra.AUTOPLAY_INTENT",
				autoPlayIntent);
		intent.putExtra("net.priretro.Animalringtones.extra.OVERWRITE", false);

		// add mime types to ignore
		ArrayList<String> unacceptable = new ArrayList<>();

		// text/html is the only MIME type the downloader is told not to accept.
		unacceptable.add("text/html");

		intent.putStringArrayListExtra("net.priretro.Animalringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(intent);
		// The increment made above stays until a receiver sees the outcome for this URI.
		addPendingDownload(fromUri);
		return true;
	}

	public final void cancelDownload(@Nullable final String fromUri) {
		if (currentCache == null) return;

		if (fromUri == null || fromUri.length() <= 0) return;

		final CacheItem.CacheItemState status = currentCache.getState(fromUri);

		// Only items in QUEUED or DOWNLOADING state get a CANCEL intent; for any other state
		// nothing is sent.
		if (status == CacheItem.CacheItemState.QUEUED || status == CacheItem.CacheItemState.DOWNLOADING)
		{
			final Intent intent = new Intent("net.priretro.Animalringtones.FileDownloader.action.CANCEL", null,
					this.getApplicationContext(), FileDownloader.class);
			intent.putExtra("net.priretro.Animalringtones.extra.FROM_URI", fromUri);
			intent.putExtra("net.priretro.Animalringtones.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("net.priretro.Animalringtones.extra.AUDIO_CACHE_FILENAME",
					currentFilename);
			startService(intent);
		}
	}

	/**
	 * Returns false when there is no cache, no URI, no network or no cached item, and true
	 * otherwise, even before the background delete has finished.
	 */
	public final boolean deleteItem(@Nullable final String fromUri) {
		if (currentCache == null) return false;

		if (fromUri == null || fromUri.length() <= 0) return false;
		if(!FileNetworkCheck.isNetworkAvailable()) {
			return false;
		}

		if (!currentCache.isItemCached(fromUri)) return false;

		final String filePath = currentCache.getPath(fromUri);

		if (filePath != null && filePath.length() > 0) {
			// An existing file is deleted on a FileDeleteTask, and only the callback updates the
			// item and broadcasts; when the file is already gone, the item is reset at once and
			// nothing is broadcast.
			if (new File(filePath).exists()) new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onFileDeleted(boolean success) {
					if (success) {
						currentCache.setFlag(fromUri, false);
						currentCache.setState(fromUri, CacheItem.CacheItemState.READY);
						broadcastDeleted(fromUri, filePath);
					} else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
				}
			}).execute(filePath);
			else {
				currentCache.setFlag(fromUri, false);
				currentCache.setState(fromUri, CacheItem.CacheItemState.READY);
			}
		}
		return true;
	}

	final boolean isPending(@Nullable final String fromUri) {
		// False for a null URI or while no download is pending.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Each broadcast built here carries the default category, which every filter registered in
	 * onCreate requires.
	 */
	final void broadcastLoaded(@Nullable final String filename) {
    	final Intent intent = new Intent();
    	intent.setAction("net.priretro.Animalringtones.AudioCache.broadcast.LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("net.priretro.Animalringtones.extra.FILENAME", filename);
    	localBroadcastManager.sendBroadcast(intent);
    }

	final void broadcastDownloaded(@Nullable final String fromUri, @Nullable final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("net.priretro.Animalringtones.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.priretro.Animalringtones.extra.FROM_URI", fromUri);
		intent.putExtra("net.priretro.Animalringtones.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(@Nullable final String fromUri, @Nullable final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("net.priretro.Animalringtones.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.priretro.Animalringtones.extra.FROM_URI", fromUri);
		intent.putExtra("net.priretro.Animalringtones.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error without a message; the FILE extra is an empty string.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("net.priretro.Animalringtones.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.priretro.Animalringtones.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(@Nullable final String file, @Nullable final String message) {
		final Intent intent = new Intent();
		intent.setAction("net.priretro.Animalringtones.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.priretro.Animalringtones.extra.ERROR_MESSAGE", message);
		intent.putExtra("net.priretro.Animalringtones.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(@Nullable final String filename) {
		final Intent intent = new Intent();
		intent.setAction("net.priretro.Animalringtones.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.priretro.Animalringtones.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void setCurrentFilename(final String filename) {
		// An empty name is ignored. The same name as the current one does nothing; with no current
		// name yet, the cache is switched with merging. Otherwise the old cache is registered and
		// saved under its old name, then switched without merging.
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFilename)) return;
				if (currentFilename == null || currentFilename.length() <= 0) {
					// Example: items added while the name was "" and then "a.cache" set: a
					// registered map for "a.cache" receives those items at once, while an
					// unregistered name gets a fresh map and a load instead.
					switchCache(filename,true);
					return;
				}
				registerCache(currentFilename, currentCache);
				saveCache(currentFilename);
			}
			switchCache(filename,false);
		}
	}
	/**
	 * Loads the given cache file in the background so that it gets merged
	 * into the current cache and deleted afterwards, unless the file was
	 * marked as not found or is the current cache file.
	 * @param filename the cache file to merge
	 */
	public final void requestLoad(@NonNull String filename) {
        if(filename.length() > 0) {
            final String KEY = "AudioCacheService";
            boolean fileNotFound = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences(KEY, Context.MODE_PRIVATE);
                // Reads the same "notfound_" key that markNotFound writes.
                if (prefs != null) fileNotFound = prefs.getBoolean("notfound_".concat(filename), false);
            }
            // A name marked as not found or equal to the current name is never loaded for merging.
            if (fileNotFound || filename.equals(currentFilename)) return;
            // start loader
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.priretro.Animalringtones.extra.FILENAME", filename);
            // The loader receiver branches on this same extra in the broadcasts it receives;
            // loadingFilename is not set here, so such loads never block loadCache.
            intent.putExtra("net.priretro.Animalringtones.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

	/* Broadcast Receivers */

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Only results for the name in savingFilename are handled, so results for other names are
		 * ignored. After SAVED, CANCELLED or ERROR the slot is reset and any queued load starts;
		 * only SAVED stamps lastSaveTime, so after a cancel or error the changes stay unsaved and
		 * the next saveIfChanged tries again.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// handle intent
			final String action = intent.getAction();
			if ("net.priretro.Animalringtones.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("net.priretro.Animalringtones.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					lastSaveTime = System.currentTimeMillis();
					final Intent saved = new Intent();
					saved.setAction("net.priretro.Animalringtones.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("net.priretro.Animalringtones.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(saved);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("net.priretro.Animalringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("net.priretro.Animalringtones.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("net.priretro.Animalringtones.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("net.priretro.Animalringtones.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in two modes chosen by MERGE_AND_DELETE: a merge load folds another
	 * cache file into the current cache, while a normal load installs the cache for the current
	 * name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// handle intent
			final String action = intent.getAction();
			if ("net.priretro.Animalringtones.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("net.priretro.Animalringtones.extra.FILENAME");

				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("net.priretro.Animalringtones.extra.MERGE_AND_DELETE", false))
					{
						// A merge load of the current file itself is ignored.
						if (filename.length() <= 0 || filename.equals(currentFilename)) return;

						// merge current cache into the loaded one
						final AudioCacheMap cache = getCache(filename);
						// Takes the loaded map from the static map; if nothing is registered under
						// the name, the broadcast is dropped.
						if (cache == null) return;
						cache.deleteListener = deleteListener;
						cache.cacheStatusListener = statusListener;
						if (cache != currentCache && currentCache != null)
							cache.merge(currentCache);
						currentCache = cache;
						// The loaded map, now holding the current items too, becomes the current
						// cache and is registered under the current name. Example:
						// requestLoad("old") while "new" is current leaves the old items plus the
						// current ones under "new".
						registerCache(currentFilename, currentCache);
						// delete cache file
						final File file = getFileStreamPath(filename);
						// getFileStreamPath places the file in the app's private files directory;
						// the delete runs in the background and its result is ignored.
						final String filePath = file.getAbsolutePath();
						if (file.exists()) new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							@Override
							public void onFileDeleted(boolean success) {}
						}).execute(filePath);

						// Marking the file as not found keeps requestLoad from loading it again,
						// and removing its key drops only the old name, not the map now stored
						// under the current name.
						markNotFound(AudioCacheService.this, filename);
						if (filename != null && filename.length() > 0) {
							if (cacheMaps != null) cacheMaps.remove(filename);
						}

						// Stamping a change makes the next saveIfChanged write the merged cache.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
					else
						{
							// A normal load that finishes after the current name has changed is
							// not applied.
							if (filename.equals(currentFilename))
							{
								// notify listeners for success
								switchCache(filename,true);
								if (filename.equals(queuedFilename)) queuedFilename = "";
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
								loadingFilename = "";
							}
						}
				}
			}
			else if ("net.priretro.Animalringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("net.priretro.Animalringtones.extra.FILENAME");
				// Only a cancel for the load in progress is reported and resets the slot.
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("net.priretro.Animalringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("net.priretro.Animalringtones.extra.FILENAME");
				// A missing file in merge mode is only remembered so later requestLoad calls skip
				// it; no error is broadcast.
				if (intent.getBooleanExtra("net.priretro.Animalringtones.extra.MERGE_AND_DELETE", false)) {
					// mark filename as not found so we don't try to load it again
					markNotFound(AudioCacheService.this, filename);

				}
				else
					{
						if (filename != null && filename.equals(loadingFilename))
						{
							broadcastError();
							loadingFilename = "";
						}
					}
			}
			else if ("net.priretro.Animalringtones.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("net.priretro.Animalringtones.extra.FILENAME");
				// Errors during merge loads are dropped silently; only the load in progress
				// reports one.
				if (!intent.getBooleanExtra("net.priretro.Animalringtones.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * tagged with another cache file; KEY and PATH carry the URI and path set there.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// handle intent
			final String action = intent.getAction();
			if ("net.priretro.Animalringtones.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromUri = intent.getStringExtra("net.priretro.Animalringtones.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) return;
				final String toPath = intent.getStringExtra("net.priretro.Animalringtones.extra.PATH");

				if (intent.getBooleanExtra("net.priretro.Animalringtones.extra.AUTOPLAY", false))
				{
					// automatically play the file
					final PendingIntent pendingIntent = intent.getParcelableExtra("net.priretro.Animalringtones.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null)
					{
						try
						{
							// A cancelled PendingIntent throws CanceledException, which is
							// ignored, so a failed autoplay does not stop the rest of this
							// handler.
							pendingIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
							// do nothing
						}
					}
				}

				// Only a pending URI lowers the counter, so an updater result for a download this
				// instance never counted leaves activeDownloads as it is.
				if (isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(fromUri, toPath);
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else broadcastDownloaded(fromUri, toPath);
			}
			else if ("net.priretro.Animalringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// A cancel sends no broadcast of its own; it only releases the pending entry and
				// the counter.
				final String fromUri = intent.getStringExtra("net.priretro.Animalringtones.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("net.priretro.Animalringtones.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// An updater error likewise only releases the pending entry and the counter,
				// without an error broadcast.
				final String fromUri = intent.getStringExtra("net.priretro.Animalringtones.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// handle intent
			final String action = intent.getAction();

			final String audioCacheFilename = intent.getStringExtra("net.priretro.Animalringtones.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was tagged with the current cache name; otherwise most
			// actions still apply when the current cache holds the URI.
			final boolean compareFilename = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

			if ("net.priretro.Animalringtones.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("net.priretro.Animalringtones.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!compareFilename && !currentCache.hasItem(fromUri)) return;
				final String toPath = intent.getStringExtra("net.priretro.Animalringtones.extra.TO_PATH");
				currentCache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
				// Adding the URI here makes later terminal broadcasts treat it as pending.
				addPendingDownload(fromUri);

				final Intent downloading = new Intent();
				downloading.setAction("net.priretro.Animalringtones.AudioCache.broadcast.DOWNLOADING");
				downloading.addCategory(Intent.CATEGORY_DEFAULT);
				downloading.putExtra("net.priretro.Animalringtones.extra.FROM_URI", fromUri);
				downloading.putExtra("net.priretro.Animalringtones.extra.TO_PATH", toPath);
				localBroadcastManager.sendBroadcast(downloading);
			}

			if ("net.priretro.Animalringtones.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("net.priretro.Animalringtones.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (compareFilename || currentCache.hasItem(fromUri))
				{
					final String toPath = intent.getStringExtra("net.priretro.Animalringtones.extra.TO_PATH");
					// The item is flagged as present and set to DOWNLOADED before any autoplay or
					// broadcast.
					currentCache.setFlag(fromUri, true);
					currentCache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
					if (intent.getBooleanExtra("net.priretro.Animalringtones.extra.AUTOPLAY", false))
					{
						// automatically play the file
						final PendingIntent pendingIntent = intent.getParcelableExtra("net.priretro.Animalringtones.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// do nothing
							}
						}
					}
					// Computed before the URI is removed from the set below, since isPending would
					// be false afterwards.
					final boolean pending = compareFilename || isPending(fromUri);
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(fromUri, toPath);
					if (pending)
					{
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// For a download tagged with another cache name, the result is also handed to
				// AudioCacheUpdater; when the current cache holds the URI as well, both this and
				// the block above run for one broadcast. An untagged download fails the name check
				// below, so nothing is forwarded.
				if (!compareFilename) {
					// the download belongs to another cache file, let the updater store it there
					final String path = intent.getStringExtra("net.priretro.Animalringtones.extra.TO_PATH");
					if (fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty() &&
							audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
						final Intent updater = new Intent("net.priretro.Animalringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, AudioCacheService.this.getApplicationContext(),
								AudioCacheUpdater.class);
						if (intent != null) {
							// All extras of the downloader broadcast, including autoplay ones, go
							// along, and the named extras after it take precedence.
							updater.putExtras(intent.getExtras());
						}
						updater.putExtra("net.priretro.Animalringtones.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updater.putExtra("net.priretro.Animalringtones.extra.KEY", fromUri);
						updater.putExtra("net.priretro.Animalringtones.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updater);
					}
				}
			}
			else if ("net.priretro.Animalringtones.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("net.priretro.Animalringtones.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!compareFilename && !currentCache.hasItem(fromUri)) return;
				final long bytesProcessed = intent.getLongExtra("net.priretro.Animalringtones.extra.PROGRESS_BYTES", 0);
				final long bytesTotal = intent.getLongExtra("net.priretro.Animalringtones.extra.TOTAL_BYTES", 0);
				final String filename = intent.getStringExtra("net.priretro.Animalringtones.extra.TO_PATH");
				String targetedFilename = "";
				if (filename != null)
				{
					// get filename
					int sep = filename.lastIndexOf('/');
					// Keeps the text after the last '/', or after the last '\' if there is no '/';
					// for example "/x/cache/abc.mp3" gives "abc.mp3", and a name without
					// separators is kept whole.
					if (sep < 0) sep = filename.lastIndexOf('\\');
					if (sep >= 0)
					{
						targetedFilename = filename.substring(sep + 1);
					}
					else targetedFilename = filename;
				}
				// The casts to int keep only the low 32 bits of each byte count.
				final Notification notification = getNotificationBuilder()
						.setContentText(targetedFilename)
						.setProgress((int) bytesTotal, (int) bytesProcessed,false).build();
				// Uses the same id as startForeground, so the foreground notification is updated
				// in place rather than duplicated.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("net.priretro.Animalringtones.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("net.priretro.Animalringtones.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!compareFilename && !currentCache.hasItem(fromUri)) return;
				// The item is marked CANCELLED before the pending entry and the counter are
				// released.
				currentCache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);

				if (compareFilename || isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("net.priretro.Animalringtones.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("net.priretro.Animalringtones.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!compareFilename && !currentCache.hasItem(fromUri)) return;
				currentCache.setState(fromUri, CacheItem.CacheItemState.ERROR);
				final String errorMsg = intent.getStringExtra("net.priretro.Animalringtones.extra.ERROR_MESSAGE");
				// Forwards the downloader's message when there is one, otherwise sends the plain
				// error broadcast without a message.
				if (errorMsg != null && errorMsg.length() > 0) {
					final Intent error = new Intent();
					error.setAction("net.priretro.Animalringtones.AudioCache.broadcast.ERROR");
					error.addCategory(Intent.CATEGORY_DEFAULT);
					error.putExtra("net.priretro.Animalringtones.extra.ERROR_MESSAGE", errorMsg);
					error.putExtra("net.priretro.Animalringtones.extra.FILE", fromUri);
					localBroadcastManager.sendBroadcast(error);
				}
				else broadcastError();

				if (compareFilename || isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
