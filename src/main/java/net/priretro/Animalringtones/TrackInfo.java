/*
 * Reads the last 128 bytes of a file and, when they begin with TAG, decodes the three 30-byte
 * fields at offsets 33, 63 and 97 into artist, album and comment.
 */
package net.priretro.Animalringtones;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A sound file's ID3v1 tag: its last 128 bytes, starting "TAG".
 */
public class TrackInfo
{
	public final String artist, album, comment;

	TrackInfo(String artist, String album, String comment) {
		this.artist = artist;
		this.album = album;
		this.comment = comment;
	}

	/**
	 * Returns null when the file has no tag.
	 */
	static TrackInfo read(String path) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			// A file smaller than 128 bytes cannot hold the tag, so it reads as untagged rather
			// than failing on seek.
			if (file.length() < 128) return null;
			final byte[] tag = new byte[128];
			file.seek(file.length() - 128);
			file.readFully(tag);
			if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') return null;
			return new TrackInfo(field(tag, 33), field(tag, 63), field(tag, 97));
		}
	}

	/** A 30-byte field, up to its first NUL. */
	private static String field(byte[] tag, int offset) {
		int end = offset;
		while (end < offset + 30 && tag[end] != 0) end++;
		return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}
}
