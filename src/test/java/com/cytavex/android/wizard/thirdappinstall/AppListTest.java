/*
 * Runs AppCategory under Robolectric against temporary copies of the stub folders and checks its
 * two lists. The preloaded list is read from the card's Common/apps.xml. The regional list is
 * fetched from the served feed after Check, or at launch when an account of the app's type exists.
 * Further tests cover the offline, server-down and missing-folder cases, row ticking and the Next
 * label, locking of installed packages by version code, the info dialog, account creation, the
 * Wi-Fi settings button and deletion of downloaded APKs on destroy.
 */
package com.cytavex.android.wizard.thirdappinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppListTest extends AppTestSupport {

    /**
     * Registers a package with the shadow package manager, so AppCategory sees it as installed
     * with this version code.
     */
    private static void installed(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static CheckBox box(View row) {
        return (CheckBox) row.findViewById(R.id.checkBox1);
    }

    private static String nextLabel(AppCategory activity) {
        return ((Button) activity.findViewById(R.id.next)).getText().toString();
    }

    private static String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void preloadedAppsWithTheirApkAreListed() throws Exception {
        // Appends a Ghost entry to the copied feed; the assertions below expect only Notes and
        // Weather, so Ghost is not listed.
        File common = new File(card, "Common/apps.xml");
        Files.writeString(common.toPath(), Files.readString(common.toPath()).replace("</FEED>",
                "<Apk><Name>Ghost</Name><FileName>ghost.apk</FileName><id>com.example.ghost</id></Apk></FEED>"));
        // Weather counts as installed, so its row below hides its checkbox and shows the stat_img
        // marker.
        installed("com.example.weather", 1);

        AppCategory activity = launch(0).get();

        assertEquals(2, activity.adapter.getCount());
        AppView notes = row(activity.m_vwAppList, 0);
        assertEquals("Notes", text(notes, R.id.appName));
        assertEquals("Write and keep short notes", text(notes, R.id.appContext));
        assertNotNull(((ImageView) notes.findViewById(R.id.appIcon)).getDrawable());
        // Notes is not installed and starts ticked.
        assertTrue(box(notes).isChecked());
        AppView weather = row(activity.m_vwAppList, 1);
        assertEquals("Weather", text(weather, R.id.appName));
        assertEquals(View.INVISIBLE, box(weather).getVisibility());
        assertEquals(View.VISIBLE, weather.findViewById(R.id.stat_img).getVisibility());
    }

    @Test
    public void noPreloadedFolderShowsTheNoPreloadedRow() {
        // APK_PATH1 names the "none" folder from the setup, which is never created, so there is no
        // preloaded folder.
        AppCategory.APK_PATH = AppCategory.APK_PATH1;

        AppCategory activity = launch(0).get();

        // Runs pending main-thread work so the placeholder row is laid out before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No preloaded apps", text(activity.m_vwAppList.getChildAt(0), R.id.appName));
    }

    @Test
    public void checkListsTheRegionalAppsAndSavesFeedAndIcons() throws Exception {
        serveFeed();
        AppCategory activity = launch(0).get();

        check(activity);

        AppView news = row(activity.m_vwDownloadList, 0);
        assertEquals("News Reader", text(news, R.id.appName));
        // The stub APK's size is printed with six decimals followed by a B unit.
        assertEquals("File size 562.000000 B", text(news, R.id.fileSize));
        assertEquals("City Guide", text(row(activity.m_vwDownloadList, 1), R.id.appName));
        assertEquals(View.GONE, activity.btn_check.getVisibility());
        File download = new File(AppCategory.DOWNLOAD_PATH);
        // The feed saved under DOWNLOAD_PATH must match the served file exactly.
        assertEquals(Files.readString(new File(feed, "apps.xml").toPath()), Files.readString(new File(download, "apps.xml").toPath()));
        assertTrue(new File(download, "icon/newsreader.png").length() > 0);
        assertTrue(new File(download, "icon/cityguide.png").length() > 0);
    }

    @Test
    public void anAccountLoadsTheRegionalAppsWithoutCheck() throws Exception {
        serveFeed();
        // An account of ACCOUNT_TYPE is enough for the regional list to load without pressing
        // Check, and it hides the register panel.
        shadowOf(AccountManager.get(context())).addAccount(new Account("reader", AppCategory.ACCOUNT_TYPE));

        AppCategory activity = launch(0).get();

        idleUntil(() -> activity.adapter_d.getCount() == 2);
        assertEquals(View.GONE, activity.fr_no_register.getVisibility());
    }

    @Test
    public void serverDownShowsTheNotFoundRow() {
        // No feed is served, so SERVER_PATH stays at loopback port 1, where nothing listens.
        AppCategory activity = launch(0).get();

        check(activity);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No regional apps were found", text(activity.m_vwDownloadList.getChildAt(0), R.id.appName));
    }

    @Test
    public void offlineShowsTheNoConnectionPanelAndCheckWarns() {
        goOffline();
        AppCategory activity = launch(0).get();

        assertEquals(View.VISIBLE, activity.fr_no_connect.getVisibility());
        // Pressing Check while offline only shows the warning dialog, and the regional list stays
        // empty.
        activity.btn_check.performClick();

        assertEquals("Not connected", latestDialogTitle());
        assertEquals(0, activity.adapter_d.getCount());
    }

    @Test
    public void tappingRowsTogglesTicksAndTheNextLabelFollows() throws Exception {
        serveFeed();
        AppCategory activity = launch(0).get();
        check(activity);
        // With every row ticked by default, the label offers to download as well as install.
        assertEquals("Download & install", nextLabel(activity));

        // Both ways of unticking are covered: tapping the row, and tapping its checkbox directly.
        row(activity.m_vwDownloadList, 0).performClick();
        box(row(activity.m_vwDownloadList, 1)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.adapter_d.getItem(0).getCheck());
        // With no regional row ticked, only preloaded installs remain, so the label drops the
        // download part.
        assertEquals("Install", nextLabel(activity));

        row(activity.m_vwAppList, 0).performClick();
        row(activity.m_vwAppList, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing ticked in either list, Next just moves on.
        assertEquals("Next", nextLabel(activity));

        row(activity.m_vwAppList, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Re-ticking a single preloaded row brings "Install" back.
        assertEquals("Install", nextLabel(activity));
    }

    @Test
    public void installedAppsAreLockedUnlessTheFeedHasANewerVersion() throws Exception {
        // News is installed at version code 1 and City Guide at 3; the assertions show the feed's
        // News is newer while its City Guide is not.
        installed("com.example.news", 1);
        installed("com.example.cityguide", 3);
        serveFeed();
        AppCategory activity = launch(0).get();
        check(activity);

        AppView update = row(activity.m_vwDownloadList, 0);
        assertTrue(update.getApp().isUpdate());
        assertTrue(box(update).isChecked());
        AppView current = row(activity.m_vwDownloadList, 1);
        // Tapping a locked row neither ticks it nor shows its checkbox.
        current.performClick();
        assertFalse(box(current).isChecked());
        assertEquals(View.INVISIBLE, box(current).getVisibility());
    }

    @Test
    public void infoButtonShowsTheAppsDetails() throws Exception {
        serveFeed();
        AppCategory activity = launch(0).get();
        check(activity);

        // The info dialog shows name and icon in a custom title view, and description, version and
        // permissions in its body.
        row(activity.m_vwDownloadList, 0).findViewById(R.id.btnInfo).performClick();
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        View title = shadowOf(news).getCustomTitleView();
        assertEquals("News Reader", text(title, R.id.title_appTitle));
        assertNotNull(((ImageView) title.findViewById(R.id.title_appIcon)).getDrawable());
        View details = shadowOf(news).getView();
        assertEquals("Headlines from European papers", text(details, R.id.appContext));
        assertEquals("Version: 2", text(details, R.id.version));
        assertEquals("Permissions\nFull network access", text(details, R.id.permission_list));

        row(activity.m_vwAppList, 0).findViewById(R.id.btnInfo).performClick();
        View notes = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The preloaded Notes entry lists no permissions, so that text is empty.
        assertEquals("", text(notes, R.id.permission_list));
    }

    @Test
    public void createAccountAddsOneThroughTheAccountManager() {
        AccountManager accounts = AccountManager.get(context());
        // Registering an authenticator for the type lets the shadow record the addAccount request
        // made by the Create button.
        shadowOf(accounts).addAuthenticator(AppCategory.ACCOUNT_TYPE);
        AppCategory activity = launch(0).get();
        assertEquals(View.VISIBLE, activity.fr_no_register.getVisibility());

        activity.findViewById(R.id.create).performClick();
        // The add-account options must carry START_POSITION_FOR_OUTREG set to 1.
        assertEquals(1, shadowOf(accounts).peekNextAddAccountOptions().getInt(AppCategory.START_POSITION_FOR_OUTREG));
        shadowOf(accounts).addAccount(new Account("reader", AppCategory.ACCOUNT_TYPE));
        // Adding the account afterwards is what hides the register panel, so the test waits for
        // that.
        idleUntil(() -> activity.fr_no_register.getVisibility() == View.GONE);
    }

    @Test
    public void signInWhenOfflineWarns() {
        goOffline();
        AppCategory activity = launch(0).get();

        activity.findViewById(R.id.signIn).performClick();

        assertEquals("Not connected", latestDialogTitle());
    }

    @Test
    public void settingsSwitchesWifiOnAndOpensWifiSettings() {
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off and the network is down, so the settings button must both enable Wi-Fi
        // and open its settings.
        wifi.setWifiEnabled(false);
        goOffline();
        AppCategory activity = launch(0).get();

        activity.findViewById(R.id.settings).performClick();

        assertTrue(wifi.isWifiEnabled());
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void destroyDeletesTheDownloadedApks() throws Exception {
        ActivityController<AppCategory> controller = launch(0);
        // DOWNLOAD_PATH ends in a slash, so plain concatenation with APK_FOLDER gives the APK
        // folder path.
        File apk = new File(AppCategory.DOWNLOAD_PATH + AppCategory.APK_FOLDER, "newsreader.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();

        // Drives the activity through pause and stop to onDestroy, where the downloaded APKs must
        // be deleted.
        controller.pause().stop().destroy();

        assertFalse(apk.exists());
    }
}
