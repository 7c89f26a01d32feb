/*
 * Shows a non-cancellable dialog that installs a list of App APKs one at a time and reports the
 * outcome through InstallationStatusInterface. onCreate starts a worker running run(), which
 * queues each existing APK into mList, shrinks mNumberOfApp for missing ones, and then posts 99.
 * The UI-thread handler answers by calling next(). That method shows the APK's name and icon and
 * hands the APK to an APKInstaller that uses this dialog as its observer. Each success or error
 * callback advances mOnGoingInstall and posts a message that drives the next step, and the
 * counters decide when the dialog reports and closes.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InstallationDialog extends Dialog implements APKInstallerObserver, Runnable {

	private static String TAG = "Install";

	private final static int MESSAGE_NOT_FOUND = -666;
	private final static int MESSAGE_ERROR = -12;
	private final static int MESSAGE_SUCCESS = 12;
	private final static int MESSAGE_START= 1;
	private final static int MESSAGE_PERMISSION_ERROR = 666;

	private TextView mInstallationName;
	private Context mContext;

	/**
	 * Set once run() has queued everything, and cleared by any install error, which rules out the
	 * onSuccess report at the top of handleMessage.
	 */
	private boolean mThreadFinishedInstall;
	/**
	 * Count of queued APKs and the bound for mList indexes; it starts at the list size and drops
	 * by one per missing file.
	 */
	private int mNumberOfApp;
	private List<App> l_install;
	/**
	 * Index in mList of the APK being installed; it grows by one on each success or error.
	 */
	private int mOnGoingInstall;
	private int mNumberOfAppInstalled;
	ArrayList<ThirdPartyUtils.ThirdPartyAppInfo> mList = new ArrayList<ThirdPartyUtils.ThirdPartyAppInfo>();
	private InstallationStatusInterface mStatusInterface;

	protected InstallationDialog(Context context, InstallationStatusInterface in, List<App>  l) {
		super(context);
		l_install = l;

		Log.d(TAG, "Installation dialog");
		mOnGoingInstall = 0;
		mNumberOfAppInstalled = 0;
		mThreadFinishedInstall = false;
		mContext = context;
		mStatusInterface = in;
		mListOfInstalledPackages = new StringBuilder(512);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.installation_progress);
		setTitle(R.string.installing_title);
		setCancelable(false);

		mInstallationName = (TextView) findViewById(R.id.installation_name);

		mStatusInterface.onStarting();

		Thread thr = new Thread(this);
		thr.start();
	}


	/**
	 * Installation Observer interface
	 */
	@Override
	public void onInstallationError(int errorCode) {
		mThreadFinishedInstall = false;
		// E.g. with three queued apps, an error on the first gives 1 < 3 and the second is
		// installed next; an error on the third posts MESSAGE_PERMISSION_ERROR.
		mOnGoingInstall++;
		Log.d(TAG, "onInstallationError " + errorCode);
		// while other apps are queued the next one is installed; the error is reported after the last
		this.mHandler.sendEmptyMessage(mOnGoingInstall < mNumberOfApp ? MESSAGE_ERROR : MESSAGE_PERMISSION_ERROR);
	}

	@Override
	public void onInstallationSuccess(ThirdPartyUtils.ThirdPartyAppInfo app) {
		String s = "onInstallationSuccess " + app.mPackageName + "/" + app.mApplicationName + " / Shortcut " + app.mShortcutScreen;
		Log.d(TAG, s);

		mOnGoingInstall++;
		mNumberOfAppInstalled++;
		Message msg = Message.obtain(mHandler);
		Bundle bund = new Bundle();
		bund.putString("app_name", app.mApplicationName);
		Log.d(TAG, "app="+app);
		msg.setData(bund);
		msg.what = MESSAGE_SUCCESS;
		mHandler.sendMessage(msg);

		// Records each installed app as package&screen&x&y; with one entry per success.
		mListOfInstalledPackages.append(app.mPackageName).append("&").append(app.mShortcutScreen).append("&").append(app.mShortcutX).append("&").append(app.mShortcutY).append(";");
	}

	/**
	 * Loading the APKs to be installed
	 */
	@Override
	public void run() {
		Log.d(TAG, " run");
		mThreadFinishedInstall = false;
		mNumberOfAppInstalled = 0;
		mOnGoingInstall = 0;

		this.mHandler.sendEmptyMessage(MESSAGE_START);
		try {

			Configuration config = mContext.getResources().getConfiguration();
			Locale locale = config.locale;

			// load the installation APKS
			// we found some apps to install now
			if ((l_install != null) && (!l_install.isEmpty())) {
				mNumberOfApp = l_install.size();
				Log.d(TAG, "apk count is " + mNumberOfApp);
				File apkFile=null;
				for (App mApp : l_install) {
					try {

						apkFile = new File(mApp.getInstallURI() + AppCategory.APK_FOLDER + mApp.getFileName());
						// Apps whose top value is "download" are read from the folder DownloadTask
						// saves into; the others are read from their install URI.
						if(mApp.getTop().equals("download")) apkFile = new File(AppCategory.DOWNLOAD_PATH + AppCategory.APK_FOLDER + mApp.getFileName());

						/**
						 * Queueing APKs for installation
						 * **/
						if(apkFile.exists()){

							ThirdPartyUtils.ThirdPartyAppInfo app = new ThirdPartyUtils.ThirdPartyAppInfo(apkFile, false, 0, 0, 0);
							Log.d(TAG, apkFile.getPath());
							mList.add(app);
							Log.d(TAG, "start install");
						}else
							mNumberOfApp--;
					} catch (Exception e) {
						Log.d(TAG, "install error "+e.getMessage());
						this.mHandler.sendEmptyMessage(MESSAGE_PERMISSION_ERROR);

					}
				}
				mThreadFinishedInstall = true;
				Log.d(TAG, "process finish");
				// E.g. three apps with one missing file leave mNumberOfApp at 2 and post 99, so
				// the handler starts the first install; if no file exists, not found is reported.
				this.mHandler.sendEmptyMessage(mNumberOfApp > 0 ? 99 : MESSAGE_NOT_FOUND);	
			}else {
				Log.d(TAG, "found 0 APKS to install");
				this.mHandler.sendEmptyMessage(MESSAGE_NOT_FOUND);
			}
		} catch (Exception e) {
			Log.d(TAG, "can't get device locale????"+e.getMessage());
			// Any failure outside the per-app loop goes to MESSAGE_ERROR, whose case only calls
			// next().
			this.mHandler.sendEmptyMessage(MESSAGE_ERROR);
		}

	}

	public void next(){

		// Once every queued APK has been tried, calls change nothing.
		if (mOnGoingInstall<mNumberOfApp){
			try {
				ThirdPartyUtils.ThirdPartyAppInfo app = mList.get(mOnGoingInstall);

				String app_name = "";
				
				Drawable draw=null;
				PackageManager mPackageManager = this.getContext().getPackageManager();
				// Any exception while reading the archive, including from a null result, becomes
				// an install error so the queue moves on.
				PackageInfo mPack = mPackageManager.getPackageArchiveInfo(app.mApkFile.getAbsolutePath(), 0);
				// Pointing both source paths at the archive lets loadIcon and loadLabel read
				// resources from the APK file itself.
				mPack.applicationInfo.sourceDir = app.mApkFile.getAbsolutePath();
				mPack.applicationInfo.publicSourceDir = app.mApkFile.getAbsolutePath();
				app.mPackageName = mPack.applicationInfo.packageName;
				app.mApplicationIcon = mPack.applicationInfo.loadIcon(mPackageManager);
				app.mApplicationName = mPack.applicationInfo.loadLabel(mPackageManager).toString();
				app_name = app.mApplicationName;
				
				mInstallationName.setText(app_name);
				draw = app.mApplicationIcon;
				
				ImageView iv = (ImageView) findViewById(R.id.installation_icon);
				iv.setImageDrawable(draw);
				@SuppressWarnings("unused")
				APKInstaller install = new APKInstaller(mContext, this, app);
			} catch (Exception e) {
				Log.d(TAG, "some error "+e.getMessage());
				this.onInstallationError(MESSAGE_ERROR);
			}
		}

	}

	private StringBuilder mListOfInstalledPackages;

	/**
	 * a simple handler for posting and processing data from the other threads onto the UI
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		String TAG = "InstallationDialogHandler";
		/**
		 * handle a message from events
		 */
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handle message "+msg.what);
			// Runs before the switch for every message: once queueing is done, at least one app
			// has been handled and all have succeeded, onSuccess gets the count, e.g. 2 of 2.
			if (mThreadFinishedInstall && mOnGoingInstall != 0 && mNumberOfApp == mNumberOfAppInstalled) {
				mStatusInterface.onSuccess(mNumberOfAppInstalled);
				InstallationDialog.this.dismiss();
			}
			switch (msg.what) {
			case MESSAGE_PERMISSION_ERROR:
				try {
					mStatusInterface.onError(0);
					Log.d(TAG, "a" + mNumberOfApp + " error = " + mOnGoingInstall);
					// onError(0) is sent every time, and onError(99) as well once all queued apps
					// have been tried.
					if(mNumberOfApp == mOnGoingInstall){
						mStatusInterface.onError(99);
					}

				} catch (Exception e) {
					Log.d(TAG, "on permission error");
				}
				InstallationDialog.this.dismiss();
				break;
			case MESSAGE_NOT_FOUND:
				try {
					mStatusInterface.onError(99);
				} catch (Exception e) {
					Log.d(TAG, "on error start");
				}
				InstallationDialog.this.dismiss();
				
				break;
			case MESSAGE_ERROR:
				Log.d(TAG, "installation error");
				next();
				break;
			case 99:
				Log.d(TAG, "Preload finish");
				next();
				break;
			case MESSAGE_SUCCESS:
				// E.g. three apps, where the first fails and two succeed: after the third,
				// mOnGoingInstall is 3 but only 2 are installed.
				if (mNumberOfApp == mNumberOfAppInstalled) {
					InstallationDialog.this.dismiss();
				} else if (mNumberOfApp == mOnGoingInstall) {
					// the last app is done and an earlier one failed
					sendEmptyMessage(MESSAGE_PERMISSION_ERROR);
				}
				next();
				break;
		
			}
		};
	};
}
