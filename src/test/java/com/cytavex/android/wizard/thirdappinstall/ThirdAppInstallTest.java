/*
 * Robolectric tests of ThirdPartyUtils and the ThirdAppInstall application. One test checks how
 * APK files are gathered from a root folder for a locale. Another checks the headers `getEntity`
 * sends to a local HTTP server, and that fetching still works after the client is closed or memory
 * runs low. A third covers the product name, system version, serial-based UUID and connection
 * check.
 */
package com.cytavex.android.wizard.thirdappinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThirdAppInstallTest extends AppTestSupport {

    @Test
    public void apksForLocaleAreCommonThenTheLocaleFolder() throws Exception {
        // The temporary root, with a trailing slash, replaces the `apk_root_path` string resource.
        final String root = tmp.newFolder("root") + "/";
        final Resources base = context().getResources();
        // Only `getString` for `apk_root_path` is overridden; the wrapper context returns these
        // resources, so `getApksForLocale` searches the temporary folder.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.apk_root_path ? root : super.getString(id);
            }
        };
        Context context = new ContextWrapper(context()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // With the root still empty, no APKs are found.
        assertTrue(ThirdPartyUtils.getApksForLocale(context, "en_US").isEmpty());
        new File(root, "Common").mkdir();
        new File(root, "Common/notes.apk").createNewFile();
        // The folder name is lower case while the locale passed is `en_US`, and the test still
        // expects that folder's APK to be found.
        new File(root, "en_us").mkdir();
        new File(root, "en_us/weather.apk").createNewFile();

        List<?> apks = ThirdPartyUtils.getApksForLocale(context, "en_US");

        // Common's APKs come first, then the locale folder's.
        assertEquals(2, apks.size());
        assertEquals("notes.apk", ((ThirdPartyUtils.ThirdPartyAppInfo) apks.get(0)).mApkFile.getName());
        assertEquals("weather.apk", ((ThirdPartyUtils.ThirdPartyAppInfo) apks.get(1)).mApkFile.getName());
        // `fr_FR` has no folder of its own, so only Common's `notes.apk` is returned.
        assertEquals(1, ThirdPartyUtils.getApksForLocale(context, "fr_FR").size());
    }

    @Test
    public void getEntitySendsTheDeviceHeaders() throws Exception {
        ThirdAppInstall app = (ThirdAppInstall) RuntimeEnvironment.getApplication();
        // A known Android ID and device ID are set so their headers can be checked below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        final AtomicReference<Headers> received = new AtomicReference<Headers>();
        // Binding loopback with port 0 takes a free port, and a backlog of 0 uses the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.set(exchange.getRequestHeaders());
            // The length of 4 matches the four bytes of "feed" written next.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("feed".getBytes());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apps.xml";
        try {
            assertEquals("feed", EntityUtils.toString(app.getEntity(url)));
            // Headers lookups are case-insensitive, so these lower-case names match however the
            // client spelled them. The accept-language header carries the full locale, while
            // client-language carries only the language part.
            assertEquals("en_US", received.get().getFirst("accept-language"));
            assertEquals("en", received.get().getFirst("client-language"));
            assertEquals("a1b2c3", received.get().getFirst("x-deviceid"));
            assertEquals("356938035643809", received.get().getFirst("x-deviceid2"));

            // After the client is closed, and again after `onLowMemory`, the next `getEntity` is
            // expected to work.
            app.closeHttpClient();
            assertEquals("feed", EntityUtils.toString(app.getEntity(url)));

            app.onLowMemory();
            assertEquals("feed", EntityUtils.toString(app.getEntity(url)));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped, `getEntity` is expected to return null rather than throw.
        assertNull(app.getEntity(url));
    }

    @Test
    public void deviceIdentityAndConnection() {
        ThirdAppInstall app = (ThirdAppInstall) RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("ro.product.model", "Reader 7");

        assertEquals("Reader 7", ThirdAppInstall.getProductName(app));
        assertEquals("1.0.0", ThirdAppInstall.getSystemVersion(app));
        ShadowSystemProperties.override("ro.product.version", "2.3.1");
        assertEquals("2.3.1", ThirdAppInstall.getSystemVersion(app));
        assertTrue(app.checkConnection());
        // `Build.SERIAL` is a static final field, so it is set by reflection; `getUUID` is
        // expected to return it.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R7-0042");
        assertEquals("R7-0042", app.getUUID());
        // After `goOffline`, `checkConnection` must report no connection.
        goOffline();
        assertFalse(app.checkConnection());
    }
}
