/*
 * Tests ContactProvider through the content resolver and, for the upgrade case, as a freshly built
 * provider. The contact_picker rows carry a name and an e-mail count, while the contact_suggest
 * rows carry a name and one e-mail each. Inserts come from prepareInsertContactValues. Updates are
 * steered by the update_emails, override_sync and update_default_email query parameters. Databases
 * written with version 7 and 8 schemas must keep their contact on upgrade. insertSynced,
 * contactRow and rows are helpers that insert a contact with a social flag and read rows back as
 * strings.
 */
package com.bn.nook.social.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bn.nook.db.ContactsProviderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactProviderTest {

    /**
     * The provider's authority as a base URI, with the path appended for each query.
     */
    private static final String AUTHORITY = "content://com.bn.nook.social.contacts.provider/";

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void pickerCountsEmailsAndSuggestFiltersByNameWithEmails() {
        ContactManager.addContact(ctx, "Nora", "Bell", Arrays.asList("nora@example.com", "n.bell@example.com"));
        ContactManager.addContact(ctx, "Ann", "Lee", Arrays.asList("ann@example.com"));
        // Inserted with names only, so this contact has no e-mails.
        ContentValues noEmail = new ContentValues();
        noEmail.put("first_name", "Anton");
        noEmail.put("last_name", "");
        ctx.getContentResolver().insert(ContactsProviderUtil.CONTACTS_CONTENT_URI, noEmail);

        // Rows are ordered by name, each showing its e-mail count: 1, 0 and 2. The selection uses
        // the alias c, which the provider's query gives the contacts table.
        assertEquals(Arrays.asList("Ann Lee 1", "Anton 0", "Nora Bell 2"),
                rows(Uri.parse(AUTHORITY + "contact_picker"), "c.social_flag=0"));
        // filter=n matches all three names, but the contact with no e-mails yields no row. Each
        // other contact yields one row per e-mail, in insertion order.
        assertEquals(Arrays.asList("Ann Lee ann@example.com", "Nora Bell nora@example.com",
                "Nora Bell n.bell@example.com"), rows(Uri.parse(AUTHORITY + "contact_suggest?filter=n"), null));
        assertEquals(Arrays.asList("Ann Lee 1", "Anton 0", "Nora Bell 2"), rows(Uri.parse(AUTHORITY + "contact_picker"), null));
        assertEquals(Arrays.asList("Ann Lee 1"), rows(Uri.parse(AUTHORITY + "contact_picker"), "c.first_name=?", "Ann"));
        // The suggest selection starts with "AND" because the provider appends it after its own
        // filter condition; the ? is bound to the given first name.
        assertEquals(Arrays.asList("Nora Bell nora@example.com", "Nora Bell n.bell@example.com"),
                rows(Uri.parse(AUTHORITY + "contact_suggest?filter=n"), "AND c.first_name=?", "Nora"));
    }

    @Test
    public void failedInsertReturnsNullAndAddsNoEmails() {
        ContentValues values = ContactProvider.prepareInsertContactValues("Eve", "", Arrays.asList("eve@example.com"));
        // An explicit _id of 5 fixes the row id, so the second insert collides with the first.
        values.put("_id", 5L);
        assertEquals("5", ctx.getContentResolver().insert(ContactsProviderUtil.CONTACTS_CONTENT_URI, values).getLastPathSegment());
        // The failed insert returns null and leaves the contact with its single e-mail, with no
        // second copy.
        assertNull(ctx.getContentResolver().insert(ContactsProviderUtil.CONTACTS_CONTENT_URI, values)); // the same _id again
        assertEquals(Arrays.asList("eve@example.com"), ContactsProviderUtil.getContactEmails(ctx, 5));
    }

    @Test
    public void localEmailsAreDistinctAndSkipSocialContacts() {
        ContactManager.addContact(ctx, "Gale", "Summers", Arrays.asList("gale@example.com", "g.s@example.com"));
        // The flag-0 synced contact repeats an e-mail the local contact already has; the flag-5
        // contact must not appear at all.
        insertSynced("Gale", "gale@example.com", 0);
        insertSynced("Harper", "harper@example.com", 5);

        List<String> emails = ContactManager.getLocalContacts(ctx);
        // Sorted because the listing's order is not asserted, only its distinct contents.
        Collections.sort(emails);
        assertEquals(Arrays.asList("g.s@example.com", "gale@example.com"), emails);
    }

    @Test
    public void updateReplacesEmailsAndOverridesSyncOfLocalContactsOnly() {
        ContactManager.addContact(ctx, "Ivy", "Moss", Arrays.asList("ivy@example.com"));
        long local = ContactManager.getContactIdByEmail(ctx, "ivy@example.com");
        // The second contact is inserted with social flag 4.
        long facebook = insertSynced("Harper", "harper@example.com", 4);

        // Both updates pass true and their first e-mail, but the resulting rows differ in
        // sync_status.
        ContactManager.updateContact(ctx, local, "Ivy", "Moss",
                Arrays.asList("ivy.moss@example.com", "ivy@example.com"), true, "ivy.moss@example.com");
        ContactManager.updateContact(ctx, facebook, "Harper", "Q", Arrays.asList("harper@example.com"), true,
                "harper@example.com");

        // The e-mail list is replaced in the new order, and the first new e-mail becomes primary.
        assertEquals(Arrays.asList("ivy.moss@example.com", "ivy@example.com"),
                ContactsProviderUtil.getContactEmails(ctx, local));
        assertEquals("ivy.moss@example.com", ContactManager.getContactEmailsById(ctx, local).get(0).email);
        assertTrue(ContactManager.getContactEmailsById(ctx, local).get(0).isPrimary);
        // The local contact gets flag 0 + 64 = 64 and sync_status 1; the synced one gets 4 + 64 =
        // 68 and keeps sync_status 0.
        assertEquals(Arrays.asList("Ivy Moss 64 1"), contactRow(local));
        assertEquals(Arrays.asList("Harper Q 68 0"), contactRow(facebook));
    }

    @Test
    public void updatesBindSelectionArgs() {
        ContactManager.addContact(ctx, "Ivy", "Moss", Arrays.asList("ivy@example.com"));
        long id = ContactManager.getContactIdByEmail(ctx, "ivy@example.com");
        String[] args = { String.valueOf(id) };
        Uri uri = ContactsProviderUtil.CONTENT_URI_CLIENT.buildUpon().appendQueryParameter("update_emails", "true")
                .appendQueryParameter("override_sync", "true").build();
        // The selection uses ?, and the id is bound from args.
        ctx.getContentResolver().update(uri, ContactProvider.prepareUpdateContactValues(id, "Ivy", "Moss",
                Arrays.asList("ivy.moss@example.com", "ivy@example.com")), "_id=?", args);
        assertEquals(Arrays.asList("ivy.moss@example.com", "ivy@example.com"), ContactsProviderUtil.getContactEmails(ctx, id));
        assertTrue(ContactManager.getContactEmailsById(ctx, id).get(0).isPrimary);
        // Unlike the ContactManager path, this direct update leaves social_flag at 0;
        // override_sync still sets sync_status to 1.
        assertEquals(Arrays.asList("Ivy Moss 0 1"), contactRow(id));

        ContentValues values = new ContentValues();
        values.put("default_email_id", ContactManager.getContactEmailsById(ctx, id).get(1).dataId);
        // With update_default_email, the default_email_id value moves the primary flag to the
        // second e-mail.
        ctx.getContentResolver().update(ContactsProviderUtil.CONTACTS_CONTENT_URI.buildUpon()
                .appendQueryParameter("update_default_email", "true").build(), values, "_id=?", args);
        assertTrue(ContactManager.getContactEmailsById(ctx, id).get(1).isPrimary);
    }

    @Test
    public void upgradeFromVersionsSevenAndEightKeepsContacts() {
        assertUpgradeKeepsContact(7, "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, uid TEXT, photo TEXT,"
                + " display_name TEXT, first_name TEXT, last_name TEXT, default_email_id INTEGER,"
                + " social_flag INTEGER, facebook_id TEXT)", "uid");
        assertUpgradeKeepsContact(8, "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, photo TEXT,"
                + " display_name TEXT, first_name TEXT, last_name TEXT, friend_email TEXT,"
                + " default_email_id INTEGER NOT NULL DEFAULT 0, social_flag INTEGER NOT NULL DEFAULT 0, luid TEXT,"
                + " facebook_id TEXT, bn_account_id INTEGER NOT NULL DEFAULT 0,"
                + " friend_status INTEGER NOT NULL DEFAULT 0, view_state INTEGER NOT NULL DEFAULT 0,"
                + " sync_error_code TEXT, sync_status INTEGER NOT NULL DEFAULT 0)", "luid");
    }

    /** Writes an address book of the given version, opens it with a new provider and reads the contact back. */
    private void assertUpgradeKeepsContact(int version, String createContacts, String luidColumn) {
        // Removes any earlier file so the old-version database is written from scratch.
        ctx.deleteDatabase("addressbook.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("addressbook.db"), null);
        db.execSQL(createContacts);
        db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id INTEGER NOT NULL, email TEXT NOT NULL)");
        // The contact's id is put in the version's id column, which is named uid in version 7 and
        // luid in version 8.
        db.execSQL("INSERT INTO contacts (_id, " + luidColumn + ", display_name, first_name, last_name,"
                + " default_email_id, social_flag) VALUES (3, 'abc-3', 'Dana Kim', 'Dana', 'Kim', 9, 1)");
        db.execSQL("INSERT INTO emails (_id, contact_id, email) VALUES (9, 3, 'dana.kim@example.com')");
        // Stamping the old version makes the provider's open helper run its upgrade on first use.
        db.setVersion(version);
        db.close();

        // A new provider instance opens the file, so the upgrade happens during this query.
        ContactProvider provider = Robolectric.buildContentProvider(ContactProvider.class).create().get();
        Cursor c = provider.query(ContactsProviderUtil.CONTACTS_CONTENT_URI,
                new String[] { "luid", "display_name", "default_email_id", "social_flag", "is_new_nook_friend" },
                null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // After the upgrade, luid holds the old id value, default e-mail 9 and flag 1 survive, and
        // is_new_nook_friend reads 0.
        assertEquals("abc-3 Dana Kim 9 1 0", c.getString(0) + " " + c.getString(1) + " " + c.getLong(2) + " "
                + c.getLong(3) + " " + c.getInt(4));
        c.close();
        // The e-mail row for contact 3 must also survive the upgrade.
        c = provider.query(ContactsProviderUtil.EMAILS_CONTENT_URI, new String[] { "email" }, "contact_id=3", null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    /** Inserts a contact as the address-book sync does, with its social flag. */
    private long insertSynced(String firstName, String email, long socialFlag) {
        ContentValues values = ContactProvider.prepareInsertContactValues(firstName, "", Arrays.asList(email));
        // The social flag is set on top of the values prepareInsertContactValues builds; the new
        // id is parsed from the returned URI.
        values.put("social_flag", socialFlag);
        Uri row = ctx.getContentResolver().insert(ContactsProviderUtil.CONTACTS_CONTENT_URI, values);
        return Long.parseLong(row.getLastPathSegment());
    }

    /** display_name, social_flag and sync_status of a contact. */
    private List<String> contactRow(long id) {
        // The id is written into the selection directly, so at most one row is expected.
        Cursor c = ctx.getContentResolver().query(ContactsProviderUtil.CONTACTS_CONTENT_URI,
                new String[] { "display_name", "social_flag", "sync_status" }, "_id=" + id, null, null);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getLong(1) + " " + c.getInt(2));
        }
        c.close();
        return rows;
    }

    /** Each row's second and third columns (name and e-mail count, or name and e-mail). */
    private List<String> rows(Uri uri, String selection, String... args) {
        // The projection is null, so the columns come from the provider's default projection;
        // indexes 1 and 2 are read as text.
        Cursor c = ctx.getContentResolver().query(uri, null, selection, args, null);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(1) + " " + c.getString(2));
        }
        c.close();
        return rows;
    }
}
