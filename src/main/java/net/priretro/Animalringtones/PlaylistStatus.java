/*
 * Stages of loading, expanding and saving a playlist, each with running, result and error values,
 * plus UNKNOWN.
 */
package net.priretro.Animalringtones;

/**
 * The playlist managers' status. The names are stored in prefs.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
