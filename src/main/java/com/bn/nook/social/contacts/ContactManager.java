package com.bn.nook.social.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.IAuthenticationRequestHandler;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.social.contacts.model.ContactStatus;
import com.bn.nook.social.contacts.model.ContactType;
import com.bn.nook.social.contacts.model.EmailEntry;
import com.bn.nook.social.contacts.model.NameEntry;
import com.bn.nook.social.util.CommonSocialUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains methods involved in bulk operation of contacts. e.g. add contacts, delete contacts or
 * update contacts
 * 
 */
public class ContactManager {
    private static final String TAG = ContactManager.class.getSimpleName();

    // Projection array for querying name data.
    private final static String[] LIGHT_CONTACT_NAME_PROJECTION = {
            "_id",
            "first_name",
            "last_name",
            "display_name"
    };

    // Projection array for querying contact data.
    private final static String[] LIGHT_CONTACT_DATA_PROJECTION = {
            "_id",
            "default_email_id",
            "social_flag",
            "friend_status",
            "sync_error_code"
           };

    // Projection array for querying email data.
    private final static String[] EMAIL_DATA_PROJECTION = { "_id",
            "contact_id",
            "email"};

    /**
     * Retrieves list of all local contacts.
     * 
     * @param ctx App context
     * @return List of distinct email addresses of local contacts.
     */
	public static List<String> getLocalContacts(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();
		List<String> emails = new ArrayList<String>();
		Cursor c = null;
		try {
			c = cr.query(ContactsProviderUtil.DISTINCT_LOCAL_EMAIL_CONTENT_URI,
					null, null, null, null);

			// One string is added per row the provider returns, in the provider's order.
			while (c.moveToNext()) {
				String email = c
						.getString(c
								.getColumnIndexOrThrow("email"));
				emails.add(email);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return emails;
	}

    /**
     * Updates the contact name and emails.
     * 
     * @param ctx App context
     * @param contactId Contact Id
     * @param firstName First name
     * @param lastName Last name
     * @param emails List of emails. Should have at least 1 and can be more. 
     * @return {@link ContactStatus} of update operation
     */
    public static ContactStatus updateContact(Context ctx, long contactId, String firstName, String lastName, List<String> emails, boolean updateAsNookFriend, String friendEmail) {
        ContactStatus status = ContactStatus.NONE;

        // A null or empty list returns NO_EMAILS without touching the provider.
        if(emails == null || emails.size() == 0) {
            status = ContactStatus.NO_EMAILS;
        } else {
	        // Validation runs before any write, so on REGISTERED_USER or DUPLICATE nothing is
	        // updated and no sync is triggered.
	        status = ensureEmailValidity(ctx, contactId, emails, updateAsNookFriend);
	
	        if (status == ContactStatus.NONE) {
	            Uri.Builder updateAllUriBuilder = ContactsProviderUtil.CONTENT_URI_CLIENT.buildUpon();
	            updateAllUriBuilder.appendQueryParameter("update_emails", Boolean.TRUE.toString());
	            
	            ContentValues contentValues = ContactProvider.prepareUpdateContactValues(contactId, firstName, lastName, emails);
	            // When updating as Nook friend, mark the contact as invited.
	            if (updateAsNookFriend) {
	            	// The current flag is read first so the OR below keeps every existing bit. For
	            	// example, a current value of 0x01 becomes 0x41.
	            	long currentSocialFlag = ContactsProviderUtil.getSocialFlag(ctx, contactId);
	            	if(ContactsProviderUtil.isLocalContact(currentSocialFlag)) {
	            		// The override_sync parameter is added only when the existing flags mark
	            		// the contact as local.
	            		updateAllUriBuilder.appendQueryParameter("override_sync", Boolean.TRUE.toString());   
	            	}
	            	
	            	contentValues.put("friend_status", ContactsProviderUtil.FriendStatus.FRIEND_INVITE);
	                // The invite bit is ORed into the flags that were read above.
	                contentValues.put("social_flag", 0x40L | currentSocialFlag);
	                contentValues.put("friend_email", friendEmail);
	            }
	
	            // The where clause matches the single row with this _id. The built URI carries
	            // update_emails and, when added, override_sync.
	            ctx.getContentResolver().update(updateAllUriBuilder.build(), contentValues, "_id" + "='" + contactId + "'", null);
	            
	            // Sync is triggered only after the write succeeds and only for friend invites.
	            if (updateAsNookFriend) {
	                CommonSocialUtil.triggerABCSync(ctx);  
	            }
	            
	            status = ContactStatus.NONE;
	        }
        }

        return status;
    }

    /**
     * Adds contact with first name, last name and emails.
     * 
     * @param ctx App context
     * @param firstName First name
     * @param lastName Last name
     * @param emails List of emails. Should have at least 1 and can be more. 
     * @return {@link ContactStatus} of add operation
     */
    public static ContactStatus addContact(Context ctx, String firstName,
            String lastName, List<String> emails, boolean addAsNookFriend, String friendEmail) {
        ContactStatus status = ContactStatus.NONE;

        // A null or empty list returns NO_EMAILS without touching the provider.
        if(emails == null || emails.size() == 0) {
            status = ContactStatus.NO_EMAILS;
        } else {
	        status = ensureEmailValidity(ctx, 0, emails, addAsNookFriend);
	
	        if (status == ContactStatus.NONE) {
	            ContentValues contentValues = ContactProvider.prepareInsertContactValues(firstName, lastName, emails);
	            if (addAsNookFriend) {
	                contentValues.put("friend_status", ContactsProviderUtil.FriendStatus.FRIEND_INVITE);
	                // 64 is the same bit as 0x40 in updateContact. A new row has no earlier flags,
	                // so the bit is set on its own rather than ORed in.
	                contentValues.put("social_flag", 64);
	                contentValues.put("friend_email", friendEmail);
	            }
	            
	            ctx.getContentResolver().insert(ContactsProviderUtil.CONTENT_URI_CLIENT, contentValues);
	
	            // Sync is triggered only for friend invites, after the insert has been issued.
	            if (addAsNookFriend) {
	                CommonSocialUtil.triggerABCSync(ctx);  
	            }
	
	            status = ContactStatus.NONE;
	        }
        }

        return status;
    }
    
    /**
     * Adds a local contact with first name, last name and email.
     * 
     * @param ctx App context
     * @param firstName First name
     * @param lastName Last name
     * @param emails List of emails
     */
    public static void addContact(Context ctx, String firstName,
            String lastName, List<String> emails) {
    	// A local contact is added with no friend invite and an empty friend email, and the
    	// resulting status is discarded.
    	addContact(ctx, firstName, lastName, emails, false, "");
    }

    /**
     * Deletes contact
     * 
     * @param ctx App context
     * @param contactId The contact Id
     */
    public static void deleteContact(Context ctx, long contactId) {
        ContentResolver cr = ctx.getContentResolver();
        // The contact row is deleted first, then its emails by contact_id. The two deletes are
        // separate provider calls.
        cr.delete(ContactsProviderUtil.CONTACTS_CONTENT_URI, "_id"
                + "=" + "'" + contactId + "'", null);
        // Delete emails referring to this contact
        cr.delete(ContactsProviderUtil.EMAILS_CONTENT_URI, "contact_id"
        		+ "=" + "'" + contactId + "'", null);
    }

    /**
     * Marks contact as cancel pending
     * 
     * @param ctx App context
     * @param contactId The contact Id
     */
    public static void cancelFriendInvite(Context ctx, long contactId) {
        // The existing flags are read so only the friend-related bits change.
        long socialFlag = ContactsProviderUtil.getSocialFlag(ctx, contactId);
        
        ContentValues contentValues = new ContentValues();
        // Only the friend and device member flags are removed; other bits of the existing value
        // are kept. Any earlier sync error is cleared along with the status change.
        long newFlag = ContactsProviderUtil.removeFriendAndDeviceMemberFlags(socialFlag);
        contentValues.put("friend_status", ContactsProviderUtil.FriendStatus.CANCEL_FRIENDSHIP);
        contentValues.put("social_flag", newFlag);
        contentValues.putNull("sync_error_code");
        ctx.getContentResolver().update(ContactsProviderUtil.CONTENT_URI_CLIENT, contentValues,
                "_id" + "=" + "'" + contactId + "'", null);
        
        //Trigger sync with this change
        CommonSocialUtil.triggerABCSync(ctx);
    }

    /**
     * Change the default email.
     * 
     * @param ctx App context
     * @param contactId Contact Id
     * @param defaultEmailId Id of the email entry for email id of the contact
     */
    public static void updateDefaultEmail(Context ctx, long contactId, long defaultEmailId) {
        ContentResolver cr = ctx.getContentResolver(); 
        // Ids of 0 or below are ignored and nothing is written.
        if (defaultEmailId > 0) {
            ContentValues contactValues = new ContentValues();
            contactValues.put("default_email_id", defaultEmailId);
            Uri defaultEmailUri = ContactsProviderUtil.CONTACTS_CONTENT_URI.buildUpon()
                            .appendQueryParameter("update_default_email", Boolean.TRUE.toString()).build();
            
            cr.update(defaultEmailUri, contactValues, "_id"
                    + "=" + "'" + contactId + "'", null);
        }
    }

    /**
     * Set or clears BN flag.
     * 
     * @param ctx App context
     * @param contactId Contact Id
     * @param setBnFlag True - set bn flag. False - clears bn flag. 
     */
    public static void updateBNFlag(Context ctx, long contactId, boolean setBnFlag) {
        long socialFlag = ContactsProviderUtil.getSocialFlag(ctx, contactId);
        
        if (setBnFlag) {
            // Only bit 0 changes and the other bits are written back unchanged. For example, 0x40
            // becomes 0x41 when set, and 0x41 becomes 0x40 when cleared.
            socialFlag = socialFlag | 1L;
        } else {
            socialFlag = socialFlag & ~1L;
        }
        
        ContentValues contactValues = new ContentValues();
        contactValues.put("social_flag", socialFlag);
        ctx.getContentResolver().update(ContactsProviderUtil.CONTENT_URI_CLIENT, contactValues,
                "_id" + "="
                        + "'" + contactId + "'", null);
    }

    /**
     * Returns email entries for a contact.
     * 
     * @param ctx App context
     * @param contactId Contact Id
     * @return List of {@link EmailEntry}
     */
    public static List<EmailEntry> getContactEmailsById(Context ctx, long contactId) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = null;
        List<EmailEntry> emailData = new ArrayList<EmailEntry>();

        // If no contact row matches, this stays 0, and an entry is flagged default only when its
        // own id equals 0.
        long defaultEmailId = 0;

        try {
            c = cr.query(ContactsProviderUtil.CONTACTS_CONTENT_URI, 
            		LIGHT_CONTACT_DATA_PROJECTION,
                    "_id" + "='"
                            + contactId + "'", null, null);

            if (c.moveToFirst()) {
                defaultEmailId = c.getLong(c.getColumnIndexOrThrow("default_email_id"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // The cursor variable is reused; the first cursor was already closed in the finally block
        // above.
        try {
            c = cr.query(ContactsProviderUtil.EMAILS_CONTENT_URI, 
            		EMAIL_DATA_PROJECTION,
            		"contact_id" + "='" + contactId + "'", 
            		null, null);

            while (c.moveToNext()) {
                long emailId = c.getLong(c.getColumnIndexOrThrow("_id"));
                String email = c.getString(c.getColumnIndexOrThrow("email"));
                emailData.add(new EmailEntry(emailId, email, defaultEmailId == emailId));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return emailData;
    }

    /**
     * Returns name entry for a contact.
     * 
     * @param ctx App context
     * @param contactId Contact Id
     * @return {@link NameEntry}
     */
    public static NameEntry getContactNameById(Context ctx, long contactId) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = null;
        // These empty strings are returned unchanged when no row matches the id.
        String firstName = "";
        String lastName = "";
        String displayName = "";

        try {
            c = cr.query(ContactsProviderUtil.CONTACTS_CONTENT_URI, 
            		LIGHT_CONTACT_NAME_PROJECTION,
                    "_id" + "='"
                            + contactId + "'", null, null);

            if (c.moveToFirst()) {
                firstName = c.getString(c.getColumnIndexOrThrow("first_name"));
                lastName = c.getString(c.getColumnIndexOrThrow("last_name"));
                displayName = c.getString(c.getColumnIndexOrThrow("display_name"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return new NameEntry(contactId, firstName, lastName, displayName);
    }

    /**
     * Returns contact Id for an email address
     * 
     * @param ctx App context
     * @param email Email address
     * @return Contact Id
     */
    public static long getContactIdByEmail(Context ctx, String email) {
        ContentResolver cr = ctx.getContentResolver();
        long contactId = 0;
        Cursor c = null;

        try {
            c = cr.query(ContactsProviderUtil.EMAILS_CONTENT_URI, EMAIL_DATA_PROJECTION,
                    "email" + "=" + DatabaseUtils.sqlEscapeString(email.toLowerCase()), null, null);

            // When several rows share the address, the contact of the first row returned wins. If
            // none match, 0 is returned.
            if (c.moveToFirst()) {
                contactId = c.getLong(c.getColumnIndexOrThrow("contact_id"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return contactId;
    }

    /**
     * Returns the friend and social status of the contact
     * 
     * @param ctx App context
     * @param contactId Contact Id
     * @return {@link ContactType}
     */
    public static ContactType getContactType(Context ctx, long contactId) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = null;
        // Returns null when no contact row matches the id.
        ContactType contactType = null;

        try {
            c = cr.query(ContactsProviderUtil.CONTACTS_CONTENT_URI,
                    LIGHT_CONTACT_DATA_PROJECTION,
                    "_id" + "='" + contactId + "'", null,
                    null);

            if (c.moveToFirst()) {
                long socialFlag = c.getLong(c
                        .getColumnIndexOrThrow("social_flag"));
                int friendStatus = c
                        .getInt(c
                                .getColumnIndexOrThrow("friend_status"));
                String cloudError = c
                        .getString(c
                                .getColumnIndexOrThrow("sync_error_code"));
                contactType = new ContactType(socialFlag, friendStatus, cloudError);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return contactType;
    }
    
    /**
     * Checks if list of emails have duplicated contact
     * 
     * @param ctx App context
     * @param contactId Contact email must not match for this contact. Set it to 0 to check all contacts.
     * @param emails List of emails to check for duplication
     * @return {@link ContactStatus}
     */
    private static ContactStatus ensureEmailValidity(Context ctx,
            long contactId, List<String> emails, boolean addingAsFriend) {
        // The account's own address is rejected only when inviting as a friend, and before the
        // duplicate query runs. List contains compares with equals, so this match is
        // case-sensitive.
        if (addingAsFriend) {
            // if we are inviting contact to become nook friend and if
            // contact's
            // email is of nook account itself
            // return REGISTERED_USER status
            IAuthenticationRequestHandler authManager = AuthenticationManager.getAuthenticationManager(ctx);
            String accountEmail = authManager.getUserData().getEmail();
            if (emails.contains(accountEmail)) {
                return ContactStatus.REGISTERED_USER;
            }
        }

        // used to match contact for new emails
        StringBuffer sb = new StringBuffer();

        // Rows owned by contactId are excluded so an update can keep its own emails, while
        // addContact passes 0 to check against every contact. For id 7 and emails a and b the
        // clause reads contact_id<>7 AND (email='a' OR email='b').
        sb.append("contact_id" + "<>"
                + contactId);
        sb.append(" AND (");
        // Callers reject null and empty lists first, so the OR group always holds at least one
        // email comparison.
        int emailCount = emails.size();
        for (int i = 0; i < emailCount; i++) {
            sb.append("email" + "="
                    + DatabaseUtils.sqlEscapeString(String.valueOf(emails.get(i))));

            if (i < emailCount - 1) {
                sb.append(" OR ");
            }
        }
        sb.append(")");

        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(ContactsProviderUtil.EMAILS_CONTENT_URI, 
        		new String[] { "contact_id" },
                sb.toString(), null, null);

        // A single matching row is enough for DUPLICATE. The count is taken across all given
        // emails, not per email.
        int resultCount = c.getCount();
        c.close();

        // If results contains a found that means new set of emails is duplicate.
        return resultCount > 0 ? ContactStatus.DUPLICATE : ContactStatus.NONE;
    }
    
    /**
     * Retrieve list of all contact Ids
     * 
     * @param ctx The App context
     * @return List of contact Ids
     */
	public static List<Long> getAllContacts(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();
		List<Long> ids = new ArrayList<Long>();
		Cursor c = null;
		try {
			c = cr.query(ContactsProviderUtil.CONTACTS_CONTENT_URI, null, null, null,
					null);

			while (c.moveToNext()) {
				Long id = c.getLong(c.getColumnIndexOrThrow("_id"));
				ids.add(id);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return ids;
	}
	
	/**
	 * Deletes all contacts
	 * @param ctx The App context
	 */
	public static void deleteAllContacts(Context ctx) {
		// Ids are collected before any delete so that iteration does not depend on rows being
		// removed. Each contact is deleted in its own calls, so a failure partway leaves the
		// earlier contacts already deleted.
		List<Long> ids = getAllContacts(ctx);
		// Delete these entries from contacts
		for (Long id : ids) {
			deleteContact(ctx, id);
		}
	}
}
