/*
 * Starts the AppUpdate service on each broadcast it receives, but only when an active network
 * exists and reports itself connected; otherwise the broadcast is ignored.
 */
package com.cytavex.android.wizard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        /* check internet connection */
        if (netInfo != null && netInfo.isConnected()) {
            Log.d("SERVICE", "start service");
            Intent myintent = new Intent(context, AppUpdate.class);
            // A service that is already running gets onStart again, which rebuilds its timer.
            context.startService(myintent);
        }
    }
}
