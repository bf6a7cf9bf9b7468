/*
 * Runs a background intent service that loads, expands and saves a single playlist kept in a
 * static field shared across the process. onHandleIntent handles queued LOAD, EXPAND and SAVE
 * intents one at a time on the worker thread. onStartCommand handles CANCEL on the main thread, so
 * it can flag a running loader or expander at once. Each stage records its status both in a
 * volatile field and in private shared preferences, which other components poll through readStatus
 * and the isX helpers; results go out as local broadcasts carrying a filename, playlist id or
 * status. EXPAND works from the playlist left by an earlier load or by setCurrentPlaylist, and can
 * chain into a save.
 */
package net.priretro.Animalringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592311789_7b54030a7f_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a dot and a suffix; getActionPrefix
     * returns the prefix with the dot.
     */
    final static String _ACTION_PREFIX = "net.priretro.Animalringtones.Audioplayer_1592311789_7b54030a7f.PlaylistManager";
    
    final static String ACTION_LOAD = _ACTION_PREFIX + ".action.LOAD";
    final static String ACTION_EXPAND = _ACTION_PREFIX + ".action.EXPAND";
    final static String ACTION_SAVE = _ACTION_PREFIX + ".action.SAVE";
    final static String ACTION_CANCEL = _ACTION_PREFIX + ".action.CANCEL";
    
    final static String BROADCAST_PLAYLIST_LOADED = _ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = _ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = _ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = _ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_ERROR = _ACTION_PREFIX + ".broadcast.ERROR";
    
    /**
     * Extras use their own prefix, which differs from _ACTION_PREFIX, so an extra key built from
     * the action prefix would not match these.
     */
    final static String _EXTRA_PREFIX = "net.priretro.Animalringtones.PlaylistManager";
    
    final static String EXTRA_FILENAME = _EXTRA_PREFIX + ".extra.FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    final static String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    final static String EXTRA_FILES_RES_ID = _EXTRA_PREFIX + ".extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_STATUS = _EXTRA_PREFIX + ".extra.STATUS";
    
    /**
     * readStatus and saveStatus must use the same file name and _PREF_STATUS key, or status writes
     * and reads would miss each other.
     */
    final static String _PREFS_NAME = "net.priretro.Animalringtones.Audioplayer_1592311789_7b54030a7f.PlaylistManager";
    final static String _PREF_STATUS = "STATUS";
    
    /**
     * Static so the playlist outlives each service instance; an IntentService stops itself once
     * its queue is empty, but a later expand or save, or getCurrentPlaylist, still needs the
     * result.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; other
     * components read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by onStartCommand when a cancel arrives, and checked on the worker
     * thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader from the last load or save; cancellation sets its state field directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1592311789_7b54030a7f_PlaylistManager() {
        super("Audioplayer_1592311789_7b54030a7f_PlaylistManager");
    }
    
    public static String getActionPrefix() {
        return _ACTION_PREFIX + ".";
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file loaded through this intent
     * is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1592311789_7b54030a7f_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name matching no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(_PREF_STATUS)) {
                String statusName = prefs.getString(_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Each helper reads preferences afresh, so two calls can see different states while the worker
     * is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * commit writes synchronously, so once setStatus returns, a readStatus call from any component
     * sees the new value.
     */
    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(name, value.name());
                prefsEditor.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * The field feeds EXTRA_STATUS in broadcasts and the SAVING check in onDestroy; the preference
     * is what the static helpers see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(_PREF_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(bcastIntent);
    }
    
    /**
     * Reports whatever setStatus stored last, so callers set the error status before calling this;
     * null ids are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(bcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Local broadcasts reach only receivers registered in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop unfinished work; the loader is left alone while a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The expander is cancelled whatever the status, even during a save that follows an
        // expansion.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first, and loadPlaylist may then overwrite it with FRESH, STALE,
            // NOT_FOUND or ERROR_LOADING before any broadcast goes out.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 24 h = 86,400,000 ms, while createLoadIntent always
                // sets 0, which disables the limit.
                final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                    
                    // Cancellation wins over the result: a playlist that was read is neither
                    // stored nor announced. Any of the three flags counts, including an expander
                    // left from an earlier expand on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist covers a stale, missing or failed file; EXTRA_STATUS
                        // tells receivers which one setStatus recorded.
                        if (playlist == null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(bcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The shared playlist is replaced only on success, so a failed
                                // load keeps the previous one; the status stays FRESH as
                                // loadPlaylist set it.
                                currentPlaylist = playlist;
    
                                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    
                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                        }
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the source
                // partway through the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    
                    // Missing resource ids default to 0, which is never a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this empty-string test. For example, with the flag
                    // true and no filename, saveAfter is true, savePlaylist then rejects the null
                    // and the result is ERROR_SAVING plus an error broadcast.
                    final boolean saveAfter = !"".equals(saveFileName) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Only a cancel that arrives before expansion starts is caught here; a later
                    // one shows up through expander.isCancelled after build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Metadata is copied from the source playlist, and the tracks come
                                // from the four string arrays named by the intent's resource ids.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    final String[] audioFiles = resources.getStringArray(filesResId);
                                    final String[] audioTitles = resources.getStringArray(titlesResId);
                                    final String[] audioDesc = resources.getStringArray(descResId);
                                    final String[] trackTypes = resources.getStringArray(typesResId);
                                    
                                    expander.description = sourcePlaylist.description;
                                    expander.publisher = sourcePlaylist.publisher;
                                    expander.author = sourcePlaylist.author;
                                    expander.website = sourcePlaylist.website;
               
                                    playlist = expander.addTracks(audioFiles, audioTitles, audioDesc, trackTypes).build();
                                }
                            }            
                        }
                    }
                    
                    // Checked after build returns, so a cancel during addTracks or build is
                    // reported even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then currentPlaylist is replaced and
                            // EXPANDED is broadcast, then the optional save runs, whose SAVED or
                            // ERROR_SAVING status replaces EXPANDED.
                            AudioService.onPlaylistExpanded(playlist);
                            
                            if (playlist != null) {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                currentPlaylist = playlist;
                                
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    
                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                            
                            if (saveAfter) {
                                savePlaylist(playlist, saveFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the job in progress
     * instead of waiting behind it. The cancel intent is still queued by super and does nothing in
     * onHandleIntent. stopSelf ends the service; IntentService then quits its looper, so queued
     * intents not yet started are dropped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
     
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
   
                stopSelf();                
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Age is measured from a clock reading taken before open, so time spent opening does not
     * count. For example, with a max of 86,400,000 ms and a file 90,000,000 ms old, the result is
     * STALE and null. A timestamp in the future gives a negative age, which is also STALE unless
     * the max is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus err = null;
            
            try {
                long currentTimeMillis = System.currentTimeMillis();
                
                loader.open(this, filename);

                // A loader that was cancelled but did not fail leaves err null and the status at
                // LOADING; onHandleIntent then detects the cancel itself.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMillis = currentTimeMillis - loader.timestamp;
    
                    if (maxPlaylistAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxPlaylistAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    err = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                err = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                err = PlaylistStatus.ERROR_LOADING;
            }
                
            if (err != null)
                setStatus(err);
        }
        
        return playlist;
    }
    
    /**
     * Wraps the playlist in a new loader stored in the shared field. Because the status is SAVING,
     * onDestroy leaves that loader alone, though a CANCEL still flags it. A null playlist, a null
     * or empty name, or an IOException from write all end in ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String saveFileName) {
        boolean ok = false;
        if (playlist != null && saveFileName != null && !"".equals(saveFileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, saveFileName);
                    
                    // ok becomes true only after write returns without throwing, so the SAVED
                    // status and broadcast follow only a completed write.
                    ok = true;
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(saveFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if (!ok) {            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        }
    }
}
