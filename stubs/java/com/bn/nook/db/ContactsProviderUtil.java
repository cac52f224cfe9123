/*
 * Stand-in for the device platform library's ContactsProviderUtil: the URIs of this app's
 * ContactProvider, the friend states, the social-flag bits and a few look-ups on the
 * contacts and emails tables.
 */
package com.bn.nook.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsProviderUtil {

    private static final String AUTHORITY = "content://com.bn.nook.social.contacts.provider/";

    /** The contacts table as the app's screens edit it; every change to the table notifies it. */
    public static final Uri CONTENT_URI_CLIENT = Uri.parse(AUTHORITY + "client");
    public static final Uri CONTACTS_CONTENT_URI = Uri.parse(AUTHORITY + "contacts");
    public static final Uri EMAILS_CONTENT_URI = Uri.parse(AUTHORITY + "emails");
    public static final Uri DISTINCT_LOCAL_EMAIL_CONTENT_URI = Uri.parse(AUTHORITY + "distinct_local_emails");

    /** social_flag bits */
    private static final long FLAG_BN_ACCOUNT = 0x01;
    private static final long FLAG_DEVICE_MEMBER = 0x02;
    private static final long FLAG_FACEBOOK = 0x04;
    private static final long FLAG_FRIEND = 0x80;

    /** friend_status values; 0, the column's default, is no relation at all. */
    public static class FriendStatus {
        public static final int FRIEND = 1;
        public static final int FRIEND_ACCEPT = 2;
        public static final int FRIEND_REJECT = 3;
        public static final int FRIEND_INVITE = 4;
        public static final int FRIEND_REQ = 5;
        public static final int NOT_ELIGIBLE = 6;
        public static final int CANCEL_FRIENDSHIP = 7;
        public static final int INVITE_DENIED = 8;
    }

    public static boolean isBNContact(long flag) {
        return (flag & FLAG_BN_ACCOUNT) != 0;
    }

    public static boolean isFacebookContact(long flag) {
        return (flag & FLAG_FACEBOOK) != 0;
    }

    /** A local contact comes from the user's own address book: not Facebook, no device member, no friend. */
    public static boolean isLocalContact(long flag) {
        return (flag & (FLAG_FACEBOOK | FLAG_DEVICE_MEMBER | FLAG_FRIEND)) == 0;
    }

    public static boolean isLocalOrMemberDeviceContact(long flag) {
        return (flag & (FLAG_FACEBOOK | FLAG_FRIEND)) == 0;
    }

    public static boolean isNookFriend(long flag, int friendStatus) {
        return (flag & FLAG_FRIEND) != 0
                && (friendStatus == FriendStatus.FRIEND || friendStatus == FriendStatus.FRIEND_ACCEPT);
    }

    public static long removeFriendAndDeviceMemberFlags(long flag) {
        return flag & ~(FLAG_FRIEND | FLAG_DEVICE_MEMBER);
    }

    public static long getSocialFlag(Context ctx, long contactId) {
        Cursor c = ctx.getContentResolver().query(CONTACTS_CONTENT_URI, new String[] { "social_flag" },
                "_id=?", new String[] { String.valueOf(contactId) }, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public static List<String> getContactEmails(Context ctx, long contactId) {
        Cursor c = ctx.getContentResolver().query(EMAILS_CONTENT_URI, new String[] { "email" },
                "contact_id=?", new String[] { String.valueOf(contactId) }, "_id ASC");
        try {
            List<String> emails = new ArrayList<String>();
            while (c.moveToNext()) {
                emails.add(c.getString(0));
            }
            return emails;
        } finally {
            c.close();
        }
    }

    public static long getContactIdByLuid(Context ctx, String luid) {
        Cursor c = ctx.getContentResolver().query(CONTACTS_CONTENT_URI, new String[] { "_id" },
                "luid=?", new String[] { luid }, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public static ContentValues prepareEmailValues(List<String> emails) {
        ContentValues values = new ContentValues();
        values.put("email_count", Integer.valueOf(emails.size()));
        for (int i = 0; i < emails.size(); i++) {
            values.put("email_" + i, emails.get(i).toLowerCase(Locale.ROOT));
        }
        return values;
    }
}
