/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action. A
 * load reads a file through a PlaylistLoader, an expand builds a new playlist from the current one
 * plus string-array resources through a PlaylistExpander, and a save writes the current playlist.
 * Each status change goes through setStatus, which updates the field and persists it in shared
 * preferences so the static queries such as isLoading can read it from other components. A cancel
 * intent is acted on in onStartCommand, on the main thread, before it is queued.
 */
package net.priretro.Animalringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static net.priretro.Animalringtones.PlaylistStatus.*;

public class Audioplayer_1592311791_800f65de6a_PlaylistManager
		extends IntentService
{
	/**
	 * Actions route intents in onHandleIntent, extras name the intent payload, and broadcast
	 * actions are what receivers register for. PLAYLIST_MANAGER_PREFS names the preferences file
	 * that holds the status under PREF_STATUS.
	 */
	private static final String
		PACKAGE = "net.priretro.Animalringtones",
		ACTION_PREFIX = PACKAGE + ".Audioplayer_1592311791_800f65de6a" + ".PlaylistManager.",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
		EXTRA_FILENAME = PACKAGE + ".PlaylistManager." + "extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager." + "extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS = PACKAGE + ".PlaylistManager." + "extra.STATUS",
		EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager." + "extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager." + "extra.SAVE_AFTER_EXPANDING",
		EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager." + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager." + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager." + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager." + "extra.TRACK_TYPES_RES_ID",
		BROADCAST_PREFIX = PACKAGE + ".Audioplayer_1592311791_800f65de6a" + ".PlaylistManager.broadcast.",
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		PLAYLIST_MANAGER_PREFS = PACKAGE + ".Audioplayer_1592311791_800f65de6a" + ".PlaylistManager",
		PREF_STATUS = "STATUS"
	;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance. It is set only after a successful
	 * load or expand, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written on the main thread by onStartCommand and onDestroy and
	 * read on the worker thread. Once cancelled is set it stays true for this instance, so later
	 * load or expand intents that this instance handles end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * This is the in-memory copy of the status. The static queries read the persisted copy
	 * instead.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	public Audioplayer_1592311791_800f65de6a_PlaylistManager()
	{
		super(Audioplayer_1592311791_800f65de6a_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
	 * timestamp. onHandleIntent falls back to one day when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1592311791_800f65de6a_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. After a
	 * cancel on open, the status stays as the caller left it (LOADING).
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist result = null;
		// The loader is kept in a field so that onStartCommand and onDestroy can cancel it while
		// it is opening.
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The age is measured from when loading began, not from when open returns.
				long
					loadingStart = System.currentTimeMillis();
				
				loader.open(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// For example, a start of 10,000,000 and a timestamp of 9,000,000 give an age
					// of 1,000,000 ms, which is fresh under a one-day limit. A negative age,
					// meaning a timestamp after the start, counts as stale unless maxAgeMillis is
					// 0 or less.
					long
						fileAgeMillis = loadingStart - loader.timestamp;
				
					if(maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis))
					{
						result = loader.read(this);
						setStatus(FRESH);
						// AudioService hears of the new playlist here. The broadcast and the
						// replacement of the current playlist come later, in onHandleIntent.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(STALE);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				// This catch must stay before the IOException catch because FileNotFoundException
				// is its subclass.
				setStatus(NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been saved yet. The stored string must be the name of a
	 * PlaylistStatus constant, because valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus
			result = UNKNOWN;
		SharedPreferences
			prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
		
		return result;
	}
	
	private void broadcastSaved(String filename)
	{
		Intent
			intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The extra carries the current status name, so receivers can tell which failure occurred. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String oldPlaylistId)
	{
		Intent
			intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(oldPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(String name, PlaylistStatus newValue)
	{
		SharedPreferences
			prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor
				editor = prefs.edit();
			
			if(editor != null)
			{
				editor.putString(name, newValue.name());
				editor.commit();
			}		
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING, as
	 * does any IOException. The new loader replaces the field, and onDestroy leaves it running
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean
			saved = false;
		
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.write(this, filename);
					saved = true;
					setStatus(SAVED);
					broadcastSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if(!saved)
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every transition goes through here, so the field and the persisted copy stay equal.
	 */
	private void setStatus(PlaylistStatus newValue)
	{
		status = newValue;
		saveStatus(PREF_STATUS, newValue);
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus
		status = getStatus(ctx);
		
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus
		status = getStatus(ctx);
		
		return status == SAVING || status == EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast manager is created before any intent is handled, and every broadcast
		// method depends on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left alone while the status is SAVING, so a save in progress runs to its end. An
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
// don't cancel saving
		if(status != SAVING)
		{
			if(loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String
				action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(LOADING);

// extract the filename
				String
					filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86,400,000 ms (one day), so older files are
				// reported as STALE and not read.
				long
					maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

// load the new playlist	
				Playlist
					newPlaylist = null;
				boolean
					success = false;
				
				if(filename != null && !"".equals(filename))
				{
					newPlaylist = loadPlaylist(filename, maxAge);
					// Success means that no cancellation was observed, whether through the flag,
					// the loader state, or an expander left from an earlier expand. Success does
					// not mean a playlist was read: a stale, missing or failed file gives null and
					// the NOT_LOADED broadcast below.
					success = !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled());
					if(!success)
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename is reported as a loading error without touching any
					// file.
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
// send local broadcast
				if(success)
				{
					if(newPlaylist != null)
					{
						Intent
							newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only when a playlist was actually read.
						setCurrentPlaylist(newPlaylist);
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					else
					{
						Intent
							newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is the one loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(EXPANDING);
// there is a current playlist to be expanded
				final Playlist
					oldPlaylist = getCurrentPlaylist();
				String
					oldId = null;
				Playlist
					newPlaylist = null;
				
				if(oldPlaylist != null)
				{
					oldId = oldPlaylist.id;
					
					// Each id must name a string-array resource. An absent extra gives 0, which
					// getStringArray cannot resolve.
					final int
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String
						filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then ends in
					// ERROR_SAVING.
					final boolean
						saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,  false);

					// A cancel seen before any work starts returns at once with
					// CANCELLED_EXPANDING.
					if(cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if(oldPlaylist != null)
					{
						Resources
							resources = getResources();
						if(resources != null)
						{
							// The expander is stored in the field so a cancel can reach it during
							// addTracks and build. It keeps the old id and name, and the copied
							// title, author, description and artwork carry over to the new
							// playlist.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if(expander != null)
							{
								final String[]
									files = resources.getStringArray(filesResId),
									titles = resources.getStringArray(titlesResId),
									descriptions = resources.getStringArray(descriptionsResId),
									trackTypes= resources.getStringArray(trackTypesResId);
								expander.title = oldPlaylist.title;
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								expander.artwork = oldPlaylist.artwork;
								newPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build()
								;
							}
						}
					}
					
					// A cancelled expander gives CANCELLED_EXPANDING. A null result without a
					// cancel gives ERROR_EXPANDING.
					if(expander == null || !expander.isCancelled())
					{
						if(newPlaylist != null)
						{
							setStatus(EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							if(newPlaylist != null)
							{
								Intent
									newIntent = new Intent();
								newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(newPlaylist);
								newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
// save <newPlaylist> if asked
							if(saveAfterExpanding)
							{
								// savePlaylist moves the status on to SAVING and then SAVED or
								// ERROR_SAVING, so after an expand with save, the persisted status
								// reflects the save rather than EXPANDED.
								savePlaylist(newPlaylist, filename);
							}
						}
						else
						{
							setStatus(ERROR_EXPANDING);
							broadcastError(null, oldId);
						}
					}
					else
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					}
				}
				else
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				setStatus(SAVING);
				savePlaylist(
					getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME)
				);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}		
	}

	/**
	 * This runs on the main thread, so a cancel reaches the loader or expander while the worker is
	 * still busy with an earlier intent. stopSelf then asks the system to stop the service, which
	 * leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
