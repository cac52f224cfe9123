/*
 * Stand-in for the device platform library's SystemUtils: network checks through
 * ConnectivityManager; when offline, the Wi-Fi dialog is offered.
 */
package com.bn.nook.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemUtils {

    public static boolean isConnectedNoThrowable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnectedHandleReconnect(Context context) {
        boolean connected = isConnectedNoThrowable(context);
        if (!connected) {
            context.startActivity(new Intent("com.android.settings.WIFI_DIALOG")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return connected;
    }
}
