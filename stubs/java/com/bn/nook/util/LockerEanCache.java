/*
 * Stand-in for the device platform library's LockerEanCache: reads the EANs of the user's
 * library (the locker) and announces the refreshed cache.
 */
package com.bn.nook.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore$Docs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LockerEanCache {

    public static final String ACTION_REFRESHED = "com.bn.nook.locker.ean.cache.refreshed";

    private static final Set<String> sEans = Collections.synchronizedSet(new HashSet<String>());

    public static void initialize(Context context) {
        Cursor c = context.getContentResolver().query(MediaStore$Docs.Products.INTERNAL_CONTENT_URI,
                new String[] { "ean" }, null, null, null);
        // null when the device has no locker provider
        if (c != null) {
            try {
                sEans.clear();
                while (c.moveToNext()) {
                    sEans.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        context.sendBroadcast(new Intent(ACTION_REFRESHED));
    }
}
