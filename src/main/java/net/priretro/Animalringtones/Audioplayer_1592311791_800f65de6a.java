/*
 * Shows the playlist's sounds in a three-column grid and plays or describes them. onCreate starts
 * and binds AudioCacheService and asks the playlist manager to load the saved playlist. The
 * manager's broadcasts either trigger building a default playlist or refresh the grid. A tap runs
 * a DownloadClient whose listener records the local path in documentUrl and then starts
 * AudioService on it. A long press reads the track tag on a worker thread and fills the info
 * fields that dialog 2 is built from, with dialog 3 showing progress meanwhile.
 */
package net.priretro.Animalringtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the sounds of the playlist in a grid. A tap downloads a sound through the
 * audio cache and plays it; a long press shows its info.
 */
public class Audioplayer_1592311791_800f65de6a extends Activity
{
	static final String PLAYLIST_FILENAME = "animal_playlist";
	static final String CACHE_FILENAME = "audio_cache";
	private static final String EXTRA = "net.priretro.Animalringtones.PlaylistManager.extra.";
	private static final String BROADCAST = Audioplayer_1592311791_800f65de6a_PlaylistManager.getActionPrefix() + "broadcast.";

	/**
	 * Holds the local path passed on by DownloadClient, not the remote URL; AudioService is
	 * started with it.
	 */
	String documentUrl;
	/**
	 * Read by onCreateDialog(2); the info showers fill these fields on the UI thread before
	 * showing that dialog.
	 */
	String infoTitle, infoArtist, infoAlbum, infoComment, infoText, infoUrl;
	boolean infoUpdated;

