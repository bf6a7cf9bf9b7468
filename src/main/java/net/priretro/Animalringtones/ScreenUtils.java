/*
 * Reads the current configuration and display metrics through the context's resources; widthPixels
 * follows the current orientation, while smallestScreenWidthDp does not.
 */
package net.priretro.Animalringtones;

import android.content.Context;

public final class ScreenUtils
{
	/**
	 * A smallest width of 600dp or more.
	 */
	public static boolean isWideScreen(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * In pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
