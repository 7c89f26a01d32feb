/*
 * Receives the outcome of an APKInstaller run: filled app info or an error code.
 */
package com.cytavex.android.wizard.thirdappinstall;

public interface APKInstallerObserver {
    public void onInstallationSuccess(ThirdPartyUtils.ThirdPartyAppInfo appInfo);
    public void onInstallationError(int errorCode);
}
