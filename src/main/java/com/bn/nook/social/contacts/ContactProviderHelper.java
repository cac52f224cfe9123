/*
 * Holds the account constants that label the contact sources, plus static helpers for those
 * sources. getAccounts returns the fixed list of source pseudo-accounts minus any the caller wants
 * hidden. The email helpers send each read or default-email change to ContactManager or
 * AndroidContactManager, depending on the isFromAndroidProvider flag the caller passes.
 */
package com.bn.nook.social.contacts;

import android.accounts.Account;
import android.content.Context;
import android.text.Html;

import com.bn.nook.social.contacts.model.EmailEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContactProviderHelper {

    private static final String TAG = ContactProviderHelper.class.getSimpleName();

    // boolean to indicate which contacts api to use
    public static final boolean IS_USING_ANDROID_PROVIDER = false;

    // NOOK friend information
    private static final String USER_ACCOUNT_TYPE = "com.bn.authentication.user";
    public static final String FILTER_ACCOUNT_TYPE = "com.bn.authentication.device";

    public static final String NOOK_FRIEND_TYPE = "vnd.android.cursor.item/nook_friend";
    public static final String LOCAL_CONTACT_TAG = "local_contact";

    private static final String USER_ACCOUNT_NAME = "user";
    public static final String FILTER_ACCOUNT_NAME = "device";
    public static final String EXCHANGE_ACCOUNT_MANAGER_TYPE = "com.android.exchange";
    public static final String USER_ACCOUNT_NAME_GMAIL = "Google Contacts";
    public static final String USER_ACCOUNT_NAME_FACEBOOK = "Facebook Contacts";
    public static final String USER_ACCOUNT_NAME_ALL_CONTACTS = "All Contacts";
    /**
     * Html.fromHtml resolves the character entity, so the name holds the symbol itself rather than
     * the entity text.
     */
    public static final String USER_ACCOUNT_NAME_NOOK_FRIEND = Html.fromHtml("NOOK Friends&#8482;").toString();
    /**
     * Each of these source accounts except the device one shares USER_ACCOUNT_TYPE and is
     * distinguished by name alone.
     */
    public static final Account FILTER_USER_SOURCE = new Account(USER_ACCOUNT_NAME, USER_ACCOUNT_TYPE);
    public static final Account FILTER_DEVICE_SOURCE = new Account(FILTER_ACCOUNT_NAME, FILTER_ACCOUNT_TYPE);
    public static final Account ALL_ACCOUNT_SOURCE = new Account(USER_ACCOUNT_NAME_ALL_CONTACTS,
            USER_ACCOUNT_TYPE);
    public static final Account NOOK_FRIEND_SOURCE = new Account(ContactProviderHelper.USER_ACCOUNT_NAME_NOOK_FRIEND,
            USER_ACCOUNT_TYPE);
    public static final Account GMAIL_ACCOUNT_SOURCE = new Account(USER_ACCOUNT_NAME_GMAIL,
            USER_ACCOUNT_TYPE);
    public static final Account FACEBOOK_SOURCE = new Account(USER_ACCOUNT_NAME_FACEBOOK,
            USER_ACCOUNT_TYPE);
    private static final List<Account> HIDE_ACCOUNTS = new ArrayList<Account>();
    private static final Comparator<Account> ALPHABETICAL_ORDER = new Comparator<Account>() {
    @Override
    public int compare(Account object1, Account object2) {
            return object1.name.compareTo(object2.name);
        }
    };

    static { // static initializer
        HIDE_ACCOUNTS.add(FILTER_USER_SOURCE);
        HIDE_ACCOUNTS.add(FILTER_DEVICE_SOURCE);
    }

    // Contact source selections.
    public static final int ALL_CONTACTS = 0;
    /**
     * The values 0–3 equal the positions at which getAccounts inserts the four sources, before any
     * of them are removed.
     */
    public static final int NOOK_FRIENDS = 1;
    public static final int GMAIL_CONTACTS = 2;
    public static final int FACEBOOK_CONTACTS = 3;

    public boolean isExchangeAccount(String type) {
        return EXCHANGE_ACCOUNT_MANAGER_TYPE.equalsIgnoreCase(type);
    }

    /**
     * Always starts from the same four accounts, in the order all, NOOK friends, Gmail, Facebook.
     * Account.equals compares name and type, so removeAll drops any listed account whose name and
     * type both match. For example, passing [FACEBOOK_SOURCE] leaves three entries. A null list
     * hides nothing.
     */
    public static List<Account> getAccounts(Context ctx,
            List<Account> hideAdditionalAccounts) {
        List<Account> all = new ArrayList<Account>();
        // add Dummy accounts.

        all.add(0, ALL_ACCOUNT_SOURCE);
        all.add(1, NOOK_FRIEND_SOURCE);

        all.add(2, GMAIL_ACCOUNT_SOURCE);
        all.add(3, FACEBOOK_SOURCE);

        if (hideAdditionalAccounts != null) {
            all.removeAll(hideAdditionalAccounts);
        }
        return all;
    }

    /**
     * isFromAndroidProvider picks the store. The local provider is queried by contact id through
     * ContactManager, and the platform contacts are queried through AndroidContactManager.
     */
    public static List<EmailEntry> getContactEmailData(Context ctx, long contactId, boolean isFromAndroidProvider) {
        List<EmailEntry> emailData;
        if (!isFromAndroidProvider) {
            emailData = ContactManager.getContactEmailsById(ctx, contactId);
        } else {
            emailData = AndroidContactManager.getContactEmailEntry(ctx, contactId);
        }
        return emailData;
    }

    /**
     * Only the local path passes contactId. The Android path identifies the change by emailId
     * alone.
     */
    public static void updateContactDefaultEmail(Context ctx, long contactId, long emailId, boolean isFromAndroidProvider) {
        if (!isFromAndroidProvider) {
            ContactManager.updateDefaultEmail(ctx, contactId, emailId);
        } else {
            AndroidContactManager.updateDefaultEmail(ctx, emailId);
        }
    }
}
