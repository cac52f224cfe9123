/*
 * Stand-in for the device platform library's cloud logging facade: writes to the Android log.
 */
package com.bn.nook.cloud.iface;

public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
