/*
 * Tests AndroidContactManager and ContactProviderHelper against the device address book in a
 * single ordered test. Each step depends on the state the step before left. It adds a contact with
 * a name and two e-mails, then checks the raw contact's account. It then reads the name and
 * e-mails back, moves the default e-mail and edits the contact through updateContact with changed
 * and deleted entries. Finally it deletes the contact and checks that it is gone. contactIdOf
 * finds a contact through the Data table by e-mail.
 */
package com.bn.nook.social.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;

import org.robolectric.RuntimeEnvironment;

import com.bn.nook.social.contacts.model.EmailEntry;
import com.bn.nook.social.contacts.model.Entry;
import com.bn.nook.social.contacts.model.NameEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidContactManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void deviceAddressBookKeepsNameEmailsAndDefault() {
        // The first name is given with surrounding spaces and is expected back trimmed.
        AndroidContactManager.addLocalContact(ctx, Arrays.<Entry>asList(new NameEntry(" Dana ", "Page"),
                new EmailEntry("dana@example.com", true), new EmailEntry("dana.page@example.com", false)));
        // The contact is found through its second, non-primary e-mail.
        long id = contactIdOf("dana.page@example.com");
        assertTrue(id > 0);
        // Opens the backing database read-only to check that the raw contact belongs to the
        // expected account name and type, joined by a space.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("device_contacts.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals("user com.bn.authentication.user", DatabaseUtils.stringForQuery(db,
                "SELECT account_name || ' ' || account_type FROM raw_contacts WHERE _id=" + id, null));
        db.close();

        NameEntry name = AndroidContactManager.getContactNameEntry(ctx, id);
        assertEquals("Dana", name.firstName);
        // The display name is the first and last name joined by a space.
        assertEquals("Dana Page", name.displayName);
        List<EmailEntry> emails = ContactProviderHelper.getContactEmailData(ctx, id, true);
        assertEquals(2, emails.size());
        // Entries come back in insertion order; the one added with the primary flag set is first.
        assertEquals("dana@example.com", emails.get(0).email);
        assertTrue(emails.get(0).isPrimary);
        assertFalse(emails.get(1).isPrimary);

        // Making the second e-mail the default must also clear the flag on the first, leaving one
        // primary.
        ContactProviderHelper.updateContactDefaultEmail(ctx, id, emails.get(1).dataId, true);
        emails = AndroidContactManager.getContactEmailEntry(ctx, id);
        assertFalse(emails.get(0).isPrimary);
        assertTrue(emails.get(1).isPrimary);

        // The keys are ContactsContract columns: data2 is the given name of a name row, and data1
        // is the address of an e-mail row.
        name.updateValue("data2", "Dina");
        // The deleted entry is removed and the edited one is rewritten, both in one updateContact
        // call.
        emails.get(0).markAsDeleted();
        emails.get(1).updateValue("data1", "dina.page@example.com");
        AndroidContactManager.updateContact(ctx, Arrays.<Entry>asList(name, emails.get(0), emails.get(1)));
        assertEquals("Dina Page", AndroidContactManager.getContactNameEntry(ctx, id).displayName);
        emails = AndroidContactManager.getContactEmailEntry(ctx, id);
        assertEquals(1, emails.size());
        assertEquals("dina.page@example.com", emails.get(0).email);
        // The e-mail that stays keeps the primary flag it was given earlier.
        assertTrue(emails.get(0).isPrimary);

        AndroidContactManager.deleteContact(ctx, id);
        // After deleteContact, the name lookup gives null, the e-mail list is empty and the e-mail
        // lookup returns 0.
        assertNull(AndroidContactManager.getContactNameEntry(ctx, id));
        assertEquals(0, AndroidContactManager.getContactEmailEntry(ctx, id).size());
        assertEquals(0, contactIdOf("dina.page@example.com"));
    }

    /** The device address book's contact holding this e-mail, or 0. */
    private long contactIdOf(String email) {
        // Matches on the address column alone, with no MIME-type filter, and takes the first row's
        // contact id. The cursor is closed in finally, even on return.
        Cursor c = ctx.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID },
                Email.ADDRESS + "=?", new String[] { email }, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
