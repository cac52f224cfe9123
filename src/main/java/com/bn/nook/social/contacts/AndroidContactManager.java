/*
 * Reads and writes contact data rows through the Android contacts provider. The query helpers
 * fetch a contact's name row or email rows by contact id from ContactsContract.Data. The write
 * helpers turn Entry objects into ContentProviderOperation lists and apply each list in one
 * applyBatch call on the contacts authority. getAddOperation, getUpdateOperation and
 * getDeleteOperation only append to the caller's list; each chooses its operation from the entry's
 * new, changed and deleted flags and its NameEntry or EmailEntry subtype. Write failures are
 * logged and swallowed, not thrown.
 */
package com.bn.nook.social.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;

import com.bn.nook.social.contacts.model.EmailEntry;
import com.bn.nook.social.contacts.model.Entry;
import com.bn.nook.social.contacts.model.NameEntry;
import com.bn.nook.social.util.CommonSocialUtil;

import java.util.ArrayList;
import java.util.List;

public class AndroidContactManager {
    /**
     * Authority passed to every applyBatch call and used as the base of the URIs below.
     */
    public static final String ANDROID_PROVIDER_AUTHORITY = "com.android.contacts";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + ANDROID_PROVIDER_AUTHORITY);

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "custom_contact_data");

    public static final Uri CONTENT_FILTER_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "custom_contact_data/filter");

    /**
     * The tag is taken from ContactProviderHelper's simple name, so these log lines appear under
     * that class's tag.
     */
    private static final String TAG = ContactProviderHelper.class.getSimpleName();

    /**
     * Returns an open cursor over the contact's email data rows, with row id, display name, photo
     * id, address (DATA1) and DATA10; the caller owns the cursor and must close it. The contact id
     * is bound as a selection argument, while the MIME type is inlined as a quoted constant.
     */
    public static Cursor getEmailsFromContact(Context ctx, long contactId) {
        String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=? AND "
                + ContactsContract.CommonDataKinds.Email.MIMETYPE + "='"
                + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

        return ctx.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] {
                        ContactsContract.Data._ID,
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.PHOTO_ID,
                        ContactsContract.CommonDataKinds.Email.DATA1
                        , ContactsContract.CommonDataKinds.Email.DATA10 }, where,
                new String[] { String.valueOf(contactId) }, null);
    }

    /**
     * Builds a NameEntry from the contact's structured-name data row, using its row id and its
     * given, family and display names. It returns null when no such row matches. Only the first
     * matching row is read, and the cursor is closed in finally even if a column lookup throws.
     */
    public static NameEntry getContactNameEntry(Context ctx, long contactId) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = null;
        NameEntry entry = null;

        String where = ContactsContract.CommonDataKinds.Contactables.CONTACT_ID + "=?";
        where += " AND " + ContactsContract.CommonDataKinds.Contactables.MIMETYPE + "='"
                + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";

        try {
            c = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] {
                            ContactsContract.Data._ID,
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME },
                    where,
                    new String[] { String.valueOf(contactId) }, null);

            if (c.moveToFirst()) {
                // Phone._ID is the same _id column as Data._ID, so this reads the data row id that
                // updates later select on.
                long dataId = c.getLong(c
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));

                String firstName = c
                        .getString(
                                c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                String lastName = c.getString(c
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

                String displayName = c
                        .getString(c
                                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));

                entry = new NameEntry(dataId, firstName, lastName, displayName);

                Log.i(TAG, "@@@@@@@@@@@@@ NAME @@@@@@@@@@@@@@@@@@@@@");

                Log.i(TAG, "firstName=" + firstName);
                Log.i(TAG, "lastName=" + lastName);
                Log.i(TAG, "displayName=" + displayName);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return entry;
    }

    /**
     * Collects each email data row of the contact into an EmailEntry, in cursor order; returns an
     * empty list when nothing matches.
     */
    public static List<EmailEntry> getContactEmailEntry(Context ctx, long contactId) {
        List<EmailEntry> entries = new ArrayList<EmailEntry>();

        String where = ContactsContract.CommonDataKinds.Contactables.CONTACT_ID + "=?";
        where += " AND " + ContactsContract.CommonDataKinds.Contactables.MIMETYPE + "='"
                + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

        Cursor c = ctx.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] {
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Email.DATA1,
                        ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                        ContactsContract.CommonDataKinds.Email.DATA10 }, where,
                new String[] { String.valueOf(contactId) }, null);
        try {
            while (c.moveToNext()) {
                long dataId = c.getLong(c
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
                String email = c.getString(c
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA1));
                // Only a stored value of 1 counts as primary; 0 or any other value gives false.
                boolean isPrimary = (c.getShort(c
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)) == 1);
                // DATA10 is compared with ContactProviderHelper.LOCAL_CONTACT_TAG ignoring case,
                // and the result is only logged; it is not stored in the EmailEntry.
                boolean isLocalContact = ContactProviderHelper.LOCAL_CONTACT_TAG
                        .equalsIgnoreCase(c
                                .getString(c
                                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA10)));

                Log.i(TAG, "@@@@@@@@@@@@@@@ EMAIL @@@@@@@@@@@@@@@@@@@");
                Log.i(TAG, "dataId=" + dataId);
                Log.i(TAG, "email=" + email);
                Log.i(TAG, "isPrimary=" + isPrimary);
                Log.i(TAG, "isLocalContact=" + isLocalContact);

                entries.add(new EmailEntry(dataId, email, isPrimary));
            }
        } finally {
            c.close();
        }
        return entries;
    }

    /**
     * Creates a new raw contact under the ContactProviderHelper.FILTER_USER_SOURCE account and
     * adds one data row for each new entry, all in one batch. The raw-contact insert must stay at
     * index 0, because each data insert from getAddOperation back-references that index for its
     * raw contact id. Entries not flagged new add nothing.
     */
    public static void addLocalContact(Context ctx, List<Entry> entries) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI
                .buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME,
                        ContactProviderHelper.FILTER_USER_SOURCE.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE,
                        ContactProviderHelper.FILTER_USER_SOURCE.type)
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();

        // AGGREGATION_MODE_DISABLED keeps this raw contact from being merged with other contacts;
        // SOURCE_ID is fixed at 0.
        ops.add(ContentProviderOperation.newInsert(rawContactUri)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
                        ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
                .withValue(ContactsContract.RawContacts.SOURCE_ID, 0)
                .build());

        for (Entry entry : entries) {
            getAddOperation(entry, ops);
        }

        // ops always holds the raw-contact insert at this point. So even an empty entries list
        // still applies a batch that creates a raw contact with no data rows.
        if (ops.size() > 0) {
            try {
                ctx.getContentResolver().applyBatch(ANDROID_PROVIDER_AUTHORITY, ops);
            } catch (Exception e) {
                Log.e(TAG, "Error adding contact!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives each entry at most one operation, checked in the order new, then changed, then
     * deleted; entries with none of these flags are skipped. An entry flagged both changed and
     * deleted takes the changed branch, and getUpdateOperation ignores deleted entries, so it
     * produces no operation at all.
     */
    public static void updateContact(Context ctx, List<Entry> entries) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (Entry entry : entries) {
            if (entry.isNew()) {
                getAddOperation(entry, ops);
            } else if (entry.isMarkedAsChanged()) {
                getUpdateOperation(entry, ops);
            } else if (entry.isMarkedAsDeleted()) {
                getDeleteOperation(entry, ops);
            }
        }

        // This warning is logged every time; the batch below is still applied.
        Log.w(TAG, "************ SKIP UPDATE!!! ****************");

        if (ops.size() > 0) {
            try {
                ctx.getContentResolver().applyBatch(ANDROID_PROVIDER_AUTHORITY, ops);
            } catch (Exception e) {
                Log.e(TAG, "Error updating contact!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets IS_PRIMARY and IS_SUPER_PRIMARY on one email data row, selected by its row id, and
     * rewrites its MIMETYPE to the email type in the same update. The flags on the contact's other
     * email rows are not changed here.
     */
    public static void updateDefaultEmail(Context ctx, long dataId) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(BaseColumns._ID + "=?", new String[] { String.valueOf(dataId) })
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.IS_PRIMARY, 1)
                .withValue(ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY, 1);

        Log.i(TAG, "------------ UPDATE default email to dataid=" + dataId + " !! -------------------");
        ops.add(builder.build());

        if (ops.size() > 0) {
            try {
                ctx.getContentResolver().applyBatch(ANDROID_PROVIDER_AUTHORITY, ops);
            } catch (Exception e) {
                Log.e(TAG, "Error updating contact default email!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes each data row of the contact and then the raw contact itself, in a single batch. The
     * same id is matched against Data.CONTACT_ID in the query and appended to the RawContacts URI
     * for the final delete.
     */
    public static void deleteContact(Context ctx, long contactId) {
        Uri contactUri = ContentUris
                .withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contactId).buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

        // The row ids are read in full and the cursor is closed before any operation is built.
        ArrayList<String> dataIds = new ArrayList<String>();
        Cursor c = ctx.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { BaseColumns._ID },
                ContactsContract.Data.CONTACT_ID + "=?",
                new String[] { String.valueOf(contactId) }, null);
        try {
            while (c.moveToNext()) {
                dataIds.add(c.getString(c.getColumnIndexOrThrow(BaseColumns._ID)));
            }
        } finally {
            c.close();
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (String dataId : dataIds) {
            getDeleteOperation(dataId, ops);
        }

        // The raw-contact delete comes last, after the deletes of its data rows.
        ops.add(ContentProviderOperation.newDelete(contactUri).build());

        if (ops.size() > 0) {
            try {
                ctx.getContentResolver().applyBatch(ANDROID_PROVIDER_AUTHORITY, ops);
            } catch (Exception e) {
                Log.e(TAG, "Error deleting contact!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends an insert for a new NameEntry or EmailEntry and returns the same list. Entries not
     * flagged new, or of any other subtype, add nothing.
     */
    private static ArrayList<ContentProviderOperation> getAddOperation(Entry entry,
            ArrayList<ContentProviderOperation> ops) {
        if (entry.isNew()) {

            if (entry instanceof NameEntry) {
                NameEntry nameEntry = (NameEntry) entry;

                Log.i(TAG, "------------ ADD nameEntry = " + nameEntry.toString() + "-------------------");

                // add name
                String firstName = nameEntry.firstName;
                String lastName = nameEntry.lastName;

                // A null name becomes an empty string and any other name is trimmed; for example,
                // " Ann " and null give "Ann" and "", which are passed to
                // CommonSocialUtil.buildDisplayName.
                firstName = firstName != null ? firstName.trim() : "";
                lastName = lastName != null ? lastName.trim() : "";

                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                CommonSocialUtil.buildDisplayName(firstName, lastName))
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                firstName)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                lastName)
                        .build());
            } else if (entry instanceof EmailEntry) {
                EmailEntry emailEntry = (EmailEntry) entry;

                Log.i(TAG, "------------ ADD emailEntry = " + emailEntry.toString() + "-------------------");

                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, 0)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA1, emailEntry.email)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA10,
                                ContactProviderHelper.LOCAL_CONTACT_TAG);

                // A primary entry sets both IS_PRIMARY and IS_SUPER_PRIMARY to 1; for a
                // non-primary entry both columns are left out of the insert.
                if (emailEntry.isPrimary) {
                    Log.i(TAG, "------------ ADD set " + emailEntry.isPrimary + " as default!! -------------------");
                    builder.withValue(ContactsContract.CommonDataKinds.Email.IS_PRIMARY, 1);
                    builder.withValue(ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY, 1);

                }
                ops.add(builder.build());
            }
        }

        return ops;
    }

    /**
     * Appends an update selected by the entry's dataId, but only for an existing entry that is
     * flagged changed and not flagged deleted; any other entry adds nothing.
     */
    private static ArrayList<ContentProviderOperation> getUpdateOperation(Entry entry,
            ArrayList<ContentProviderOperation> ops) {
        if (!entry.isNew() && !entry.isMarkedAsDeleted() && entry.isMarkedAsChanged()) {

            if (entry instanceof NameEntry) {
                NameEntry nameEntry = (NameEntry) entry;

                Log.i(TAG, "------------ UPDATE nameEntry = " + nameEntry.toString() + " -------------------");

                // update name
                String firstName = nameEntry.firstName;
                String lastName = nameEntry.lastName;

                firstName = firstName != null ? firstName.trim() : "";
                lastName = lastName != null ? lastName.trim() : "";

                ops.add(ContentProviderOperation
                        .newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(BaseColumns._ID + "=?",
                                new String[] { String.valueOf(nameEntry.dataId) })
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                CommonSocialUtil.buildDisplayName(firstName, lastName))
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                firstName)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                lastName)
                        .build());
            } else if (entry instanceof EmailEntry) {
                EmailEntry emailEntry = (EmailEntry) entry;

                Log.i(TAG, "------------ UPDATE emailEntry = " + emailEntry.toString() + " -------------------");

                // Unlike the insert, this update does not write DATA10, so the row keeps the tag
                // it already has.
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(BaseColumns._ID + "=?",
                                new String[] { String.valueOf(emailEntry.dataId) })
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, 0)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA1, emailEntry.email);

                // A false isPrimary leaves the stored primary flags as they are; it does not clear
                // them.
                if (emailEntry.isPrimary) {
                    Log.i(TAG, "------------ UPDATE set as default!! -------------------");
                    builder.withValue(ContactsContract.CommonDataKinds.Email.IS_PRIMARY, 1);
                    builder.withValue(ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY, 1);
                }

                ops.add(builder.build());
            }
        }

        return ops;
    }

    /**
     * Appends a delete of the data row with the entry's dataId, only for an existing entry flagged
     * deleted. The first log line runs for every entry passed in.
     */
    private static ArrayList<ContentProviderOperation> getDeleteOperation(Entry entry,
            ArrayList<ContentProviderOperation> ops) {

        Log.i(TAG, "------------ DELETE " + entry.type + " entry = " + entry.toString() + " -------------------");

        if (!entry.isNew() && entry.isMarkedAsDeleted()) {
            Log.i(TAG, "------------ CONFIRM DELETE " + entry.type + " entry = " + entry.toString()
                    + " -------------------");
            ops.add(ContentProviderOperation
                    .newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(BaseColumns._ID + "=?",
                            new String[] { String.valueOf(entry.dataId) }).build());
        }

        return ops;
    }

    /**
     * Unconditionally appends a delete of the data row with the given id string; deleteContact
     * uses it with ids read straight from the cursor, and no entry flags are checked.
     */
    private static ArrayList<ContentProviderOperation> getDeleteOperation(String dataId,
            ArrayList<ContentProviderOperation> ops) {

        Log.i(TAG, "------------ DELETE dataId=" + dataId + " -------------------");
        ops.add(ContentProviderOperation
                .newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(BaseColumns._ID + "=?",
                        new String[] { String.valueOf(dataId) }).build());

        return ops;
    }
}
