/*
 * Stand-in for the device's library ("locker") provider (authority com.bn.nook.locker, table
 * products = MediaStore$Docs.Products.INTERNAL_CONTENT_URI): the signed-in user's library from
 * the stand-in world, in the locker's columns. Lending states are Product.LENDING_STATE_* numbers.
 */
package com.bn.nook.device;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.cloud.StandInCloud;
import com.bn.nook.cloud.iface.SyncedContentProvider;
import com.bn.nook.model.product.Product;

import org.json.JSONException;
import org.json.JSONObject;

public class LockerProvider extends SyncedContentProvider {

    private static final Uri CONTENT_URI = Uri.parse("content://com.bn.nook.locker/products");

    private static final String CREATE = "CREATE TABLE products (_id INTEGER PRIMARY KEY, ean TEXT,"
            + " title TEXT, authors TEXT, product_type INTEGER, thumb_image TEXT, lending_state INTEGER,"
            + " lend_offer_expires INTEGER, lend_ends INTEGER, lenderPartyType INTEGER,"
            + " isComingSoon INTEGER, isNew INTEGER, isSample INTEGER, lendable INTEGER, format_code TEXT)";

    private static final String INSERT = "INSERT INTO products (ean, title, authors, product_type,"
            + " thumb_image, lending_state, lend_offer_expires, lend_ends, lenderPartyType, isComingSoon,"
            + " isNew, isSample, lendable, format_code) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, ?, ?, ?)";

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        return new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE);
                try {
                    for (JSONObject b : StandInCloud.userLibrary()) {
                        int state = b.optInt("lending_state");
                        // party in the loan: 1 = lender (lent, pending lend), 2 = borrower (borrowed, pending borrow/viewed)
                        int party = state == Product.LENDING_STATE_LENT || state == Product.LENDING_STATE_PENDINGLEND ? 1
                                : state >= Product.LENDING_STATE_BORROWED && state <= Product.LENDING_STATE_PENDINGVIEWED ? 2 : 0;
                        db.execSQL(INSERT, new Object[] { b.optString("ean"), b.optString("title"),
                                b.optString("author"), b.optInt("product_type"), b.optString("cover_url"), state,
                                b.optLong("lend_offer_expires"), b.optLong("lend_ends"), party,
                                b.optBoolean("sample") ? 1 : 0, b.optBoolean("lendable") ? 1 : 0,
                                b.optString("format_code", "EPUB") });
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    protected String getTable(Uri uri) {
        return "products";
    }

    @Override
    protected String getProviderAuthority() {
        return "com.bn.nook.locker";
    }

    @Override
    protected Uri getClientNotifyUri() {
        return CONTENT_URI;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.nook.products";
    }
}
