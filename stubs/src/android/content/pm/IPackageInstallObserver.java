/*
 * Stand-in for the hidden platform interface android.content.pm.IPackageInstallObserver, which
 * Android 15 no longer has. It only lets APKInstaller's inner observer compile; installs go
 * through ApplicationManager and the platform's PackageInstaller.
 */
package android.content.pm;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {
    void packageInstalled(String packageName, int returnCode) throws RemoteException;
}
