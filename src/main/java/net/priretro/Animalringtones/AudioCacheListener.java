/*
 * Declares the callback an audio cache map uses to report an item's new state under its URI.
 */
package net.priretro.Animalringtones;

/**
 * Implemented by the audio cache; its status listener is told of every state change of a cached
 * item.
 */
public interface AudioCacheListener
{
	interface CacheStatusListener
	{
		void onStatusChanged(String file, CacheItem.CacheItemState status);
	}
}
