/*
 * Changes a contact's friendship state in the contacts provider and asks the server sync to push
 * the change. Accept, reject, remove and invite each read the contact's current social_flag, set
 * or clear bits in it, and write friend_status and the new flag in one update keyed by the local
 * _id, then call SocialUtil.triggerABCSync. Accept and remove also drop the community cache.
 * Remove also deletes the friend's book and feed rows by account id, which it reads back through
 * getFriendInfo. EmailSelector runs an invite off the main thread, and when a contact has several
 * addresses it shows a picker whose choice starts a new EmailSelector with that address.
 */
package com.bn.nook.community;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.bn.nook.community.model.FriendInfo;
import com.bn.nook.community.provider.CommunityProvider;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.db.SocialFeed;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.social.common.model.EmailData;
import com.bn.nook.social.common.widget.SelectEmailDialog;

import java.util.ArrayList;
import java.util.List;

public class FriendManager {

    public static final String TAG = FriendManager.class.getSimpleName();

    /**
     * Columns that getFriendInfo reads. Each is looked up by name, so their order here does not
     * matter.
     */
    private static final String[] BASIC_FRIEND_PROJECTION = {
        "_id",
        "bn_account_id",
        "display_name",
        "photo",
        "friend_email"
    };

    /**
     * Accepts a friend request and triggers a sync with the server.
     *
     * @param ctx
     * @param friendId    local friend id
     */
    public static void acceptFriendRequest(Context ctx, long friendId) {
        ContentValues cv = new ContentValues();
        long newSocialState = ContactsProviderUtil.getSocialFlag(ctx, friendId);
        // OR keeps every bit already set in the stored flag and adds 0x80 on top.
        newSocialState = newSocialState | 0x80L;
        cv.put("friend_status", ContactsProviderUtil.FriendStatus.FRIEND_ACCEPT);
        cv.put("social_flag", newSocialState);
        // Matches one row by its local _id, which is embedded in the selection as a quoted literal
        // with no selection args.
        ctx.getContentResolver().update(ContactsProviderUtil.CONTENT_URI_CLIENT, cv,
            "_id" + "='" + friendId + "'", null);
        // Syncs with server
        SocialUtil.triggerABCSync(ctx);
        // Accepting changes the friend list, so the cached community data is dropped after the
        // update and the sync request.
        CommunityHelper.destroyCache(ctx);
    }

    /**
     * Rejects a friend request and triggers a sync with the server.
     *
     * @param ctx
     * @param friendId    local friend id
     */
    public static void rejectFriendRequest(Context ctx, long friendId) {
        ContentValues cv = new ContentValues();
        // Unlike accept, reject does not OR in a new bit; it writes back the current flag with the
        // friend and device-member bits cleared.
        long newSocialState = filterOutFriendAndMemberDeviceFlag(ctx, friendId);
        cv.put("friend_status", ContactsProviderUtil.FriendStatus.FRIEND_REJECT);
        cv.put("social_flag", newSocialState);
        ctx.getContentResolver().update(ContactsProviderUtil.CONTENT_URI_CLIENT, cv,
            "_id" + "='" + friendId + "'", null);
        // Syncs with server
        SocialUtil.triggerABCSync(ctx);
    }

    /**
     * Removes from friend list, marks the friendship as cancelled and triggers a sync
     * with the server.
     *
     * @param ctx
     * @param friendId    local friend id
     */
    public static void removeFriend(Context ctx, long friendId) {
        ContentValues cv = new ContentValues();
        long newSocialState = filterOutFriendAndMemberDeviceFlag(ctx, friendId);
        cv.put("friend_status", ContactsProviderUtil.FriendStatus.CANCEL_FRIENDSHIP);
        cv.put("social_flag", newSocialState);
        ctx.getContentResolver().update(ContactsProviderUtil.CONTENT_URI_CLIENT, cv,
            "_id" + "='" + friendId + "'", null);
        // Runs after the update. getFriendInfo re-reads the row for its account id, and
        // removeFriendInformation deletes nothing when that id is not positive.
        removeFriendInformation(ctx, getFriendInfo(ctx, friendId).getBnAccountId());
        SocialUtil.triggerABCSync(ctx);
        CommunityHelper.destroyCache(ctx);
    }

