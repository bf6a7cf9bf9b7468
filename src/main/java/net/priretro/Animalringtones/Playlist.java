/*
 * Stores a playlist in an app-private file and builds playlists from parallel arrays.
 * PlaylistLoader.write lays out a long save time, eight UTF fields, a track count, then four UTF
 * fields per track. open copies the whole file into memory and consumes only the time, and read
 * consumes the rest in the same order, so open must precede read on the same loader.
 * PlaylistExpander adds tracks first and copies the descriptive fields only at build. Each keeps a
 * volatile state; open, read and the expander never replace CANCELLED with RUNNING or DONE, while
 * any IOException sets FAILED and is rethrown.
 */
package net.priretro.Animalringtones;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of sounds. It is stored in one of the app's files: a header with the time it was
 * saved, then its fields and its tracks.
 */
public class Playlist
{
	/**
	 * write stores a null field as an empty string, so after a round trip these fields are "" and
	 * never null.
	 */
	public String id, name, title, description, publisher, author, website, artwork;
	public final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Reads a stored playlist (open, then read) or writes one (write).
	 */
	public static class PlaylistLoader
	{
		public enum State
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * volatile because it is public and may be set to CANCELLED from another thread while read
		 * is looping over tracks.
		 */
		public volatile State state = State.PENDING;
		/**
		 * Milliseconds since the epoch, as written by write; set by open from the file's first
		 * eight bytes.
		 */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * Null until open succeeds, so calling read first throws NullPointerException rather than
		 * IOException.
		 */
		private DataInputStream input;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its header; FileNotFoundException when there is none.
		 */
		public void open(Context context, String filename) throws IOException {
			if (!isCancelled()) state = State.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) bytes.write(buffer, 0, read);
				input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
				// A file shorter than eight bytes throws EOFException here, which leaves the
				// loader FAILED.
				timestamp = input.readLong();
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		/**
		 * Reads the playlist of the opened file; a cancelled loader stops between tracks.
		 */
		public Playlist read(Context context) throws IOException {
			try {
				final Playlist result = new Playlist();
				result.id = input.readUTF();
				result.name = input.readUTF();
				result.title = input.readUTF();
				result.description = input.readUTF();
				result.publisher = input.readUTF();
				result.author = input.readUTF();
				result.website = input.readUTF();
				result.artwork = input.readUTF();
				// Each track's four strings are read in the order write stores them (url, title,
				// description, type), since Java evaluates the constructor arguments left to
				// right. Cancelling stops between tracks and leaves the rest unread.
				for (int count = input.readInt(); count > 0 && !isCancelled(); count--) {
					result.tracks.add(new AudioItem(input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF()));
				}
				// A cancelled read still returns the tracks read so far, with state left
				// CANCELLED.
				if (!isCancelled()) state = State.DONE;
				return result;
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		public void write(Context context, String filename) throws IOException {
			if (!isCancelled()) state = State.RUNNING;
			// MODE_PRIVATE replaces any existing file of that name rather than appending to it.
			try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				out.writeLong(System.currentTimeMillis());
				for (String field : new String[] { playlist.id, playlist.name, playlist.title, playlist.description,
						playlist.publisher, playlist.author, playlist.website, playlist.artwork }) {
					out.writeUTF(field != null ? field : "");
				}
				// The count comes before the tracks so read knows how many four-string groups
				// follow; two tracks give the int 2 followed by eight strings.
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks) {
					for (String field : new String[] { track.url, track.title, track.description, track.trackType }) {
						out.writeUTF(field != null ? field : "");
					}
				}
				state = State.DONE;
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}
	}

	/**
	 * Builds a playlist from arrays of tracks; cancel stops addTracks between tracks.
	 */
	public static class PlaylistExpander
	{
		public String title, description, publisher, author, website, artwork;

		/**
		 * Every build returns this same instance, so tracks added after a build also show up in
		 * the playlist already returned.
		 */
		private final Playlist playlist = new Playlist();
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

		public PlaylistExpander(String id, String name) {
			playlist.id = id;
			playlist.name = name;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!isCancelled()) state = PlaylistLoader.State.RUNNING;
			// files alone sets the number of tracks; the other arrays may be null or shorter. With
			// three files and one title, tracks two and three get "" as title.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new AudioItem(files[i], item(titles, i), item(descriptions, i), item(trackTypes, i)));
			}
			return this;
		}

		/**
		 * The descriptive fields are copied only here, so setting title after build changes
		 * nothing until build runs again.
		 */
		public Playlist build() {
			playlist.title = title;
			playlist.description = description;
			playlist.publisher = publisher;
			playlist.author = author;
			playlist.website = website;
			playlist.artwork = artwork;
			if (!isCancelled()) state = PlaylistLoader.State.DONE;
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}

		private static String item(String[] values, int index) {
			return (values != null && index < values.length) ? values[index] : "";
		}
	}
}
