/*
 * Runs the app end to end against a local feed server for a manual look rather than as an
 * assertion. It sets AppCategory's static server and storage paths, builds the activity, and waits
 * for the first list to fill. It then taps Check, waits for the second list, prints both lists and
 * draws the window to a PNG. The static fields must be assigned before the activity is built so
 * that the instance created afterwards sees them.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import feedserver.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches AppCategory as the launcher does, under Robolectric, with the stand-in feed
 * server and a copy of the sample SD card; taps Check, prints both lists and saves a screenshot
 * to target/app.png. Run it with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File card = new File("target/card");
        // The sample card is copied into target/card, so the run works on the copy rather than on
        // stubs/sdcard.
        AppTestSupport.copy(new File("stubs/sdcard").toPath(), card.toPath());
        FeedServer server = new FeedServer(new File("stubs/feed"));
        AppCategory.SERVER_PATH = server.url();
        AppCategory.APK_PATH = card.getAbsolutePath() + "/";
        // All four APK paths point at the same copied card folder, each ending in a separator.
        AppCategory.APK_PATH1 = AppCategory.APK_PATH2 = AppCategory.APK_PATH3 = AppCategory.APK_PATH;
        AppCategory.DOWNLOAD_PATH = new File("target/card-download").getAbsolutePath() + "/";
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // The intent carries MAIN and LAUNCHER as a home-screen launch would, and `setup()`
            // drives the activity through create, start and resume before it is used.
            AppCategory activity = Robolectric.buildActivity(AppCategory.class, launch).setup().get();
            // Check is pressed only after the preloaded list's adapter reports at least one row.
            AppTestSupport.idleUntil(() -> activity.adapter.getCount() > 0);
            activity.btn_check.performClick();
            // The regional list is expected to fill only after Check is tapped.
            AppTestSupport.idleUntil(() -> activity.adapter_d.getCount() > 0);
            print("Preloaded apps", activity.m_vwAppList);
            print("Regional apps", activity.m_vwDownloadList);

            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the
            // draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            FileOutputStream png = new FileOutputStream("target/app.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            png.close();
            System.out.println("Screenshot: target/app.png");
        } finally {
            server.stop();
        }
    }

    private static void print(String title, ListView list) {
        System.out.println(title + ":");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof AppView) {
                App app = ((AppView) row).getApp();
                // An app counts as installed only if it is installed and not an update. An
                // installed app with a pending update therefore shows as ticked or not ticked,
                // depending on `getCheck()`.
                String state = app.isInstalled() && !app.isUpdate() ? "installed" : app.getCheck() ? "ticked" : "not ticked";
                System.out.println("  " + app.getName() + " - " + app.getDescription() + " [" + state + "]");
            } else {
                System.out.println("  " + ((TextView) row.findViewById(R.id.appName)).getText());
            }
        }
    }
}
