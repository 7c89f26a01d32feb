/*
 * Application subclass that owns one static Apache HttpClient. The client is built in onCreate,
 * shut down and cleared in onLowMemory, and rebuilt inside getEntity whenever the field is null.
 * getEntity sends a GET with locale headers and device identity headers, taken from getUUID,
 * getImei and Build fields, and returns the response entity. The nested SystemPropertiesProxy
 * reads platform properties by reflection for getProductName and getSystemVersion.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ProtocolException;
import java.util.Locale;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ThirdAppInstall extends Application {
    public static String prefFile = "com.cytavex.android.wizard.thirdappinstall";
    public static final String PREF_LAST_UPDATE = "com.cytavex.android.wizard.thirdappinstall.last_update";
    public static final String PREF_WORK = "com.cytavex.android.wizard.thirdappinstall.work";
    /**
     * Static, so every user of the class shares one client; it is null until onCreate runs and
     * again after closeHttpClient, and getEntity checks for that.
     */
    private static HttpClient httpClient;
    private static String TAG = "ThirdAppInstall";
    @Override
    public void onCreate() {
        super.onCreate();
        httpClient = createHttpClient();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Releases pooled connections under memory pressure and clears the field, so the next
        // getEntity builds a fresh client.
        closeHttpClient();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Shuts the pool down but, unlike closeHttpClient, leaves the field set; the extra check
        // covers a client with no connection manager.
        shutdownHttpClient();
    }
    
    /**
     * Shutting down the connection manager closes the pooled connections, so the client cannot be
     * reused; clearing the field is what makes getEntity build a new one.
     */
    public void closeHttpClient() {
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }
    
    /**
     * Each call returns an independent client with its own thread-safe pool; one params object
     * configures both the pool and the client.
     */
    private static HttpClient createHttpClient() {
        Log.d(TAG,"CreateHTTPClient ");
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        
        Log.d(TAG, "Charset is ISO-8859-1");
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);

        Properties prop = System.getProperties();

        // Eight placeholders filled in order: VM name, VM version, OS name, Android release,
        // language code, model, build id and display build string; a missing system property is
        // formatted as the text null.
        final String template_user_agent = "%s/%s (%s; U; Android %s; %s; %s Build/%s; FW %s)";
        String sUserAgent = String.format(template_user_agent,
                prop.getProperty("java.vm.name"),
                prop.getProperty("java.vm.version"),
                prop.getProperty("os.name"),
                Build.VERSION.RELEASE,
                Locale.getDefault().getLanguage(),
                Build.MODEL,
                Build.ID,
                Build.DISPLAY);
        HttpProtocolParams.setUserAgent(params, sUserAgent);

        // Pool limits: at most 100 connections in total and 20 per route, except 50 for the single
        // route given here.
        ConnManagerParams.setMaxTotalConnections(params, 100);
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
        connPerRoute.setMaxForRoute(new HttpRoute(new HttpHost("locahost", 80)), 50);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

        //Timeout to get a connection from the pool
        ConnManagerParams.setTimeout(params, 10000);

        //Timeout for waiting for data
        HttpConnectionParams.setSoTimeout(params, 0);
        // Connecting gives up after 40,000 ms, while the read timeout of 0 set above lets a read
        // wait until data arrives or the connection closes.
        HttpConnectionParams.setConnectionTimeout(params, 40000);
        HttpClientParams.setRedirecting(params, true);

        SchemeRegistry schReg = new SchemeRegistry();
        // Only http on port 80 and https on port 443 are registered, so a URL with any other
        // scheme fails inside execute.
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg );

        return new DefaultHttpClient(conMgr, params);
        
    }
    
    /**
     * Never returns the stored field: each call builds a fresh client, and getEntity keeps the
     * result so later requests reuse it.
     */
    public static HttpClient getHttpClient() {
        Log.d(TAG,"client get it");
        return ThirdAppInstall.createHttpClient();
    }
    private void shutdownHttpClient() {
        if(httpClient!=null && httpClient.getConnectionManager()!=null) {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Lookup order: Build.SERIAL unless it is empty or UNKNOWN, then the board serial file, then
     * /mnt/private/id.txt, then ANDROID_ID. Each later source is tried only when the earlier one
     * left null or "". A read failure counts as null.
     */
    public String getUUID( ) {
        String sn = Build.SERIAL;
        
       
        // A usable build serial skips both file reads; the later checks then pass over it because
        // it is non-null and non-empty.
        if (sn != null && !sn.equals("") && !sn.equals(Build.UNKNOWN)) {
            // a valid build serial is the id
        } else {
            try
            {
                // Read from boardinfo sys ptr
                FileReader fileReader = new FileReader("/sys/class/boardinfo/sn");
                BufferedReader reader = new BufferedReader(fileReader, 256);

                try {
                    // readLine returns null for an empty file, which falls through to the next
                    // source just like a read error.
                    sn = reader.readLine();
                }
                finally {
                    reader.close();
                }
            }
            catch (IOException e){
                sn = null;
            }

            
        }
        if (sn == null || sn.equals("")  ) {

            try
            {
                // Read from the private id file
                FileReader fileReader = new FileReader("/mnt/private/id.txt");
                BufferedReader reader = new BufferedReader(fileReader, 256);

                try {
                    sn = reader.readLine();
                }
                finally {
                    reader.close();
                }
            }
            catch (IOException e){
                sn = null;
            }
        }
        
        if (sn == null || sn.equals("") ) {
            sn = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        }
        return sn;

           }

    public static String getProductName(Context ctx) {
        return SystemPropertiesProxy.get(ctx,"ro.product.model");
    }
    
    public static String getSystemVersion(Context ctx) {
        String str = SystemPropertiesProxy.get(ctx,"ro.product.version");
        // The proxy returns an empty string both for an unset key and for a reflection failure,
        // and either case becomes 1.0.0.
        if(str==null || str.length()==0) str = "1.0.0";
        return str; 
    }
    public String getImei() {
        TelephonyManager tManager = (TelephonyManager ) this.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the phone-state permission and can return null on devices without a
        // telephony radio.
        String uid = tManager.getDeviceId();
        return uid;
    }
    
    /**
     * Returns null only when execute throws an IOException or ProtocolException; an HTTP error
     * status still yields its entity.
     */
    public HttpEntity getEntity(String url) {
        HttpEntity entity = null;
        try {
            HttpGet request = new HttpGet(url);
            // accept-language gets the full locale such as en_US, while client-language gets only
            // its language code, en.
            request.setHeader("accept-language", Locale.getDefault().toString());
            request.setHeader("client-language", Locale.getDefault().getLanguage());

            // getUUID is not cached, so each request may read up to two files.
            String id_str = getUUID();
            request.setHeader("x-deviceid",id_str);
            request.setHeader("x-deviceid2",getImei());
            request.setHeader("x-att-deviceid", Build.DEVICE + "/" +Build.DISPLAY);
            if(ThirdAppInstall.httpClient==null) httpClient = ThirdAppInstall.getHttpClient();
            
            HttpResponse response = httpClient.execute(request);
            entity = response.getEntity();
        
        } catch (ProtocolException e) {
        } catch (IOException e) {
       }
        return entity;
    }
    
    public boolean checkConnection() {
        // True only when an active network exists and reports connected; no active network gives
        // false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnect = false;
        if (networkInfo != null && networkInfo.isConnected()) {               
            // "Network is ON"
            isConnect = true;
        }
        return isConnect;
        
        
    }
    /**
     * Reflective access to the hidden android.os.SystemProperties class
     */
    public static class SystemPropertiesProxy {
        private SystemPropertiesProxy() {
    
        }
    
        /**
         * Get a system property
         * @param context application context
         * @param key system key to get
         * @return {@link String} with data or empty string in case value doesn't exists or class/method not found
         * @throws IllegalArgumentException when the key is rejected
         */
        public static String get(Context context, String key) throws IllegalArgumentException {
            String ret = "";
    
            try {
                ClassLoader cl = context.getClassLoader();
                @SuppressWarnings("rawtypes")
                Class SystemProperties = cl.loadClass("android.os.SystemProperties");
    
                //Parameters Types
                @SuppressWarnings("rawtypes")
                Class[] paramTypes= { String.class };
                Method get = SystemProperties.getMethod("get", paramTypes);
    
                //Parameters
                Object[] params = { key };
                // SystemProperties.get is static, so invoke ignores the receiver and the Class
                // object only fills that slot.
                ret = (String) get.invoke(SystemProperties,  params);
            } catch(IllegalArgumentException iAE) {
                // Rethrown so a rejected key reaches the caller, while every other reflection
                // failure leaves the empty string.
                throw iAE;
            } catch (Exception e) {
                //error predictable
            }
    
            return ret;
        }
    
        /**
         * Get a system property
         * @param context application context
         * @param key system key to get
         * @param def default value to return in case key doesn't exists
         * @return {@link String} with data, or def in case class/method not found
         * @throws IllegalArgumentException when the key is rejected
         */
        public static String get(Context context, String key, String def) throws IllegalArgumentException {
            String ret = def;
    
            try {
                ClassLoader cl = context.getClassLoader();
                @SuppressWarnings("rawtypes")
                Class SystemProperties = cl.loadClass("android.os.SystemProperties");
    
                //Parameters Types
                @SuppressWarnings("rawtypes")
                Class[] paramTypes= { String.class, String.class };
                Method get = SystemProperties.getMethod("get", paramTypes);
    
                //Parameters
                Object[] params = { key, def };
                // The platform itself returns def for an unset key, so def comes back both for a
                // missing key and for a reflection failure.
                ret = (String) get.invoke(SystemProperties,  params);
            } catch(IllegalArgumentException iAE) {
                throw iAE;
            } catch (Exception e) {
                //error predictable
            }
    
            return ret;
        }
    }
}
