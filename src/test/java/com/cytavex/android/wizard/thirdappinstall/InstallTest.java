/*
 * Runs AppCategory's install step end to end. Each test ticks rows, presses Next and confirms,
 * then waits for the activity to finish. It checks the result code and action ("Success" or
 * "Error"), whether TheEnd is started, the downloaded APK, the dialogs shown and which packages
 * end up installed. deviceInstallsSessionPackages registers a session callback that adds each
 * session's package to the package manager. The test that skips it, installing Notes only, expects
 * Error.
 */
package com.cytavex.android.wizard.thirdappinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallTest extends AppTestSupport {

    /** Plays the device: the package of each install session is added to the package manager. */
    private static void deviceInstallsSessionPackages() {
        final PackageManager pm = context().getPackageManager();
        final PackageInstaller installer = pm.getPackageInstaller();
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            // On session creation, the package name that ApplicationManager set on the session
            // params is read back.
            public void onCreated(int id) {
                PackageInfo info = new PackageInfo();
                info.packageName = installer.getSessionInfo(id).getAppPackageName();
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = info.packageName;
                // The installed entry carries an ApplicationInfo with the same package name.
                shadowOf(pm).installPackage(info);
            }
            public void onFinished(int id, boolean success) { }
            public void onBadgingChanged(int id) { }
            public void onActiveChanged(int id, boolean active) { }
            public void onProgressChanged(int id, float progress) { }
        });
    }

    private static void confirm(AppCategory activity) {
        // Next opens a confirmation dialog, and its positive button starts the work.
        activity.findViewById(R.id.next).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void tickedAppsAreDownloadedAndInstalled() throws Exception {
        deviceInstallsSessionPackages();
        serveFeed();
        AppCategory activity = launch(0).get();
        check(activity);
        // Unticks Weather and City Guide, which leaves Notes to install and News Reader to
        // download and install.
        row(activity.m_vwAppList, 1).performClick();
        row(activity.m_vwDownloadList, 1).performClick();

        confirm(activity);

        idleUntil(() -> activity.isFinishing());
        // The downloaded APK lands in the apk folder under DOWNLOAD_PATH.
        assertTrue(new File(AppCategory.DOWNLOAD_PATH + "apk/newsreader.apk").length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Success", shadowOf(activity).getResultIntent().getAction());
        assertEquals("com.cytavex.android.wizard.TheEnd", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A progress dialog was shown during the work, and the last dialog is the
        // InstallationDialog naming News Reader.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        Dialog installation = ShadowDialog.getLatestDialog();
        assertTrue(installation instanceof InstallationDialog);
        assertEquals("News Reader", ((TextView) installation.findViewById(R.id.installation_name)).getText().toString());
        // getPackageInfo throws NameNotFoundException for an absent package, so reaching the check
        // means Notes was installed.
        assertTrue(context().getPackageManager().getPackageInfo("com.example.notes", 0) != null);
    }

    @Test
    public void anUnreadableApkEndsInErrorAfterTheOthersAreInstalled() throws Exception {
        deviceInstallsSessionPackages();
        // Overwrites Notes' APK with plain text, so the archive cannot be parsed.
        Files.write(new File(card, "Common/apk/notes.apk").toPath(), "not a package".getBytes());
        AppCategory activity = launch(1).get();

        confirm(activity);

        idleUntil(() -> activity.isFinishing());
        assertEquals("Error", shadowOf(activity).getResultIntent().getAction());
        // Unlike a failed download, an install error starts no TheEnd.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Weather is still installed, so the other installs go on after the bad APK fails.
        assertTrue(context().getPackageManager().getPackageInfo("com.example.weather", 0) != null);
    }

    @Test
    public void anInstallThatLeavesNoPackageEndsInError() {
        // No package-adding callback is registered here, so the session leaves no package behind
        // and the step ends in Error.
        AppCategory activity = launch(1).get();
        row(activity.m_vwAppList, 1).performClick();

        confirm(activity);

        idleUntil(() -> activity.isFinishing());
        assertEquals("Error", shadowOf(activity).getResultIntent().getAction());
    }

    @Test
    public void aFailedDownloadEndsInError() throws Exception {
        serveFeed();
        AppCategory activity = launch(0).get();
        check(activity);
        // Unticks both preloaded apps and City Guide, which leaves only News Reader, and it needs
        // a download.
        row(activity.m_vwAppList, 0).performClick();
        row(activity.m_vwAppList, 1).performClick();
        row(activity.m_vwDownloadList, 1).performClick();
        // Points the server at the dead loopback port so the download fails.
        AppCategory.SERVER_PATH = "http://127.0.0.1:1/";
        List<App> news = Collections.singletonList(activity.adapter_d.getItem(0));
        // A direct DownloadTask run returning false confirms that the download really fails
        // against that port.
        assertFalse(new DownloadTask(activity, activity.getResources(), AppCategory.SERVER_PATH, news).doInBackground());

        confirm(activity);

        idleUntil(() -> activity.isFinishing());
        assertEquals("Error", shadowOf(activity).getResultIntent().getAction());
        // A failed download still moves on to TheEnd, with an Error result.
        assertEquals("com.cytavex.android.wizard.TheEnd", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextWithNothingTickedEndsTheStep() {
        // No preloaded folder, and Check is never pressed, so nothing is ticked and Next finishes
        // at once with Success.
        AppCategory.APK_PATH = AppCategory.APK_PATH1;
        AppCategory activity = launch(0).get();

        activity.findViewById(R.id.next).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Success", shadowOf(activity).getResultIntent().getAction());
        assertEquals("com.cytavex.android.wizard.TheEnd", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previousCancelsTheStep() {
        AppCategory activity = launch(1).get();

        activity.findViewById(R.id.previous).performClick();

        assertTrue(activity.isFinishing());
        // Previous ends the step with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
