/*
 * Reports whether an active network exists and is connected; a missing connectivity service or no
 * active network gives false.
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class Connectivity {
    static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
