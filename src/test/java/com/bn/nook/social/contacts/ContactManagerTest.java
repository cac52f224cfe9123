package com.bn.nook.social.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.bn.nook.social.contacts.model.ContactStatus;
import com.bn.nook.social.contacts.model.EmailEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void addressBookKeepsContactEmailsAndDefault() {
        assertEquals(ContactStatus.NONE, ContactManager.addContact(ctx, "Dana", "Page",
                Arrays.asList("dana@example.com", "dana.page@example.com"), false, ""));
        long id = ContactManager.getContactIdByEmail(ctx, "DANA@example.com");
        assertTrue(id > 0);
        assertEquals("Dana Page", ContactManager.getContactNameById(ctx, id).displayName);

        List<EmailEntry> emails = ContactManager.getContactEmailsById(ctx, id);
        assertEquals("dana@example.com", emails.get(0).email);
        assertEquals("dana.page@example.com", emails.get(1).email);
        assertTrue(emails.get(0).isPrimary);
        assertFalse(emails.get(1).isPrimary);

        ContactManager.updateDefaultEmail(ctx, id, emails.get(1).dataId);
        emails = ContactManager.getContactEmailsById(ctx, id);
        assertFalse(emails.get(0).isPrimary);
        assertTrue(emails.get(1).isPrimary);

        ContactManager.deleteContact(ctx, id);
        assertEquals(0, ContactManager.getContactEmailsById(ctx, id).size());
        assertEquals(0, ContactManager.getContactIdByEmail(ctx, "dana@example.com"));
    }
}
