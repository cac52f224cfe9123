/*
 * Stand-in for the device's lend-request provider (authority com.bn.nook.lendrequests): the
 * lendrequests table, written by the lend-request sync, and the distinct_lendrequests view
 * (LendRequests.DISTINCT_LENDREQUESTS_CONTENT_URI) with one row per product.
 */
package com.bn.nook.device;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.nook.cloud.iface.SyncedContentProvider;
import com.bn.nook.db.LendRequests;

public class LendRequestsProvider extends SyncedContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.bn.nook.lendrequests/lendrequests");

    private static final String CREATE_TABLE = "CREATE TABLE lendrequests (_id INTEGER PRIMARY KEY,"
            + " lend_request_id INTEGER, product_ean TEXT, product_title TEXT, product_author TEXT,"
            + " product_thumb_image_url TEXT, lend_party_type INTEGER, lend_request_status INTEGER,"
            + " record_created_timestamp INTEGER, contact_account_id INTEGER, contact_first_name TEXT,"
            + " contact_last_name TEXT, contact_email TEXT, message TEXT)";

    /** Per product, party type and status: the newest request only. */
    private static final String CREATE_VIEW = "CREATE VIEW distinct_lendrequests AS SELECT * FROM lendrequests r"
            + " WHERE _id = (SELECT _id FROM lendrequests WHERE product_ean = r.product_ean"
            + " AND lend_party_type = r.lend_party_type AND lend_request_status = r.lend_request_status"
            + " ORDER BY record_created_timestamp DESC LIMIT 1)";

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        return new SQLiteOpenHelper(getContext(), "lendrequests.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_TABLE);
                db.execSQL(CREATE_VIEW);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** "lendrequests" or the view "distinct_lendrequests". */
    @Override
    protected String getTable(Uri uri) {
        return uri.getLastPathSegment();
    }

    @Override
    protected String getProviderAuthority() {
        return "com.bn.nook.lendrequests";
    }

    @Override
    protected Uri getClientNotifyUri() {
        return LendRequests.DISTINCT_LENDREQUESTS_CONTENT_URI;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.nook.lendrequests";
    }
}
