package com.cytavex.android.wizard.thirdappinstall;

import android.content.res.Resources;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Background task whose progress and completion go to an IProgressTracker.
 */
public abstract class Task extends AsyncTask<Void, String, Boolean> {

	private IProgressTracker mProgressTracker;

	public Task(Resources resources) {
	}

	public void setProgressTracker(IProgressTracker progressTracker) {
		mProgressTracker = progressTracker;
	}

	/**
	 * The apps the task found; none unless a task overrides it.
	 */
	public List<App> getApps() {
		return new ArrayList<App>();
	}

	@Override
	protected void onProgressUpdate(String... values) {
		if (mProgressTracker == null)
			return;
		if (values.length == 3)
			mProgressTracker.onProgress(values[0], values[1], values[2]);
		else
			mProgressTracker.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mProgressTracker != null)
			mProgressTracker.onComplete();
	}
}
