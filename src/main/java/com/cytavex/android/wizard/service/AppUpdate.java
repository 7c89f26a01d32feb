/*
 * Background service that periodically compares a remote app feed with the copy saved on external
 * storage and posts a notification when the server lists an app the device lacks or a newer
 * version. Each onStart rebuilds a Timer whose task runs updateAppList on the timer thread. That
 * method checks connectivity and the stored last-update time, then calls checkEntry and, when a
 * change is found, getMessage and showStatistics. The last-update time is held in lastUpdateApp
 * and mirrored in the shared preferences file so it survives a service restart.
 */
package com.cytavex.android.wizard.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.cytavex.android.wizard.thirdappinstall.App;
import com.cytavex.android.wizard.thirdappinstall.AppCategory;
import com.cytavex.android.wizard.thirdappinstall.FeedParser;
import com.cytavex.android.wizard.thirdappinstall.R;
import com.cytavex.android.wizard.thirdappinstall.ThirdAppInstall;
import com.cytavex.android.wizard.thirdappinstall.XmlPullFeedParser;
import com.cytavex.android.wizard.thirdappinstall.XmlPullMsgParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AppUpdate extends Service {
    /**
     * The same id is passed to every notify call, so each new notification replaces the previous
     * one instead of stacking.
     */
    private final int notifyId = R.id.appName;
    /**
     * Holds the post time of the latest notification, or 0 when an empty message produced none.
     */
    private long lastNoteTime = 0;
    /**
     * Zero means not yet loaded or never updated, and both onStart and updateAppList treat 0
     * specially.
     */
    private long lastUpdateApp = 0;

    private static String TAG = "POIAPP";

    private Timer timer = new Timer();
    private UpdateTimeTask timerTask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        SharedPreferences prefs = getSharedPreferences(ThirdAppInstall.prefFile, MODE_PRIVATE);

        // The stored value is read only while the field is still 0, so a later onStart keeps the
        // time already held in memory.
        if (lastUpdateApp == 0)
            lastUpdateApp = prefs.getLong(ThirdAppInstall.PREF_LAST_UPDATE, 0);

        // The preference holds minutes as a decimal string, and Integer.valueOf throws on anything
        // else. With no preference the timer period here is 60 minutes; "30" gives 30 × 60000 =
        // 1,800,000 ms.
        String s = prefs.getString("updateTimePref", null);
        int updateTimeMin = 60;
        if (s != null)
            updateTimeMin = Integer.valueOf(s);

        // Cancelling the old timer before creating a new one keeps repeated starts, such as one
        // per ServiceReceiver broadcast, from running several update tasks at once.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        // The first run comes one minute after the start, then every updateTimeMin minutes; the
        // long literal makes the product a long.
        timer.schedule(new UpdateTimeTask(), 60000L, updateTimeMin * 60000L);
    }

    private class UpdateTimeTask extends TimerTask {
        public void run() {
            // The task runs on the Timer's own thread, so the network work below stays off the
            // main thread and runs at the lowest priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            updateAppList();
        }
    }

    @Override
    public void onDestroy() {
        if (timerTask != null)
            timerTask.cancel();
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    private void updateAppList() {
        SharedPreferences prefs = getSharedPreferences(ThirdAppInstall.prefFile, MODE_PRIVATE);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        /* check internet connection */
        if (netInfo != null && netInfo.isConnected()) {
            /* check update time */

            String s = prefs.getString("updateTimePref", null);
            // Without the preference, the minimum gap between feed checks here is 720 minutes (12
            // hours), not the 60-minute timer default used in onStart.
            int updateTimeMin = 12 * 60;
            if (s != null)
                updateTimeMin = Integer.valueOf(s);

            // The check runs when nothing has been recorded or the gap has elapsed. With a
            // 60-minute setting and a last update 59 minutes ago, the tick is skipped. The
            // timestamp is saved before the feeds are fetched, so a failed fetch is not retried
            // until the next interval.
            if (lastUpdateApp == 0 || System.currentTimeMillis() - lastUpdateApp >= updateTimeMin * 60000L) {
                lastUpdateApp = System.currentTimeMillis();
                prefs.edit().putLong(ThirdAppInstall.PREF_LAST_UPDATE, lastUpdateApp).commit();
                // checkEntry returns false when something new is found; only then is the server
                // message fetched, falling back to the bundled string when it is empty.
                if (!checkEntry()) {
                    String strMsg = getMessage();
                    if (strMsg.equals(""))
                        strMsg = getString(R.string.received_msg);
                    showStatistics(strMsg);
                }
            }

        } else {
            Log.d(TAG, "offline");
        }
    }

    /**
     * An empty or null message posts nothing and resets lastNoteTime to 0.
     */
    private void showStatistics(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            String title = getString(R.string.app_name);

            // Get the notification manager service.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Configure the notification
            Notification n = new Notification(R.drawable.icon, title, new Date().getTime());

            // Context for running the intent
            Intent i = new Intent(this, AppCategory.class);
            // Tapping the notification opens AppCategory.
            PendingIntent pi = PendingIntent.getActivity(this, 1, i, 0);
            n.setLatestEventInfo(this, title, msg, pi);

            // Flag that causes the notification to be automatically
            // canceled after user has clicked it
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            // Post the notification
            nm.notify(notifyId, n);

            lastNoteTime = System.currentTimeMillis();
        } else
            lastNoteTime = 0;
    }

    /**
     * Returns false when there is no usable local feed, or when the server lists an app id missing
     * locally or a higher version; otherwise returns true. When external storage is not mounted
     * read-write, nothing is checked and true is returned. An exception is logged and leaves the
     * result at the value it had at that point.
     */
    public boolean checkEntry() {
        boolean m_result = true;
        if (isExternalStorageAvailable()) {
            String m_url = AppCategory.SERVER_PATH;

            List<App> r_dApps = new ArrayList<App>();
            List<App> l_dApps = new ArrayList<App>();

            try {

                File savedFeed = new File(AppCategory.DOWNLOAD_PATH + "apps.xml");
                // A missing, empty or unparsable saved feed leaves the local list empty, which
                // later counts as the first run.
                if (savedFeed.exists() && savedFeed.length() > 0) {
                    try {
                        FeedParser l_parser = new XmlPullFeedParser(this, AppCategory.DOWNLOAD_PATH + "apps.xml");
                        l_dApps = l_parser.parse();

                    } catch (Exception e) {
                        Log.d(TAG, "previous version is empty");
                    }

                }
                // first check the xml
                String apps_path = m_url + "apps.xml";

                // Locale values are sent as query parameters; for en_US the URL ends in
                // "?LN=en&country=US&locale=en_US".
                apps_path += "?LN=" + Locale.getDefault().getLanguage() + "&country=" + Locale.getDefault().getCountry() + "&locale=" +

                        Locale.getDefault().toString();

                FeedParser parser = new XmlPullFeedParser(this, apps_path);
                r_dApps = parser.parse();

                if (r_dApps != null && r_dApps.size() > 0) {
                    if (l_dApps == null || l_dApps.size() == 0) // for the first
                        // time
                        return false;

                    // every server app must already be known locally
                    String str_lapps = ",";
                    // Ids are joined between commas so that contains matches whole ids only. Local
                    // ids a and ab give ",a,ab,", and server id b searches for ",b,", which is
                    // absent, so the result becomes false.
                    for (App l_app : l_dApps) {
                        str_lapps += l_app.getId() + ",";
                    }

                    for (App s_app : r_dApps) {
                        if (m_result)
                            m_result = str_lapps.contains("," + s_app.getId() + ",");
                    }

                    // version
                    if (m_result) {
                        for (App l_app : l_dApps) {
                            for (App s_app : r_dApps) {
                                // A version of 0 on either side skips the comparison. Local 3 and
                                // server 4 for the same id mark a change, while local 0 and server
                                // 4 do not.
                                if (m_result && l_app.getId().equals(s_app.getId()) && l_app.getVersion() != 0 && s_app.getVersion() != 0 && l_app.getVersion() < s_app.getVersion()) {
                                    m_result = false;
                                }
                            }
                        }
                    }

                }

            } catch (Exception e) {
                Log.e(TAG, "error " + e.getMessage());
            }
        }
        return m_result;
    }

    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }

    /**
     * Only a read-write mount counts; a read-only or absent card makes checkEntry skip all work.
     */
    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Returns the parsed server message, or an empty string when the request or the parse throws.
     */
    public String getMessage() {
        String msg = "";
        String m_url = AppCategory.SERVER_PATH;
        try {
            String pull_path = m_url + "pull.xml";

            pull_path += "?LN=" + Locale.getDefault().getLanguage() + "&country=" + Locale.getDefault().getCountry() + "&locale=" +
                    Locale.getDefault().toString();

            FeedParser parser = new XmlPullMsgParser(this, pull_path);
            msg = parser.parse_msg();

        } catch (Exception e) {
            Log.e(TAG, "error " + e.getMessage());
        }

        return msg;
    }
}
