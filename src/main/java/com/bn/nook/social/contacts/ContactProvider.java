/*
 * Serves an address book of contacts and their email addresses from a local SQLite database,
 * handling custom URIs itself and passing the rest to the synced provider base class. The base
 * class calls getDatabaseHelper and getTable to reach the database, and getDatabaseHelper also
 * caches the writable handle in mDb. The cached handle serves the raw joins in query and the email
 * bookkeeping behind insert and update. Email addresses arrive in the same ContentValues as the
 * contact as "email_count" plus "email_0".."email_N-1". They are stripped before the contacts row
 * is written and then stored as rows in the emails table, with the first one recorded as the
 * contact's default_email_id.
 */
package com.bn.nook.social.contacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.bn.nook.cloud.iface.SyncedContentProvider;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.social.util.CommonSocialUtil;

import java.util.List;

public class ContactProvider extends SyncedContentProvider {

    private static final String LOG_TAG = ContactProvider.class.getSimpleName();

    private static final String DATABASE_NAME = "addressbook.db";
    /**
     * Raising this makes DatabaseHelper.onUpgrade run, and its last step recreates the tables
     * unless the steps walk oldVersion up to exactly this value.
     */
    private static final int DATABASE_VERSION = 9;

    private static final String PROVIDER_AUTHORITY = "com.bn.nook.social.contacts.provider";

    /**
     * These match codes drive both getTable and the special cases in query. A URI that matches
     * none of them gets NO_MATCH and falls through to the base class behavior.
     */
    private static final int URI_MATCHER_CONTACTS = 0;
    private static final int URI_MATCHER_EMAILS = 1;
    private static final int URI_MATCHER_DISTINCT_LOCAL_EMAILS = 2;
    private static final int URI_MATCHER_CONTACT_PICKER = 3;
    private static final int URI_MATCHER_CONTACT_SUGGEST = 4;

    /**
     * This is the only place the writable database is held. It is set solely in getDatabaseHelper,
     * so the raw queries and the email helpers depend on that having run first.
     */
    private SQLiteDatabase mDb;


    // *****************************************************************
    // IMPORTANT -- when modifying the contacts database structure,
    // a new entry must be added to the migration in SqlLiteOpenHelper#onUpgrade
    // *****************************************************************
    private static final String CREATE_CONTACT_FIELDS_V8 =
        "_id INTEGER PRIMARY KEY," +
        "photo TEXT," +
        "display_name TEXT," +
        "first_name TEXT," +
        "last_name TEXT," +
        "friend_email TEXT," +
        "default_email_id INTEGER NOT NULL DEFAULT 0," +
        "social_flag INTEGER NOT NULL DEFAULT 0," +
        "luid TEXT," +
        "facebook_id TEXT," +
        "bn_account_id INTEGER NOT NULL DEFAULT 0," +
        "friend_status INTEGER NOT NULL DEFAULT 0," +
        "view_state INTEGER NOT NULL DEFAULT 0," +
        "sync_error_code TEXT," +
        "sync_status INTEGER NOT NULL DEFAULT 0";

    /**
     * Only the upgrade path uses this, to rebuild the table in its version-8 shape. The 8→9 step
     * then adds is_new_nook_friend, which brings the table to the same columns as
     * CREATE_CONTACT_TABLE.
     */
    private static final String CREATE_CONTACT_TABLE_V8 =
            "CREATE TABLE contacts ("
            + CREATE_CONTACT_FIELDS_V8
            + ");";

    private static final String CREATE_CONTACT_TABLE =
        "CREATE TABLE contacts ("
        + CREATE_CONTACT_FIELDS_V8
        + ",is_new_nook_friend INTEGER NOT NULL DEFAULT 0"
        + ");";



