/*
 * Receives install start, success with the installed APK count, and numeric error codes.
 */
package com.cytavex.android.wizard.thirdappinstall;

public interface InstallationStatusInterface {
	public void onStarting();
	public void onSuccess(int apks_installed);
	public void onError(int error);
}
