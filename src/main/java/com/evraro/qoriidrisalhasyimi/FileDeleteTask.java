/*
 * An AsyncTask that removes the paths in doInBackground and hands one boolean to the callback in
 * onPostExecute; an empty path list yields true.
 */
package com.evraro.qoriidrisalhasyimi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback, on the main thread, whether every
 * one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			File file = new File(path);
			// A failed delete counts only if the file is still there, so a path that never existed
			// leaves true. One leftover file makes the whole result false.
			if (!file.delete() && file.exists()) result = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
