package com.cytavex.android.wizard.thirdappinstall;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Runs a Task, shows what it publishes in a progress dialog and hands the finished task on.
 */
public class AsyncTaskManager implements IProgressTracker, DialogInterface.OnCancelListener {

	protected ProgressDialog mProgressDialog;
	private final OnTaskCompleteListener mTaskCompleteListener;
	private Task mAsyncTask;

	public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
		mTaskCompleteListener = taskCompleteListener;
		mProgressDialog = new ProgressDialog(context);
	}

	public void setupTask(Task asyncTask) {
		mAsyncTask = asyncTask;
		mAsyncTask.setProgressTracker(this);
		mAsyncTask.execute();
	}

	/**
	 * Takes back a task that the activity retained across a configuration change.
	 */
	public void handleRetainedTask(Object instance) {
		if (instance instanceof Task) {
			mAsyncTask = (Task) instance;
			mAsyncTask.setProgressTracker(this);
		}
	}

	public void onProgress(String message, String proc, String icon) {
		onProgress(message);
	}

	public void onProgress(String message) {
		if (!mProgressDialog.isShowing())
			mProgressDialog.show();
		mProgressDialog.setMessage(message);
	}

	public void onComplete() {
		mProgressDialog.dismiss();
		mTaskCompleteListener.onTaskComplete(mAsyncTask);
		mAsyncTask = null;
	}

	public void onCancel(DialogInterface dialog) {
		mAsyncTask.cancel(true);
		mAsyncTask = null;
	}
}
