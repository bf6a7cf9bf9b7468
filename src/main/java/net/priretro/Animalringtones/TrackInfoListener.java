/*
 * Callback receiving a file's decoded ID3v1 tag, or null.
 */
package net.priretro.Animalringtones;

public interface TrackInfoListener
{
	/**
	 * trackInfo is null when the file has no tag.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
