/*
 * Installs one APK file described by a ThirdPartyAppInfo and reports the outcome to an
 * APKInstallerObserver. All the work happens in the constructor: it reads the package name from
 * the archive, registers a callback on ApplicationManager and starts the install. The callback
 * fills the app info's package name, label and icon from the installed package before calling
 * onInstallationSuccess, or calls onInstallationError with a code. The inner
 * PackageInstallObserver holds a similar mapping of result codes for the platform's
 * install-observer interface.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.cytavex.android.wizard.apihelper.ApplicationManager;
import com.cytavex.android.wizard.apihelper.OnInstalledPackaged;

public class APKInstaller {

    private final String TAG = "Install";
    private final PackageManager mPackageManager;
    private final Context mContext;
    /**
     * Package info read from the APK archive itself; its packageName is what the callbacks look up
     * after installation.
     */
    private final PackageInfo mPack;

    private final APKInstallerObserver mObserver;
    private final ThirdPartyUtils.ThirdPartyAppInfo mAppInfo;

    public APKInstaller(Context context, APKInstallerObserver installObserver, ThirdPartyUtils.ThirdPartyAppInfo appInfo) {
        mContext = context;
        mObserver = installObserver;
        mAppInfo = appInfo;

        mPackageManager = mContext.getPackageManager();
        String path = mAppInfo.mApkFile.getPath();
        Log.d(TAG, "File for instal is " + "file://" + path);
        // getPackageArchiveInfo parses the file without installing it and returns null when the
        // file cannot be parsed.
        mPack = mPackageManager.getPackageArchiveInfo(mAppInfo.mApkFile.getPath(), PackageManager.GET_ACTIVITIES);

        try {
            ApplicationManager wApplicationManager = new ApplicationManager(mContext);
            wApplicationManager.setOnInstalledPackaged(new OnInstalledPackaged() {
                @Override
                public void packageInstalled(String strPackageName, int iReturnCode) {
                    // 1: install succeeded
                    if (iReturnCode == 1)
                        Log.d(TAG, "Install succeeded");
                    else
                        Log.d(TAG, "Install failed: " + iReturnCode);

                    // 1 and -1 (package already exists): the package is looked up; any other code is a failure
                    if (iReturnCode == 1 || iReturnCode == -1) {
                        Log.d(TAG, "package already installed");
                        try {
                            // The installed package is looked up by the archive's name rather than
                            // by strPackageName, so the label and icon come from the copy now on
                            // the device.
                            PackageInfo wPkgInf = mPackageManager.getPackageInfo(mPack.packageName, PackageManager.GET_ACTIVITIES);
                            mAppInfo.mPackageName = wPkgInf.packageName;
                            mAppInfo.mApplicationName = wPkgInf.applicationInfo.loadLabel(mPackageManager).toString();
                            mAppInfo.mApplicationIcon = wPkgInf.applicationInfo.loadIcon(mPackageManager);

                            mObserver.onInstallationSuccess(mAppInfo);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.d(TAG, "Error getting application name and  icon");
                            mObserver.onInstallationError(iReturnCode);
                        }
                    } else {
                        Log.d("FFFFF", "Why not work in interfaces " + iReturnCode);
                        // On failure, the package name reported by the callback is kept so the
                        // caller can tell which install failed.
                        mAppInfo.mPackageName = strPackageName;
                        mObserver.onInstallationError(iReturnCode);
                    }
                }
            });
            // A failure while starting the install and a failure while setting up the manager both
            // report -12 to the observer, so the observer can see an error without any callback.
            try {
                Log.d(TAG, "Start install " + mAppInfo.mApkFile);
                wApplicationManager.installPackage(mAppInfo.mApkFile);
            } catch (Exception e) {
                mObserver.onInstallationError(-12);
                Log.d("INSTALL", "permission error " + e.getMessage());
            }

        } catch (Exception e) {
            Log.d("INSTALL", "Cannot install" + e.getMessage());
            mObserver.onInstallationError(-12);
        }
        // These logs show whatever the callback has stored in the app info by the time
        // installPackage returns.
        Log.d(TAG, "name is=+" + mAppInfo.mApplicationName);
        Log.d(TAG, "package is=+" + mAppInfo.mPackageName);

    }

    /**
     * Maps platform install codes. For -1 it looks up the installed package and fills its name,
     * label and icon before reporting success. For 1 it reports success with only the package name
     * the platform passed. Any other code is reported as an error.
     */
    private class PackageInstallObserver implements IPackageInstallObserver {
        public int returnCode;
        private boolean doneFlag = false;

        @Override
        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
            Log.d("IPACKAGEOBSERVER", "code is" + returnCode);
            Log.d("IPACKAGEOBSERVER", "code is" + returnCode);
            mAppInfo.mPackageName = packageName;
            Log.d("IPACKAGEOBSERVER", "code is" + returnCode);

            if (returnCode == -1) {
                Log.d(TAG, "package already installed");
                try {
                    PackageInfo wPkgInf = mPackageManager.getPackageInfo(mPack.packageName, PackageManager.GET_ACTIVITIES);
                    mAppInfo.mPackageName = wPkgInf.packageName;
                    mAppInfo.mApplicationName = wPkgInf.applicationInfo.loadLabel(mPackageManager).toString();
                    mAppInfo.mApplicationIcon = wPkgInf.applicationInfo.loadIcon(mPackageManager);

                    mObserver.onInstallationSuccess(mAppInfo);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(TAG, "Error getting application name and  icon");
                    mObserver.onInstallationError(returnCode);
                }
            } else if (returnCode == 1) {
                Log.d(TAG, "package installed");
                mObserver.onInstallationSuccess(mAppInfo);
            } else
                mObserver.onInstallationError(returnCode);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        public boolean isDone() {
            return doneFlag;
        }

    }
}
