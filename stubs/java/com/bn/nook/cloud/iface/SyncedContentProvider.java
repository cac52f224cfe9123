/*
 * Stand-in for the device platform library's SyncedContentProvider: a generic SQLite-backed
 * provider. The subclass names the database and the table of each URI; every write notifies
 * the subclass's client URI so that observers requery. A failed insert returns null.
 */
package com.bn.nook.cloud.iface;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public abstract class SyncedContentProvider extends ContentProvider {

    private SQLiteOpenHelper mDatabaseHelper;

    protected abstract SQLiteOpenHelper getDatabaseHelper();

    protected abstract String getTable(Uri uri);

    protected abstract String getProviderAuthority();

    protected abstract Uri getClientNotifyUri();

    @Override
    public boolean onCreate() {
        mDatabaseHelper = getDatabaseHelper();
        return true;
    }

    private SQLiteDatabase getDatabase() {
        return mDatabaseHelper.getWritableDatabase();
    }

    private void notifyClient() {
        getContext().getContentResolver().notifyChange(getClientNotifyUri(), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = getDatabase().query(getTable(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), getClientNotifyUri());
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = getDatabase().insert(getTable(uri), null, values);
        if (rowId > 0) {
            notifyClient();
        }
        return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = getDatabase().update(getTable(uri), values, selection, selectionArgs);
        notifyClient();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = getDatabase().delete(getTable(uri), selection, selectionArgs);
        notifyClient();
        return count;
    }
}
