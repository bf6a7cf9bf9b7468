/*
 * The immutable outcome of one download; reason is null on success and holds the message on
 * failure.
 */
package net.priretro.Animalringtones;

/**
 * How a download ended: success, or the reason it failed.
 */
public class DownloadResult
{
	public final boolean success;
	public final String reason;

	DownloadResult(boolean success, String reason) {
		this.success = success;
		this.reason = reason;
	}
}
