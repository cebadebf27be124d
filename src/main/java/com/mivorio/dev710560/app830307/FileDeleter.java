package com.mivorio.dev710560.app830307;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells the callback on the main thread whether all went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleted(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean ok = true;
		for (String path : paths)
			ok &= new File(path).delete();
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleted(result);
	}
}