    // *****************************************************************
    // IMPORTANT -- when modifying the contacts database structure,
    // a new entry must be added to the migration in SqlLiteOpenHelper#onUpgrade
    // *****************************************************************
    private static final String CREATE_EMAILS_TABLE =
            "CREATE TABLE emails ("
            + "_id INTEGER PRIMARY KEY,"
            + "contact_id INTEGER NOT NULL,"
            + "email TEXT NOT NULL"
        + ");";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(
                PROVIDER_AUTHORITY,
                "contacts",
                URI_MATCHER_CONTACTS);
        sUriMatcher.addURI(
                PROVIDER_AUTHORITY,
                "emails",
                URI_MATCHER_EMAILS);
        sUriMatcher.addURI(
                PROVIDER_AUTHORITY,
                "distinct_local_emails",
                URI_MATCHER_DISTINCT_LOCAL_EMAILS);
        sUriMatcher.addURI(
                PROVIDER_AUTHORITY,
                "contact_picker",
                URI_MATCHER_CONTACT_PICKER);
        sUriMatcher.addURI(
                PROVIDER_AUTHORITY,
                "contact_suggest",
                URI_MATCHER_CONTACT_SUGGEST);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_CONTACT_TABLE);
            db.execSQL(CREATE_EMAILS_TABLE);
        }

        /**
         * Each step advances oldVersion only after its transaction is marked successful. For
         * example, upgrading from 7 runs the rebuild (7→8) and then the column add (8→9), ending
         * at 9 with no drop. If the rebuild throws, oldVersion stays 7, the 8→9 step is skipped,
         * and both tables are dropped and recreated empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 8) {
                db.beginTransaction();
                try {
                    Log.d(LOG_TAG, "#########  MIGRATING...");
                    // rename old table
                    db.execSQL("ALTER TABLE contacts RENAME TO backup_contacts;");

                    // create new tables
                    db.execSQL(CREATE_CONTACT_TABLE_V8);

                    // populate new tables with data from backup & default values
                    db.execSQL("INSERT INTO contacts(_id, luid, photo, display_name, first_name, last_name, default_email_id, social_flag, facebook_id) SELECT _id, uid, photo, display_name, first_name, last_name, default_email_id, social_flag, facebook_id FROM backup_contacts;");

                    // delete backup tables
                    db.execSQL("DROP TABLE IF EXISTS backup_contacts;");

                    db.setTransactionSuccessful();
                    oldVersion = 8;
                    Log.d(LOG_TAG, "#########  MIGRATED to " + oldVersion);
                }
                catch(SQLException ex) {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                }
                finally {
                    db.endTransaction();
                }
            }

            if(oldVersion == 8) {
                db.beginTransaction();
                try {
                    Log.d(LOG_TAG, "#########  MIGRATING...");
                    // create new columns
                    db.execSQL(
                            "ALTER TABLE contacts"
                            + " ADD COLUMN is_new_nook_friend INTEGER NOT NULL DEFAULT 0;");

                    db.setTransactionSuccessful();
                    oldVersion = 9;
                    Log.d(LOG_TAG, "#########  MIGRATED to " + oldVersion);
                }
                catch(SQLException ex) {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                }
                finally {
                    db.endTransaction();
                }
            }

            // fall back to recreating the tables when a migration step failed
            if(oldVersion != DATABASE_VERSION) {
                db.execSQL("DROP TABLE IF EXISTS contacts");
                db.execSQL("DROP TABLE IF EXISTS emails");
                onCreate(db);
            }
        }
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        // Every call builds a new helper and replaces mDb with that helper's writable database.
        // Opening it here is what triggers onCreate or onUpgrade.
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        mDb = dbHelper.getWritableDatabase();
        return dbHelper;
    }

    @Override
    public String getType(Uri uri) {
        // The same item type is reported for every URI, including list-style and raw-join URIs.
        return "vnd.android.cursor.item/vnd.nook.contacts";
    }

    @Override
    protected String getTable(Uri uri) {
        // URIs that match neither code, such as contact_picker, resolve to "contacts", so
        // base-class operations on them act on the contacts table.
        String table = "contacts";
        switch(sUriMatcher.match(uri)) {
        case URI_MATCHER_CONTACTS:
            table = "contacts";
            break;
        case URI_MATCHER_EMAILS:
            table = "emails";
            break;
        }

        return table;
    }

    @Override
    protected String getProviderAuthority() {
        return PROVIDER_AUTHORITY;
    }

    @Override
    protected Uri getClientNotifyUri() {
        return ContactsProviderUtil.CONTENT_URI_CLIENT;
    }

	@Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		switch(sUriMatcher.match(uri)) {
	        case URI_MATCHER_DISTINCT_LOCAL_EMAILS: {
	            cursor = mDb.rawQuery(RAW_QUERY_DISTINCT_LOCAL_CONTACT_EMAILS, null);
	            break;
	        }

	        // Builds "... LEFT JOIN ... WHERE e.email IS NOT NULL AND c.display_name LIKE ?" and
	        // then appends the caller's selection after a single space. That selection must
	        // therefore begin with its own connector, such as "AND ...". For example, with filter
	        // "ann" and selectionArgs {"x"}, args becomes {"%ann%", "x"}, because the LIKE
	        // argument is always first. The join returns one row per email, so a contact with two
	        // addresses appears twice.
	        case URI_MATCHER_CONTACT_SUGGEST: {
	            String searchString = uri.getQueryParameter("filter");
	            if(searchString == null) {
	                searchString = "";
	            }

	            StringBuilder query = new StringBuilder();
	            query.append(" ");
	            // always filter out contacts with no email addresses
	            query.append("WHERE e.email IS NOT NULL")
	                .append(" AND ")
	                .append("c.display_name LIKE ?");
	            String[] args = new String[selectionArgs != null ? selectionArgs.length + 1 : 1];
	            args[0] = "%" + searchString + "%";
	            if(selection != null) {
	                query.append(" ");
	                query.append(selection);
	            }
	            if(selectionArgs != null) {
	                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
	            }

	            cursor = mDb.rawQuery(RAW_QUERY_CONTACT_SUGGEST
	                    + query + " ORDER BY c.display_name COLLATE LOCALIZED ASC",
	                    args);
	            break;
	        }

	        case URI_MATCHER_CONTACT_PICKER: {
	            // Unlike the suggest case, the caller's selection is wrapped in its own WHERE
	            // clause. The result columns are read by position through the RAW_QUERY_PICKER_*
	            // indexes.
	            cursor = mDb.rawQuery(RAW_QUERY_CONTACT_PICKER
	                    + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + " ORDER BY c.display_name COLLATE LOCALIZED ASC",
                        selectionArgs);
	            break;
	        }

	        default: {
	            cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
	            break;
	        }
		}

		return cursor;
	}

	@Override
    public Uri insert(Uri uri, ContentValues initialValues) {
		// The contact row is written from a stripped copy. The original initialValues still
		// carries the email_* keys that insertContactEmails reads.
		ContentValues cv = getContactContentValues(initialValues);
		Uri result = super.insert(uri, cv);
		long rowId = result != null ? ContentUris.parseId(result) : 0;
		// parseId takes the trailing row id from the returned URI. Emails are stored only when a
		// positive id came back.
		if(result != null && rowId > 0) {
		    insertContactEmails(rowId, initialValues);
		}
		return result;
    }

	/**
	 * The behavior is chosen by URI query parameters. update_default_email=true writes values
	 * straight to contacts and skips override_sync entirely. update_emails=true first updates the
	 * contact columns and then rewrites the email rows. Otherwise the values go to the base class
	 * unchanged.
	 */
	@Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
	    int rowsUpdated = 0;

        String updateDefaultEmail = uri.getQueryParameter("update_default_email");
        if("true".equals(updateDefaultEmail)) {
            rowsUpdated = updateDefaultEmail(values, selection, selectionArgs);
        }
        else {
            String updateEmails = uri.getQueryParameter("update_emails");
            if("true".equals(updateEmails)) {
                ContentValues cv = getContactContentValues(values);
    	        rowsUpdated = super.update(uri, cv, selection, selectionArgs);
                updateContactEmails(values, selection, selectionArgs);
            }
            else {
                rowsUpdated = super.update(uri, values, selection, selectionArgs);
            }

            String overrideSync = uri.getQueryParameter("override_sync");
            // This runs as a separate write after the main update and uses the same selection. It
            // sets sync_status to 1 on the rows that selection matches.
            if("true".equals(overrideSync)) {
                ContentValues cv = new ContentValues();
                cv.put("sync_status", Integer.valueOf(1));
                mDb.update("contacts", cv, selection, selectionArgs);
            }
        }

        return rowsUpdated;
    }

    /**
     * All of the email inserts and the default_email_id write share one transaction. It is marked
     * successful only when exactly one contacts row took the new default, so otherwise the
     * inserted emails roll back. The method returns the contact id on success and 0 otherwise,
     * including when email_count is missing or 0.
     */
    private long insertContactEmails(long contactId, ContentValues initialValues) {
        long result = 0;

        Integer emailCount = (Integer) initialValues.get("email_count");
        if(emailCount != null && emailCount != 0) {
            ContentValues emailValues = new ContentValues();
            mDb.beginTransaction();
            try {
                emailValues.put("contact_id", contactId);

                long defaultEmailId = 0;
                for(int i = 0; i < emailCount; i++) {
                    emailValues.put("email", (String) initialValues.get("email_" + i));
                    long emailId = mDb.insert("emails", null, emailValues);
                    if(emailId < 0) {
                        // Leaving here skips setTransactionSuccessful, so the finally block's
                        // endTransaction discards the emails already inserted in this loop.
                        return result;
                    }
                    else if(i == 0) {
                        defaultEmailId = emailId;
                    }
                }

                emailValues.clear();
                emailValues.put("default_email_id", defaultEmailId);
                long numRowsUpdated = mDb.update("contacts", emailValues, "_id='" + contactId + "'", null);
                if(numRowsUpdated == 1) {
                    result = contactId;
                    mDb.setTransactionSuccessful();
                }
            }
            finally {
                mDb.endTransaction();
            }
        }

        return result;
    }

    /**
     * Returns a copy, so the caller's values keep their email keys. display_name is always
     * overwritten with a value computed from first_name and last_name. When that is empty and
     * there is at least one email, email_0 is used instead. For example, with empty names and
     * email_count 2, display_name becomes email_0, and email_0 and email_1 are removed. The email
     * keys must go because the contacts table has no columns for them.
     */
    private static ContentValues getContactContentValues(ContentValues cv) {
        ContentValues result = new ContentValues(cv);

        String firstName = (String) result.get("first_name");
        String lastName = (String) result.get("last_name");
        String displayName = CommonSocialUtil.buildDisplayName(firstName, lastName);
        if (result.containsKey("email_count") && ((Integer)result.get("email_count")) > 0) {
            if (TextUtils.isEmpty(displayName)) {
                displayName = (String)result.get("email_0");
                if (displayName == null) {
                    displayName = "";
                }
            }

            Integer emailCount = result.getAsInteger("email_count");
            if(emailCount != null) {
                for(int i = 0; i < emailCount; i++) {
                    result.remove("email_" + i);
                }
            }
        }
        // This is removed even when the count is 0, which keeps the key out of the contacts write.
        result.remove("email_count");

        result.put("display_name", displayName);

        return result;
    }

    /**
     * Resolves the contact first from "_id", which must hold a Long because of the cast, and
     * otherwise from "luid" through ContactsProviderUtil. It then replaces all of that contact's
     * email rows with the new list inside one transaction, making the first new email the default.
     * The transaction commits only if the selection updates exactly one contacts row, so a
     * selection that matches several rows rolls everything back.
     */
    private int updateContactEmails(ContentValues initialValues, String selection, String[] selectionArgs) {
        int result = 0;

        long contactId = 0;
        Object id = initialValues.get("_id");
        if(id != null) {
            contactId = (Long) id;
            if(contactId == 0) {
                Log.e(LOG_TAG, "updateContactEmails invalid contact!");
                return result;
            }
        }
        else {
            String luid = (String)initialValues.get("luid");
            if(!TextUtils.isEmpty(luid)) {
                contactId = ContactsProviderUtil.getContactIdByLuid(getContext(), luid);
                if (contactId == 0) {
                    Log.e(LOG_TAG, "updateContactEmails but no existing contact!");
                    return result;
                }
            }
        }

        Integer emailCount = (Integer) initialValues.get("email_count");
        if(emailCount != null && emailCount != 0) {
            ContentValues emailValues = new ContentValues();
            mDb.beginTransaction();
            try {
                // A delete that removes nothing returns 0, which still passes the check, so a
                // contact with no stored emails simply gets its new list.
                long numRowsDeleted = mDb.delete("emails", "contact_id='" + contactId + "'", null);
                if(numRowsDeleted >= 0) {
                    emailValues.put("contact_id", contactId);

                    long defaultEmailId = 0;
                    for(int i = 0; i < emailCount; i++) {
                        emailValues.put("email", (String) initialValues.get("email_" + i));
                        long emailId = mDb.insert("emails", null, emailValues);
                        if(emailId < 0) {
                            return result;
                        }
                        else if(i == 0) {
                            defaultEmailId = emailId;
                        }
                    }

                    emailValues.clear();
                    emailValues.put("default_email_id", defaultEmailId);
                    long numRowsUpdated = mDb.update("contacts", emailValues, selection, selectionArgs);
                    if(numRowsUpdated == 1) {
                        mDb.setTransactionSuccessful();
                    }
                }
            }
            finally {
                mDb.endTransaction();
            }
        }

        return result;
    }

    /**
     * The values are applied to contacts as given, with no stripping of email keys. The caller
     * supplies the default_email_id column in them.
     */
    private int updateDefaultEmail(ContentValues initialValues, String selection, String[] selectionArgs) {
        int result = 0;

        int numRowsUpdated = mDb.update("contacts", initialValues, selection, selectionArgs);
        if(numRowsUpdated == 1) {
            result = -1;
        }

        return result;
    }

    /**
     * Produces the key layout that insert and getContactContentValues expect: the names plus
     * whatever email keys ContactsProviderUtil.prepareEmailValues adds for the list.
     */
    public static ContentValues prepareInsertContactValues(String firstName, String lastName, List<String> emails) {
        ContentValues values = new ContentValues();
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        values.putAll(ContactsProviderUtil.prepareEmailValues(emails));

        return values;
    }

    /**
     * Adding "_id" lets updateContactEmails find the contact directly without a luid lookup.
     */
    public static ContentValues prepareUpdateContactValues(long contactId, String firstName, String lastName, List<String> emails) {
        ContentValues values = prepareInsertContactValues(firstName, lastName, emails);
        values.put("_id", contactId);

        return values;
    }

    /**
     * The correlated subquery counts each contact's emails and exposes that count as the _count
     * column, which is index 2 below.
     */
    private static final String RAW_QUERY_CONTACT_PICKER =
        "SELECT c._id, c.display_name, (SELECT COUNT(e.email) FROM emails e WHERE c._id = e.contact_id) AS _count, c.photo, c.facebook_id FROM contacts c";

    /*
     * column indexes in the contact picker cursor
     */

    public static final int RAW_QUERY_PICKER_ID              = 0;
    public static final int RAW_QUERY_PICKER_DISPLAY_NAME    = 1;
    public static final int RAW_QUERY_PICKER_EMAIL_COUNT     = 2;
    public static final int RAW_QUERY_PICKER_PHOTO           = 3;
    public static final int RAW_QUERY_PICKER_FACEBOOK_ID     = 4;

    private static final String RAW_QUERY_CONTACT_SUGGEST =
        "SELECT c._id, c.display_name, e.email FROM contacts AS c LEFT JOIN emails AS e ON c._id = e.contact_id";

    /**
     * This lists each address only once, even when several contacts share it, and only for
     * contacts whose social_flag is 0.
     */
    private static final String RAW_QUERY_DISTINCT_LOCAL_CONTACT_EMAILS =
        "SELECT DISTINCT email FROM emails, contacts WHERE contacts._id=contact_id AND social_flag=0";
}
