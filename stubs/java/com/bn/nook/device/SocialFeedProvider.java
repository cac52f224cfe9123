/*
 * Stand-in for the device's social-feed provider (authority com.bn.nook.socialfeed): one SQLite
 * table behind SocialFeed.CONTENT_URI_CLIENT and CONTENT_URI_SYNC_IN; writes notify the client URI.
 */
package com.bn.nook.device;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.nook.cloud.iface.SyncedContentProvider;
import com.bn.nook.db.SocialFeed;

public class SocialFeedProvider extends SyncedContentProvider {

    private static final String CREATE = "CREATE TABLE socialfeed (_id INTEGER PRIMARY KEY,"
            + " feed_fetch_type INTEGER, feed_content TEXT, feed_content_more TEXT, feed_type INTEGER,"
            + " feed_rating INTEGER, feed_percentage_complete INTEGER, feed_post_timestamp INTEGER,"
            + " product_type INTEGER, product_ean TEXT, product_sample_ean TEXT, product_title TEXT,"
            + " product_author TEXT, product_price REAL, product_thumb_image_url TEXT,"
            + " feed_account_id INTEGER, feed_first_name TEXT, feed_last_name TEXT, feed_email TEXT,"
            + " feed_facebook_uid TEXT, feed_picture TEXT, receiver_account_id INTEGER,"
            + " receiver_first_name TEXT, receiver_last_name TEXT, receiver_email TEXT)";

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        return new SQLiteOpenHelper(getContext(), "socialfeed.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    protected String getTable(Uri uri) {
        return "socialfeed";
    }

    @Override
    protected String getProviderAuthority() {
        return "com.bn.nook.socialfeed";
    }

    @Override
    protected Uri getClientNotifyUri() {
        return SocialFeed.CONTENT_URI_CLIENT;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.nook.socialfeed";
    }
}