    /**
     * Hides this contact.
     *
     * @param ctx
     * @param friendId
     */
    public static void hideContact(Context ctx, long friendId) {
        ContentValues cv = new ContentValues();
        // Sets the view_state to 1 to indicate it's hidden.
        cv.put("view_state", 1);
        // Only view_state changes here. No sync is triggered, and friend_status and social_flag
        // stay as they were.
        ctx.getContentResolver().update(ContactsProviderUtil.CONTENT_URI_CLIENT, cv,
            "_id" + "='" + friendId + "'", null);
    }

    /**
     * Invites the contact.
     *
     * @param ctx
     * @param friendId local friend id
     * @param friendEmail   the friend email which will be bound to this friend
     */
    public static boolean inviteContact(Context ctx, long friendId, String friendEmail) {
        // Local contacts need override_sync so the state can be set
        Uri.Builder builder = ContactsProviderUtil.CONTENT_URI_CLIENT.buildUpon();
        long socialFlag = ContactsProviderUtil.getSocialFlag(ctx, friendId);

        // Only local contacts get the override_sync query parameter on the update URI; other
        // contacts use the plain client URI.
        if (ContactsProviderUtil.isLocalContact(socialFlag)) {
            builder.appendQueryParameter("override_sync",
                "true");
        }
        
        ContentValues cv = new ContentValues();
        cv.put("friend_status", ContactsProviderUtil.FriendStatus.FRIEND_INVITE);
        // As in accept, a bit is ORed into the current flag, here 0x40, so existing bits survive.
        cv.put("social_flag",
            socialFlag | 0x40L);
        boolean success = false;
        // With a null or empty email nothing is written and no sync runs; the method logs and
        // returns false so the caller can report failure.
        if (!TextUtils.isEmpty(friendEmail)) {
            cv.put("friend_email", friendEmail);
            ctx.getContentResolver().update(builder.build(), cv, "_id" + "='" + friendId
                + "'", null);
            SocialUtil.triggerABCSync(ctx);
            success = true;
        } else {
            Log.e(TAG, "inviteContact contactId=" + friendId 
                + " could not be invited! friendEmail is missing!");
        }
        return success;
    }

    /**
     * Gets friend information object.
     *
     * @param ctx
     * @param id local friend id
     * @return the friend information object
     */
    public static FriendInfo getFriendInfo(Context ctx, long id) {
        // The builder exists before the query, so an object is returned even when the cursor is
        // null or empty; in that case none of the setters run.
        FriendInfo.Builder friendInfoBuilder = new FriendInfo.Builder();
        ContentResolver cr = ctx.getContentResolver();
        Cursor friendCur = null;
        try {
            friendCur = cr.query(ContactsProviderUtil.CONTENT_URI_CLIENT,
                FriendManager.BASIC_FRIEND_PROJECTION, "_id" + "='" + id + "'", null, null);
            // Only the first matching row is read.
            if (friendCur != null && friendCur.moveToFirst()) {
                friendInfoBuilder.id(id)
                    .displayName(
                        friendCur.getString(friendCur.getColumnIndexOrThrow("display_name")))
                    .bnAccountId(
                        friendCur.getLong(friendCur.getColumnIndexOrThrow("bn_account_id")))
                    .photoUrl(
                        friendCur.getString(friendCur.getColumnIndexOrThrow("photo")))
                    .friendEmail(
                        friendCur
                            .getString(friendCur.getColumnIndexOrThrow("friend_email")));
            }
        } finally {
            // Closed in finally so that an exception from getColumnIndexOrThrow does not leave the
            // cursor open.
            if (friendCur != null) {
                friendCur.close();
            }
        }
        return friendInfoBuilder.create();
    }

    /**
     * Invites a contact in the background, showing an email picker when the contact
     * has several emails.
     */
    public static class EmailSelector extends AsyncTask<Void, Void, Pair<Boolean, List<String>>> {

        private Context ctx;
        private long contactId;
        /**
         * When non-empty, this address is invited directly and the contact's stored emails are
         * never read.
         */
        private String overridingEmail;
        