	/**
	 * Null until the service connects and after it disconnects; the download and info paths both
	 * accept null.
	 */
	private AudioCacheService cacheService;
	private final List<AudioItem> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Tells the service which cache file this screen uses as soon as it is bound.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.setCurrentFilename(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPlaylistBroadcast(intent.getAction());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final RecyclerView grid = new RecyclerView(this);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 3));
		grid.setAdapter(adapter);
		setContentView(grid);

		final IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
		filter.addAction(BROADCAST + "PLAYLIST_NOT_LOADED");
		filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
		// Senders add CATEGORY_DEFAULT, and an intent only matches a filter that lists each of its
		// categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// Started as well as bound, so the cache service is not destroyed when this activity
		// unbinds.
		startService(new Intent("net.priretro.Animalringtones.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(Audioplayer_1592311791_800f65de6a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Undoes the receiver registration and the binding made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * With no saved playlist, the base playlist is expanded with the sounds of the resources and
	 * saved; a loaded or expanded playlist is shown.
	 */
	private void onPlaylistBroadcast(String action) {
		// The base playlist takes its id, name and title from resources and becomes current. The
		// manager is then asked to expand it with the four parallel resource arrays and save it
		// under PLAYLIST_FILENAME.
		if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
			final Playlist playlist = new Playlist();
			playlist.id = getString(R.string.playlist_id);
			playlist.name = getString(R.string.playlist_name);
			playlist.title = getString(R.string.playlist_title);
			Audioplayer_1592311791_800f65de6a_PlaylistManager.setCurrentPlaylist(playlist);
			final Intent expand = new Intent(Audioplayer_1592311791_800f65de6a_PlaylistManager.getActionPrefix() + "action.EXPAND",
					null, this, Audioplayer_1592311791_800f65de6a_PlaylistManager.class);
			expand.putExtra(EXTRA + "FILES_RES_ID", R.array.animal_files);
			expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.animal_titles);
			expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.animal_descriptions);
			expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.animal_track_types);
			expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
			startService(expand);
		} else {
			// On PLAYLIST_LOADED or PLAYLIST_EXPANDED the grid is rebuilt from the current
			// playlist; if there is none, the grid stays as it was.
			final Playlist playlist = Audioplayer_1592311791_800f65de6a_PlaylistManager.getCurrentPlaylist();
			if (playlist == null) return;
			tracks.clear();
			tracks.addAll(playlist.tracks);
			adapter.notifyDataSetChanged();
		}
	}

	private void download(AudioItem item) {
		// A new client is made for each tap; with no bound service it reports download_not_started
		// at once.
		new DownloadClient(this, cacheService).download(item.url, new DownloadResultListener(this, item));
	}

	private void onDownloadResult(AudioItem item, DownloadResult result) {
		// DownloadClient calls onDownloadStatus just before this, in the same receiver call, so on
		// success documentUrl already holds this download's path.
		if (result.success) startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, documentUrl));
		else Toast.makeText(this, item.title + ": " + result.reason, Toast.LENGTH_LONG).show();
	}

	/**
	 * The tag is read off the main thread from the downloaded file; TrackInfoShower shows it,
	 * UncachedInfoShower a sound not downloaded yet, InfoErrorShower a read error.
	 */
	private void showInfo(final AudioItem item) {
		// The progress dialog stays until one of the three showers removes it.
		showDialog(3);
		// The path is looked up on the UI thread before the worker starts; a sound not marked as
		// cached gets null and the uncached shower.
		final String path = (cacheService != null && cacheService.isItemCached(item.url)) ? cacheService.getItemPath(item.url) : null;
		// TrackInfo.read runs on this thread; every outcome is sent back with runOnUiThread, since
		// dialogs and toasts need the UI thread.
		new Thread(() -> {
			if (path == null) {
				runOnUiThread(new UncachedInfoShower(this, item));
				return;
			}
			try {
				final TrackInfo trackInfo = TrackInfo.read(path);
				runOnUiThread(() -> new TrackInfoShower(this, item).onTrackInfo(trackInfo));
			} catch (IOException e) {
				runOnUiThread(new InfoErrorShower(this));
			}
		}).start();
	}

	/** The last sound's info dialog goes, so that showDialog(2) builds one from the new info. */
	private void dropInfoDialog() {
		// onCreateDialog runs once per id and the dialog is then reused, so without removing it
		// the old info would show again.
		removeDialog(2);
	}

	/** The info text is the playlist's description of the sound at infoUrl. */
	private void describeInfo() {
		// When several tracks match, the last one with a description wins; with none, infoText
		// keeps the value the caller set.
		for (AudioItem track : tracks) {
			if (track.url.equals(infoUrl) && track.description != null) infoText = track.description;
		}
	}

	/** No menu stays open over the info dialog. */
	private void closeMenus() {
		closeOptionsMenu();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(getString(R.string.info_format, infoArtist, infoAlbum, infoComment, infoText, infoUrl))
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.reading_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
	{
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final TextView view = new TextView(parent.getContext());
			// 24 dp in pixels; at density 2.0 this is 48 pixels.
			final int padding = (int) (24 * getResources().getDisplayMetrics().density);
			view.setPadding(padding, padding, padding, padding);
			view.setGravity(Gravity.CENTER);
			view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return new TrackHolder(view);
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			// Set on every bind, since a recycled holder may now show a different item.
			holder.itemView.setOnClickListener(view -> download(item));
			holder.itemView.setOnLongClickListener(view -> {
				showInfo(item);
				return true;
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private static final class TrackHolder extends RecyclerView.ViewHolder
	{
		TrackHolder(View view) {
			super(view);
		}
	}

	/**
	 * Tracks the download for one item and hands the result back to owner together with that item.
	 */
	static final class DownloadResultListener implements DownloadClient.DownloadListener {
		final Audioplayer_1592311791_800f65de6a owner;
		final AudioItem item;
	
		DownloadResultListener(Audioplayer_1592311791_800f65de6a owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
	
		@Override
		public final void onDownloadStatus(String url, int status) {
			// Only these two status codes record the URL. Any other status leaves documentUrl
			// unchanged.
			if (status == DownloadClient.STATUS_ALREADY_IN_CACHE || status == DownloadClient.STATUS_DOWNLOADED) {
				// The url argument here is the TO_PATH that DownloadClient passes, so documentUrl
				// gets the local file.
				owner.documentUrl = url;
			}
		}

	    @Override
	    public final void onDownloadResult(DownloadResult dlResult) {
	    	owner.onDownloadResult(item, dlResult);
	    }
	}

	static final class TrackInfoShower implements TrackInfoListener {
		final Audioplayer_1592311791_800f65de6a owner;
		final AudioItem item;
	
		TrackInfoShower(Audioplayer_1592311791_800f65de6a owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

	    @Override
	    public final void onTrackInfo(TrackInfo trackInfo) {
			// Closes the progress dialog and the previous info dialog before the fields change.
			owner.removeDialog(3);
			owner.dropInfoDialog();
		
			owner.infoTitle = item.title;
			// A null tag leaves artist, album and comment empty rather than null.
			if (trackInfo != null) {
				owner.infoArtist = trackInfo.artist;
				owner.infoAlbum = trackInfo.album;
				owner.infoComment = trackInfo.comment;
			} else {
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoComment = "";
			}
			// Cleared on every call so no text carries over from the previous item.
			owner.infoText = "";
			owner.infoUrl = item.url;
			owner.describeInfo();

			owner.infoUpdated = true;
		
			owner.closeMenus();
			owner.showDialog(2);
	   }
	}

	/**
	 * Fills the info with the item's title, URL and playlist description only, since there is no
	 * file to read a tag from.
	 */
	static final class UncachedInfoShower implements Runnable {
		final Audioplayer_1592311791_800f65de6a owner;
		final AudioItem item;

		UncachedInfoShower(Audioplayer_1592311791_800f65de6a owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

	    @Override
	    public final void run() {
			owner.removeDialog(3);
			owner.dropInfoDialog();
			owner.closeMenus();

			owner.infoTitle = item.title;
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoComment = "";
			owner.infoText = "";
			owner.infoUrl = item.url;
			owner.describeInfo();

			owner.infoUpdated = true;

		    owner.showDialog(2);
	    }
	}

	/**
	 * Closes the progress dialog and shows a toast; no info dialog is built.
	 */
	static final class InfoErrorShower implements Runnable {
		final Audioplayer_1592311791_800f65de6a owner;

		InfoErrorShower(Audioplayer_1592311791_800f65de6a owner) {
			this.owner = owner;
		}

	    @Override
	    public final void run() {
	 	   owner.removeDialog(3);
	 	   Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
}
