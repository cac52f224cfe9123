/*
 * Tests ContactManager over the app's own address book. addContact and updateContact report a
 * ContactStatus (NONE, NO_EMAILS, REGISTERED_USER or DUPLICATE). Contacts are looked up by e-mail
 * or id, their e-mails are read with primary flags, and the default e-mail is moved. The
 * friend-invite flags and the BN flag are read back as the contact's social flag through
 * ContactsProviderUtil.getSocialFlag. Deletion is covered for one contact and for all contacts.
 */
package com.bn.nook.social.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.social.contacts.model.ContactStatus;
import com.bn.nook.social.contacts.model.ContactType;
import com.bn.nook.social.contacts.model.EmailEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void addressBookKeepsContactEmailsAndDefault() {
        // NONE means the contact was stored; the trailing flag is false and the address is empty
        // here.
        assertEquals(ContactStatus.NONE, ContactManager.addContact(ctx, "Dana", "Page",
                Arrays.asList("dana@example.com", "dana.page@example.com"), false, ""));
        // The e-mail is given in different case and still finds the contact, so lookup ignores
        // case.
        long id = ContactManager.getContactIdByEmail(ctx, "DANA@example.com");
        assertTrue(id > 0);
        assertEquals("Dana Page", ContactManager.getContactNameById(ctx, id).displayName);

        List<EmailEntry> emails = ContactManager.getContactEmailsById(ctx, id);
        // E-mails come back in the order given; the first is made primary.
        assertEquals("dana@example.com", emails.get(0).email);
        assertEquals("dana.page@example.com", emails.get(1).email);
        assertTrue(emails.get(0).isPrimary);
        assertFalse(emails.get(1).isPrimary);

        // Takes the e-mail's data id; the primary flag moves from the first e-mail to the second.
        ContactManager.updateDefaultEmail(ctx, id, emails.get(1).dataId);
        emails = ContactManager.getContactEmailsById(ctx, id);
        assertFalse(emails.get(0).isPrimary);
        assertTrue(emails.get(1).isPrimary);

        ContactManager.deleteContact(ctx, id);
        assertEquals(0, ContactManager.getContactEmailsById(ctx, id).size());
        // After deleteContact, the id has no e-mails and a lookup by its old e-mail returns 0.
        assertEquals(0, ContactManager.getContactIdByEmail(ctx, "dana@example.com"));
    }

    @Test
    public void addAndUpdateRejectMissingOwnAndDuplicateEmails() {
        // An empty e-mail list gives NO_EMAILS and stores nothing.
        assertEquals(ContactStatus.NO_EMAILS, ContactManager.addContact(ctx, "No", "Mail",
                Collections.<String>emptyList(), false, ""));
        // With the flag true and the added e-mail matching the given address, the result is
        // REGISTERED_USER and nothing is stored.
        assertEquals(ContactStatus.REGISTERED_USER, ContactManager.addContact(ctx, "Alex", "Reader",
                Arrays.asList("alex.reader@example.com"), true, "alex.reader@example.com"));
        ContactManager.addContact(ctx, "Ivy", "Moss", Arrays.asList("ivy@example.com"));
        ContactManager.addContact(ctx, "Jo", "Park", Arrays.asList("jo@example.com"));
        // A single e-mail already held by another contact makes the whole add DUPLICATE, even when
        // a new address comes first.
        assertEquals(ContactStatus.DUPLICATE, ContactManager.addContact(ctx, "Ivy", "M",
                Arrays.asList("new@example.com", "ivy@example.com"), false, ""));
        // Five adds were tried, but only the two NONE ones stored a contact.
        assertEquals(2, ContactManager.getAllContacts(ctx).size());
        long ivy = ContactManager.getContactIdByEmail(ctx, "ivy@example.com");

        // Taking another contact's e-mail is DUPLICATE, and the rejected update leaves the name
        // unchanged.
        assertEquals(ContactStatus.DUPLICATE, ContactManager.updateContact(ctx, ivy, "Ivy", "Park",
                Arrays.asList("jo@example.com"), false, ""));
        assertEquals("Ivy Moss", ContactManager.getContactNameById(ctx, ivy).displayName);
        // Keeping its own e-mail and adding a new one is NONE, and the new e-mail maps to the same
        // id.
        assertEquals(ContactStatus.NONE, ContactManager.updateContact(ctx, ivy, "Ivy", "Stone",
                Arrays.asList("ivy@example.com", "ivy.stone@example.com"), false, ""));
        assertEquals("Ivy Stone", ContactManager.getContactNameById(ctx, ivy).displayName);
        assertEquals(ivy, ContactManager.getContactIdByEmail(ctx, "ivy.stone@example.com"));
        assertEquals(0, ContactsProviderUtil.getSocialFlag(ctx, ivy));
    }

    @Test
    public void friendInviteSetsFlagsUntilCancelled() {
        ContactManager.addContact(ctx, "Kai", "Lund", Arrays.asList("kai@example.com"), true, "kai@example.com");
        long kai = ContactManager.getContactIdByEmail(ctx, "kai@example.com");
        // Adding with the flag true and a matching address marks a friend action pending and sets
        // social flag 64.
        assertTrue(ContactManager.getContactType(ctx, kai).isFriendActionPending());
        assertEquals(64, ContactsProviderUtil.getSocialFlag(ctx, kai));

        ContactManager.updateBNFlag(ctx, kai, true);
        // updateBNFlag(true) adds 1 to the flag: 64 becomes 65.
        assertEquals(65, ContactsProviderUtil.getSocialFlag(ctx, kai));
        // cancelFriendInvite clears the pending and cloud-error states but leaves the flag value
        // at 65.
        ContactManager.cancelFriendInvite(ctx, kai);
        ContactType type = ContactManager.getContactType(ctx, kai);
        assertFalse(type.isFriendActionPending());
        assertFalse(type.isCloudError());
        assertEquals(65, ContactsProviderUtil.getSocialFlag(ctx, kai));
        ContactManager.updateBNFlag(ctx, kai, false);
        // updateBNFlag(false) takes the 1 back off: 65 becomes 64.
        assertEquals(64, ContactsProviderUtil.getSocialFlag(ctx, kai));
        // The only contact in this test is the one just added, so id + 1 has no row and its type
        // is null.
        assertNull(ContactManager.getContactType(ctx, kai + 1));
    }

    @Test
    public void deleteAllContactsEmptiesAddressBook() {
        ContactManager.addContact(ctx, "Ivy", "Moss", Arrays.asList("ivy@example.com"));
        ContactManager.addContact(ctx, "Jo", "Park", Arrays.asList("jo@example.com"));
        List<Long> ids = ContactManager.getAllContacts(ctx);
        // getAllContacts lists ids in insertion order.
        assertEquals(Arrays.asList(ContactManager.getContactIdByEmail(ctx, "ivy@example.com"),
                ContactManager.getContactIdByEmail(ctx, "jo@example.com")), ids);

        ContactManager.deleteAllContacts(ctx);
        // deleteAllContacts leaves no ids and no e-mail lookups.
        assertEquals(0, ContactManager.getAllContacts(ctx).size());
        assertEquals(0, ContactManager.getContactIdByEmail(ctx, "jo@example.com"));
    }
}