        public EmailSelector(Context ctx, long contactId, String overridingEmail) {
            this.ctx = ctx;
            this.contactId = contactId;
            this.overridingEmail = overridingEmail;
        }
        
        @Override
        protected Pair<Boolean, List<String>> doInBackground(Void... arg) {
            List<String> emails = null;
            boolean isInvited = false;
            if (!TextUtils.isEmpty(overridingEmail)) {
                isInvited = FriendManager.inviteContact(ctx, contactId, overridingEmail);
            } else {
                // With no override, the contact's stored addresses decide the outcome.
                emails = ContactsProviderUtil.getContactEmails(ctx, contactId);
                // With exactly one non-empty address, the contact is invited with it and the list
                // is cleared so no picker opens. With zero or several addresses, nothing is
                // invited and the list is returned as it is.
                if (emails != null && emails.size() == 1) {
                    String friendEmail = emails.get(0);
                    if (!TextUtils.isEmpty(friendEmail)) {
                        isInvited = FriendManager.inviteContact(ctx, contactId, friendEmail);
                        emails = null;
                    }
                }
            }
            // first tells whether the invite was written; second holds any addresses still left to
            // choose from.
            return new Pair<>(isInvited, emails);
        }
        
        @Override
        protected void onPostExecute (Pair<Boolean, List<String>> result) {
            boolean isInvited = result.first;
            List<String> emails = result.second;
            
            // Success wins. Otherwise a non-empty list opens the picker, and anything else, such
            // as a null list after a direct invite that failed, shows the error toast.
            if (isInvited) {
                Toast.makeText(ctx, R.string.invitation_sent, Toast.LENGTH_SHORT).show();
            } else if (emails != null && emails.size() > 0) {
                showFriendEmailPicker(ctx, contactId, emails);
            } else {
                Toast.makeText(ctx, R.string.invitation_sent_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private static void showFriendEmailPicker(final Context ctx, final long contactId,
        final List<String> emails) {

        // Each address is wrapped in an EmailData with 0L and false as its other arguments.
        List<EmailData> emailList = new ArrayList<EmailData>(emails.size());
        for (String email : emails) {
            emailList.add(new EmailData(0L, email, false));
        }

        SelectEmailDialog emailDialog = new SelectEmailDialog(ctx, emailList);
        emailDialog.setFriendEmailMessage();
        emailDialog.setColorType(4);

        emailDialog.setOnItemClick(new SelectEmailDialog.OnEmailItemClick() {

            @Override
            public void onDone(EmailData selectedEmail) {
                // The chosen address goes back in as overridingEmail, so this second run invites
                // directly and cannot reopen the picker.
                new EmailSelector(ctx, contactId, selectedEmail.email).execute();
            }

            // Cancelling invites nobody and shows no toast.
            @Override
            public void onCancel() {
            }

        });

        emailDialog.show();
    }

    /**
     * Shared by reject and remove, which write this cleared flag back; the bit clearing itself is
     * done by ContactsProviderUtil.
     */
    private static long filterOutFriendAndMemberDeviceFlag(Context ctx, long friendId) {
        long newSocialFlag = ContactsProviderUtil.getSocialFlag(ctx, friendId);
        // Removes the friend&device_member flag
        newSocialFlag = ContactsProviderUtil.removeFriendAndDeviceMemberFlags(newSocialFlag);
        return newSocialFlag;
    }
    
    /**
     * Removes all friend book and feed entries of the given account.
     *
     * @param ctx
     * @param accountId friend's bn account id
     */
    public static void removeFriendInformation(Context ctx, long accountId) {
        // Non-positive ids are ignored, so a contact without an account id causes no deletes.
        if (accountId > 0) {
            // Both deletes match on the friend's account id, not the local contact id.
            ctx.getContentResolver().delete(CommunityProvider.FRIEND_BOOKS_CONTENT_URI,
                "friend_account_id" + "='" + accountId + "'", null);
            ctx.getContentResolver().delete(SocialFeed.CONTENT_URI_CLIENT,
                "feed_account_id" + "='" + accountId + "'", null);
        }
    }
}
