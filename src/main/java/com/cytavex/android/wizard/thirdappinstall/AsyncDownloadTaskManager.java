/*
 * Reports download progress in a horizontal progress dialog that runs from 0 to 100 and cannot be
 * cancelled by the user; the dialog appears on the first progress update.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.app.ProgressDialog;
import android.content.Context;

public class AsyncDownloadTaskManager extends AsyncTaskManager {

    public AsyncDownloadTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
        super(context, taskCompleteListener);
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setTitle(R.string.download);
        mProgressDialog.setMessage(context.getResources().getString(R.string.down_files));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100); 
        mProgressDialog.setOnCancelListener(this);
    }

    @Override
    public void onProgress(String message, String progress, String icon) {
		if(!mProgressDialog.isShowing()){
			mProgressDialog.show();
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.setProgress(new Integer(progress));
    }
}
