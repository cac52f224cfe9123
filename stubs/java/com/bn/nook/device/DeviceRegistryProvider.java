/*
 * Stand-in for the device manager's registry provider (authority
 * com.bn.provider.devicemanagerprovider, path registry): name/value rows (serial number, private
 * key hash, OAuth URL) from the stand-in world's "device_registry".
 */
package com.bn.nook.device;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.cloud.StandInWorld;
import com.bn.nook.cloud.iface.SyncedContentProvider;

import org.json.JSONObject;

import java.util.Iterator;

public class DeviceRegistryProvider extends SyncedContentProvider {

    private static final Uri CONTENT_URI = Uri.parse("content://com.bn.provider.devicemanagerprovider/registry");

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        return new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE registry (_id INTEGER PRIMARY KEY, name TEXT UNIQUE, value TEXT)");
                JSONObject registry = StandInWorld.get().optJSONObject("device_registry");
                for (Iterator<String> names = registry.keys(); names.hasNext(); ) {
                    String name = names.next();
                    db.execSQL("INSERT INTO registry (name, value) VALUES (?, ?)",
                            new Object[] { name, registry.optString(name) });
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    protected String getTable(Uri uri) {
        return "registry";
    }

    @Override
    protected String getProviderAuthority() {
        return "com.bn.provider.devicemanagerprovider";
    }

    @Override
    protected Uri getClientNotifyUri() {
        return CONTENT_URI;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.bn.registry";
    }
}
