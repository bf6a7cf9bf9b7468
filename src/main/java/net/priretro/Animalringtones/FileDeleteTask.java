/*
 * Uses AsyncTask, so deletion runs in doInBackground and the optional callback gets the combined
 * result in onPostExecute.
 */
package net.priretro.Animalringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onFileDeleted(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			final File file = new File(path);
			// A path that fails to delete but no longer exists still counts as gone; with no
			// paths, the result is true.
			if (!file.delete() && file.exists()) success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) callback.onFileDeleted(success);
	}
}
