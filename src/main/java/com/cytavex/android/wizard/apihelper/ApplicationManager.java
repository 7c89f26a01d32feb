/*
 * Installs an APK through the platform PackageInstaller: it reads the package name from the
 * archive, opens a full-install session for that package, streams the file into the session and
 * commits it. A session callback is registered before any bytes are written. When that session's
 * onFinished arrives, the callback unregisters itself and passes the package name with
 * INSTALL_SUCCEEDED or INSTALL_FAILED to the listener given to setOnInstalledPackaged. That
 * listener must therefore be set before the session finishes. The commit's status broadcast is
 * addressed to this app's own package.
 */
package com.cytavex.android.wizard.apihelper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an APK file through the platform's PackageInstaller and reports the outcome to an
 * OnInstalledPackaged: INSTALL_SUCCEEDED, or INSTALL_FAILED.
 */
public class ApplicationManager {

    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED = -110;
    private static final String ACTION_INSTALL_COMMITTED = "com.cytavex.android.wizard.apihelper.INSTALL_COMMITTED";

    private final Context mContext;
    private OnInstalledPackaged onInstalledPackaged;

    public ApplicationManager(Context context) {
        mContext = context;
    }

    public void setOnInstalledPackaged(OnInstalledPackaged onInstalledPackaged) {
        this.onInstalledPackaged = onInstalledPackaged;
    }

    public void installPackage(File apkFile) throws IOException {
        PackageManager pm = mContext.getPackageManager();
        // getPackageArchiveInfo returns null for a file it cannot parse, so reading packageName
        // throws before any session is created.
        final String packageName = pm.getPackageArchiveInfo(apkFile.getPath(), 0).packageName;
        final PackageInstaller installer = pm.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Tying the session to the package name lets a session observer read it back through
        // getSessionInfo, as InstallTest does.
        params.setAppPackageName(packageName);
        // The id serves twice: it filters callback events below, and it is the request code of the
        // commit PendingIntent.
        final int sessionId = installer.createSession(params);

        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override
            public void onFinished(int id, boolean success) {
                // Session callbacks report every session on this installer, so events for other
                // sessions are ignored.
                if (id != sessionId)
                    return;
                // Unregistering here keeps finished installs' callbacks from piling up on the
                // installer across repeated calls.
                installer.unregisterSessionCallback(this);
                onInstalledPackaged.packageInstalled(packageName, success ? INSTALL_SUCCEEDED : INSTALL_FAILED);
            }

            @Override
            public void onCreated(int id) {
            }

            @Override
            public void onBadgingChanged(int id) {
            }

            @Override
            public void onActiveChanged(int id, boolean active) {
            }

            @Override
            public void onProgressChanged(int id, float progress) {
            }
        });

        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            // The expected size given to openWrite is the file's full length, and the entry is
            // named after the file.
            OutputStream out = session.openWrite(apkFile.getName(), 0, apkFile.length());
            InputStream in = new FileInputStream(apkFile);
            try {
                byte[] buffer = new byte[8192];
                int len;
                // Copies in 8192-byte chunks until read returns -1 at end of file.
                while ((len = in.read(buffer)) > 0)
                    out.write(buffer, 0, len);
                // fsync flushes the written bytes to the session before the streams are closed and
                // the session is committed.
                session.fsync(out);
            } finally {
                // Both streams are closed before commit, because PackageInstaller refuses to
                // commit a session with open streams.
                in.close();
                out.close();
            }
            Intent committed = new Intent(ACTION_INSTALL_COMMITTED).setPackage(mContext.getPackageName());
            // Using sessionId as the request code keeps each session's PendingIntent distinct from
            // the others.
            session.commit(PendingIntent.getBroadcast(mContext, sessionId, committed, 0).getIntentSender());
        } finally {
            // Closing only releases this local handle; the committed session carries on and later
            // reports through onFinished.
            session.close();
        }
    }
}
