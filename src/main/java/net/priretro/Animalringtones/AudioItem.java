/*
 * Holds the four fixed strings of one sound; the player shows the title, downloads the url and
 * uses the description as info text.
 */
package net.priretro.Animalringtones;

/**
 * One track of a playlist.
 */
public class AudioItem
{
	public final String url;
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(String url, String title, String description, String trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
