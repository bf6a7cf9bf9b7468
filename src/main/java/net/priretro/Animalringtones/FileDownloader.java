/*
 * Downloads run one by one on the IntentService worker. Meanwhile onStartCommand, on the main
 * thread, records each URI in queued as its intent arrives and moves it into cancelled on a CANCEL
 * request. onHandleIntent checks cancelled before starting and between reads, and deletes the
 * partial file on error or cancel. It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED
 * or ERROR, each with FROM_URI and AUDIO_CACHE_FILENAME. Its finally block clears both marks for
 * the URI.
 */
package net.priretro.Animalringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time, and reports each step as a
 * local broadcast. CANCEL is acted on in onStartCommand, so that it reaches the download that runs
 * or waits in the queue.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "net.priretro.Animalringtones.extra.";
	private static final String BROADCAST = "net.priretro.Animalringtones.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "net.priretro.Animalringtones.FileDownloader.action.CANCEL";

	/** The URIs whose download is queued or running. */
	private final Set<String> queued = ConcurrentHashMap.newKeySet();
	/**
	 * URIs asked to cancel while queued or running; filled only from entries in queued.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// A CANCEL for a URI that is not queued is dropped, so it cannot cancel a later
				// request.
				if (fromUri != null && queued.contains(fromUri)) cancelled.add(fromUri);
			} else if (fromUri != null) queued.add(fromUri);
		}
		// Hands every intent, CANCEL included, to the worker queue; onHandleIntent skips CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		final String cacheFilename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		try {
			// Cancelled while waiting: no connection is opened and TO_PATH is left alone.
			if (isCancelled(fromUri)) {
				broadcast("CANCELLED", fromUri, cacheFilename);
				return;
			}
			final Intent downloading = broadcastIntent("DOWNLOADING", fromUri, cacheFilename);
			downloading.putExtra(EXTRA + "TO_PATH", toPath);
			send(downloading);
			final String error = download(intent, fromUri, toPath, cacheFilename);
			if (error != null || isCancelled(fromUri)) {
				// Removes the partial file; a cancel that lands after the last read discards a
				// complete file too.
				if (toPath != null) new File(toPath).delete();
				if (error == null) broadcast("CANCELLED", fromUri, cacheFilename);
				else {
					final Intent failed = broadcastIntent("ERROR", fromUri, cacheFilename);
					failed.putExtra(EXTRA + "ERROR_MESSAGE", error);
					send(failed);
				}
				return;
			}
			final Intent downloaded = broadcastIntent("DOWNLOADED", fromUri, cacheFilename);
			downloaded.putExtra(EXTRA + "TO_PATH", toPath);
			downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			final Parcelable autoPlayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			if (autoPlayIntent != null) downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);
			send(downloaded);
		} finally {
			// A URI queued twice shares one entry in each set, so the first request to finish
			// clears the marks for both.
			if (fromUri != null) {
				queued.remove(fromUri);
				cancelled.remove(fromUri);
			}
		}
	}

	/**
	 * Writes the answer's body to toPath, anew. Returns why it failed, or null when it did not
	 * fail; a cancelled download stops between two reads.
	 */
	private String download(Intent intent, String fromUri, String toPath, String cacheFilename) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			// Any status but 200 fails; for example, 404 gives http_error with 404 and the
			// server's message.
			if (code != HttpURLConnection.HTTP_OK)
				return getString(R.string.http_error, code, connection.getResponseMessage());
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null) {
				// Drops the parameters, so audio/mpeg; charset=x becomes audio/mpeg, and the
				// comparison ignores case.
				final String mimeType = contentType.split(";")[0].trim();
				for (String type : unacceptable) {
					if (type.equalsIgnoreCase(mimeType)) return getString(R.string.unacceptable_mime_type, mimeType);
				}
			}
			// -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
			final long total = connection.getContentLengthLong();
			long written = 0;
			// false truncates, so an earlier file at toPath is replaced.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath, false)) {
				final byte[] buffer = new byte[8192];
				int read;
				// Checked before each read, so a cancel stops within one 8192-byte buffer. The
				// loop then returns null, and the caller sees the cancel through isCancelled.
				while (!isCancelled(fromUri) && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					written += read;
					final Intent progress = broadcastIntent("PROGRESS", fromUri, cacheFilename);
					progress.putExtra(EXTRA + "TO_PATH", toPath);
					progress.putExtra(EXTRA + "PROGRESS_BYTES", written);
					progress.putExtra(EXTRA + "TOTAL_BYTES", total);
					// One PROGRESS broadcast per read; after three full reads PROGRESS_BYTES is
					// 24576.
					send(progress);
				}
			}
			return null;
		} catch (IOException e) {
			// Some IOExceptions have no message, so toString gives at least the class name.
			return (e.getMessage() != null) ? e.getMessage() : e.toString();
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private boolean isCancelled(String fromUri) {
		return fromUri != null && cancelled.contains(fromUri);
	}

	private Intent broadcastIntent(String name, String fromUri, String cacheFilename) {
		final Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFilename);
		return intent;
	}

	private void broadcast(String name, String fromUri, String cacheFilename) {
		send(broadcastIntent(name, fromUri, cacheFilename));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
