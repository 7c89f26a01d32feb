package com.cytavex.android.wizard.thirdappinstall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import feedserver.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Points AppCategory's folders at temporary copies of the stubs/ data, and the server at a
 * loopback port where nothing listens until a test serves the feed copy.
 */
public abstract class AppTestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File card;
    protected File feed;
    private FeedServer server;

    @Before
    public void pointPathsAtTemporaryFolders() throws IOException {
        card = copy("stubs/sdcard");
        feed = copy("stubs/feed");
        AppCategory.APK_PATH = card + "/";
        // All three alternative paths share one folder that is never created, so none of them
        // holds preloaded apps.
        AppCategory.APK_PATH1 = AppCategory.APK_PATH2 = AppCategory.APK_PATH3 = tmp.getRoot() + "/none/";
        // The trailing slashes matter because AppCategory's paths are joined by plain
        // concatenation.
        AppCategory.DOWNLOAD_PATH = tmp.getRoot() + "/download/";
        AppCategory.SERVER_PATH = "http://127.0.0.1:1/";
    }

    @After
    public void stopServer() {
        // server is null when the test never called serveFeed.
        if (server != null)
            server.stop();
    }

    protected void serveFeed() throws IOException {
        server = new FeedServer(feed);
        AppCategory.SERVER_PATH = server.url();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void goOffline() {
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Starts AppCategory in the given mode and waits for its preloaded list. */
    protected static ActivityController<AppCategory> launch(int mode) {
        // setup() drives the activity through create, start, postCreate and resume with the mode
        // extra in its intent.
        ActivityController<AppCategory> controller =
                Robolectric.buildActivity(AppCategory.class, new Intent().putExtra("mode", mode)).setup();
        AppCategory activity = controller.get();
        // Returns only once the preloaded adapter holds at least one item, or fails on timeout.
        idleUntil(() -> activity.adapter.getCount() > 0);
        return controller;
    }

    /** Taps Check and waits for the regional list. */
    protected static void check(AppCategory activity) {
        activity.btn_check.performClick();
        // Waits until the regional adapter has at least one item.
        idleUntil(() -> activity.adapter_d.getCount() > 0);
    }

    protected static AppView row(ListView list, int position) {
        // Idling first lets the list lay out its pending rows; getChildAt only sees rows that have
        // been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return (AppView) list.getChildAt(position);
    }

    protected static void idleUntil(BooleanSupplier condition) {
        // Polls up to 9000 times with 10 ms sleeps, about 90 seconds in all, running posted
        // main-looper work between checks so background results get delivered.
        for (int i = 0; i < 9000 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure rather than ending the wait early.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private File copy(String folder) throws IOException {
        Path from = new File(folder).toPath();
        // The target folder is named after the source's last path part, so stubs/sdcard becomes a
        // folder named sdcard in the temporary root.
        Path to = tmp.newFolder(from.getFileName().toString()).toPath();
        copy(from, to);
        return to.toFile();
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            // Only regular files are copied, each with its parent folders created first; for
            // example feed/icon/a.png becomes to/icon/a.png, and empty directories are skipped.
            // The Iterable cast allows a for-each loop while try-with-resources still closes the
            // walk.
            for (Path file : (Iterable<Path>) files::iterator)
                if (!Files.isDirectory(file))
                    Files.copy(file, Files.createDirectories(to.resolve(from.relativize(file)).getParent()).resolve(file.getFileName()),
                            StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
