/*
 * Tests the AppUpdate service. It compares the served feed with the copy saved under DOWNLOAD_PATH
 * and notifies when they differ in the checked ways. The service is started by a timer scheduled
 * when AppCategory stops, and by connectivity broadcasts while online. saveFeed builds the saved
 * copy from the served file with one text replacement, so each test controls exactly where the two
 * differ.
 */
package com.cytavex.android.wizard.thirdappinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.cytavex.android.wizard.service.AppUpdate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends AppTestSupport {

    private File saved;

    @Before
    public void mountStorage() {
        // Reports external storage as mounted for every test in this class.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        saved = new File(AppCategory.DOWNLOAD_PATH, "apps.xml");
    }

    /** Saves the server's feed as the app last saw it, changed by a replacement. */
    private void saveFeed(String from, String to) throws Exception {
        // The download folder may not exist yet, so it is created before the saved feed is
        // written.
        saved.getParentFile().mkdirs();
        Files.writeString(saved.toPath(), Files.readString(new File(feed, "apps.xml").toPath()).replace(from, to));
    }

    @Test
    public void theTimerNotifiesOfANewAppWithTheServersText() throws Exception {
        serveFeed();
        // Renaming City Guide's package in the saved copy makes the server's City Guide appear
        // new.
        saveFeed("com.example.cityguide", "com.example.oldguide");
        // Stores an update-time preference of "1" and a last-update time 120000 ms, two minutes,
        // in the past.
        context().getSharedPreferences(ThirdAppInstall.prefFile, 0).edit().putString("updateTimePref", "1")
                .putLong(ThirdAppInstall.PREF_LAST_UPDATE, System.currentTimeMillis() - 120000L).commit();
        // Stopping the activity must start AppUpdate; the started intent is then used to run the
        // service.
        launch(0).pause().stop();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppUpdate.class.getName(), started.getComponent().getClassName());

        // Delivers that intent to a fresh service with flags 0 and start id 1.
        Robolectric.buildService(AppUpdate.class, started).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New regional apps are waiting for you.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent must open AppCategory.
        assertEquals(AppCategory.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void checkEntryFindsNewerVersionsAndNothingNew() throws Exception {
        serveFeed();
        AppUpdate service = Robolectric.buildService(AppUpdate.class).create().get();

        // With no saved feed yet, checkEntry returns false.
        assertFalse("first time", service.checkEntry());
        // Saved version 1 against the served version 2 also returns false.
        saveFeed("<version>2</version>", "<version>1</version>");
        assertFalse("newer version", service.checkEntry());
        // Replacing "" with "" leaves the text unchanged, so the saved copy equals the served
        // feed, and checkEntry returns true with the message below.
        saveFeed("", "");
        assertTrue("nothing new", service.checkEntry());
        assertEquals("New regional apps are waiting for you.", service.getMessage());
    }

    @Test
    public void connectivityChangeStartsTheServiceWhenConnected() {
        Context context = context();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Online by default, so the broadcast starts the service.
        assertEquals(AppUpdate.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        goOffline();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes what it returns, so null here means the offline broadcast
        // started nothing new.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
