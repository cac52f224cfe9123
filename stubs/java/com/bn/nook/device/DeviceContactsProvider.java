/*
 * Stand-in for the device's contacts provider (authority com.android.contacts): raw contacts and
 * their data rows in SQLite. Each raw contact is its own contact (contact_id = raw contact id),
 * deleting a raw contact deletes its data rows, and marking a data row primary clears the flag on
 * the contact's other rows of the same kind. It serves only what AndroidContactManager asks of it.
 */
package com.bn.nook.device;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

public class DeviceContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT = 2;
    private static final int DATA = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "device_contacts.db", null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_name TEXT, account_type TEXT, sourceid TEXT,"
                        + " aggregation_mode INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id) ON DELETE CASCADE,"
                        + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data10 TEXT)");
                // The contact's display name is the data1 of its structured-name row.
                db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contact_id AS contact_id,"
                        + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = data.raw_contact_id"
                        + " AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "')"
                        + " AS display_name, NULL AS photo_id FROM data");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // This stub can query only the data URI; Android's contacts provider also serves
        // raw_contacts, contacts and many other URIs, which throw here.
        match(uri, DATA);
        return mHelper.getReadableDatabase().query("data_view", projection, selection,
                selectionArgs, null, null, sortOrder != null ? sortOrder : Data._ID);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (MATCHER.match(uri) == RAW_CONTACTS) {
            ContentValues row = new ContentValues(values);
            // The account comes only from the URI's query parameters and overwrites any account
            // name or type in the values, with null when the URI lacks it; Android's provider also
            // takes the account from the values.
            row.put(RawContacts.ACCOUNT_NAME, uri.getQueryParameter(RawContacts.ACCOUNT_NAME));
            row.put(RawContacts.ACCOUNT_TYPE, uri.getQueryParameter(RawContacts.ACCOUNT_TYPE));
            return ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                    db.insertOrThrow("raw_contacts", null, row));
        }
        match(uri, DATA);
        long id = db.insertOrThrow("data", null, values);
        keepOnePrimary(db, values, id);
        return ContentUris.withAppendedId(Data.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        match(uri, DATA);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        List<Long> ids = dataIds(db, selection, selectionArgs);
        for (long id : ids) {
            db.update("data", values, Data._ID + "=?", new String[] { String.valueOf(id) });
            keepOnePrimary(db, values, id);
        }
        return ids.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Removes the raw contact at once, and its data rows go with it, whereas Android's
        // provider, for a caller that is not a sync adapter, only flags it as deleted.
        if (MATCHER.match(uri) == RAW_CONTACT) {
            return db.delete("raw_contacts", RawContacts._ID + "=?",
                    new String[] { uri.getLastPathSegment() });
        }
        match(uri, DATA);
        List<Long> ids = dataIds(db, selection, selectionArgs);
        for (long id : ids) {
            db.delete("data", Data._ID + "=?", new String[] { String.valueOf(id) });
        }
        return ids.size();
    }

    /** Applies the whole batch in one transaction; back references are resolved by the base. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, unlike Android's contacts provider, which gives the MIME
        // type of its URIs.
        return null;
    }

    private static void match(Uri uri, int expected) {
        if (MATCHER.match(uri) != expected) {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
    }

    private static List<Long> dataIds(SQLiteDatabase db, String selection, String[] selectionArgs) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.query("data_view", new String[] { Data._ID }, selection, selectionArgs,
                null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** A row marked primary becomes the only primary row of its kind in its contact. */
    private static void keepOnePrimary(SQLiteDatabase db, ContentValues values, long id) {
        Integer primary = values.getAsInteger(Data.IS_PRIMARY);
        if (primary != null && primary != 0) {
            db.execSQL("UPDATE data SET is_primary = 0, is_super_primary = 0 WHERE _id <> ?"
                    + " AND EXISTS (SELECT 1 FROM data d WHERE d._id = ?"
                    + " AND d.raw_contact_id = data.raw_contact_id AND d.mimetype = data.mimetype)",
                    new Object[] { id, id });
        }
    }
}
