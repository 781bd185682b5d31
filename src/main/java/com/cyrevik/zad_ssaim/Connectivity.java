package com.cyrevik.zad_ssaim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network. The screens hand it the application
 * context when they are created.
 */
final class Connectivity {
    private static volatile Context appContext;

    private Connectivity() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isOnline() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
