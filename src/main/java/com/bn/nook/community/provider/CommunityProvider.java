/*
 * Serves one SQLite database through a content provider, with each URI path naming one of the four
 * tables. Every operation first turns that path into a table name through the static URI matcher.
 * The helper is built in onCreate and opens the database only on the first read or write. Queries
 * register their cursor on the queried URI, so the notifyChange that follows each write reaches
 * cursors already open on the same URI.
 */
package com.bn.nook.community.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's local cache of cloud LendMe data: the books friends lend (books), the friends who
 * lend each of them (book_friends), one friend's lendable books (friend_books) and the user's
 * per-book discoverability settings (settings). Books and settings rows are keyed by EAN, and a
 * repeated EAN replaces its row. Every write notifies the URI written so that observers requery.
 */
public class CommunityProvider extends ContentProvider {

    private static final String DATABASE_NAME = "community.db";
    private static final int DATABASE_VERSION = 1;

    private static final String PROVIDER_AUTHORITY = "com.bn.nook.community.provider";

    /**
     * The array index doubles as the UriMatcher code, so getTable maps a match back by indexing.
     * onUpgrade drops exactly these names, so a table added here must also get a CREATE in
     * onCreate.
     */
    private static final String[] TABLES = { "books", "book_friends", "friend_books", "settings" };

    public static final Uri BOOKS_CONTENT_URI = Uri.parse("content://" + PROVIDER_AUTHORITY + "/books");
    public static final Uri BOOK_FRIENDS_CONTENT_URI = Uri.parse("content://" + PROVIDER_AUTHORITY + "/book_friends");
    public static final Uri FRIEND_BOOKS_CONTENT_URI = Uri.parse("content://" + PROVIDER_AUTHORITY + "/friend_books");
    public static final Uri SETTINGS_CONTENT_URI = Uri.parse("content://" + PROVIDER_AUTHORITY + "/settings");

    /**
     * Rooted at NO_MATCH, so any path not registered below comes back as NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int i = 0; i < TABLES.length; i++) {
            // Each table is registered as a bare path with no id segment, so a URI such as
            // .../books/5 does not match and getTable throws.
            sUriMatcher.addURI(PROVIDER_AUTHORITY, TABLES[i], i);
        }
    }

    private SQLiteOpenHelper mDbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // books and settings use the EAN text itself as _id, so replace-on-conflict works per
            // EAN. book_friends and friend_books get autoincrement ids, so their rows pile up
            // until they are deleted.
            db.execSQL("CREATE TABLE books ("
                    + "_id TEXT PRIMARY KEY,"
                    + "cover_url TEXT,"
                    + "title TEXT,"
                    + "author TEXT,"
                    + "friends_count INTEGER);");
            db.execSQL("CREATE TABLE book_friends ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "account_id INTEGER,"
                    + "photo TEXT,"
                    + "display_name TEXT,"
                    + "first_name TEXT,"
                    + "last_name TEXT,"
                    + "email TEXT,"
                    + "book_ean TEXT);");
            // record_added_timestamp lets readers judge how old a row is; no code in this provider
            // ever sets or reads it.
            db.execSQL("CREATE TABLE friend_books ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "friend_account_id INTEGER,"
                    + "ean TEXT,"
                    + "cover_url TEXT,"
                    + "title TEXT,"
                    + "author TEXT,"
                    + "total_count INTEGER,"
                    + "record_added_timestamp INTEGER);");
            db.execSQL("CREATE TABLE settings ("
                    + "_id TEXT PRIMARY KEY,"
                    + "cover_url TEXT,"
                    + "title TEXT,"
                    + "author TEXT,"
                    + "privacy_status INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // a cache: dropped and filled again from the cloud
            for (String table : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            // Recreates the four tables empty after the drops.
            onCreate(db);
        }
    }

    private static String getTable(Uri uri) {
        // Every operation calls this on its URI, so an unknown URI fails before any row is read or
        // written.
        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }

    private void notifyChange(Uri uri) {
        // A null observer notifies every observer registered on the URI, including the cursors
        // from query.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        // Returning true reports the provider as loaded; the database file is not opened until
        // first use.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every path is a whole table, so each type is a dir type with the table name at the end,
        // e.g. ...community.books.
        return "vnd.android.cursor.dir/vnd.nook.community." + getTable(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mDbHelper.getReadableDatabase().query(getTable(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        // Without this the cursor would not hear notifyChange on the same URI, and a list built on
        // it would not refresh after writes.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // With CONFLICT_REPLACE, a row whose primary key already exists is deleted and the new one
        // inserted. The returned rowid is appended to the table URI.
        long rowId = mDbHelper.getWritableDatabase().insertWithOnConflict(getTable(uri), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = getTable(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // One transaction for the batch: all rows commit together, and if any insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls every row back.
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // A single notification for the whole batch, sent only after the transaction has ended.
        notifyChange(uri);
        // The count returned is the number of values passed in.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A null selection updates every row of the table.
        int count = mDbHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row of the table.
        int count = mDbHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }
}
