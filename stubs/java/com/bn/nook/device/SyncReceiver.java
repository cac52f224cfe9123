/*
 * Stand-in for the device's sync service (action com.bn.nook.intent.action.do.sync, int extra
 * com.bn.intent.extra.do.sync.category = SyncGPB.SyncCategoryType number). ABC imports the user's
 * address book from the stand-in world into the app's ContactProvider (entries whose luid it does
 * not hold yet; e-mails in lower case); LENDREQUEST refreshes the device's lend requests from the
 * stand-in cloud's requests where the user is the lender.
 */
package com.bn.nook.device;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.bn.cloud.StandInCloud;
import com.bn.cloud.StandInWorld;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.db.LendRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SyncReceiver extends BroadcastReceiver {

    /** lend_request_status values besides LendRequests.REQUESTED. */
    private static final int ACCEPTED = 2, DECLINED = 3;

    /** social_flag bits that come with a friend_email: friend (0x80), invitation sent (0x40); a request received has one too. */
    private static final long FRIEND_OR_INVITED = 0x80 | 0x40;

    @Override
    public void onReceive(Context context, Intent intent) {
        int category = intent.getIntExtra("com.bn.intent.extra.do.sync.category", 0);
        try {
            if (category == SyncCategoryType.ABC_VALUE) {
                importAddressBook(context);
            } else if (category == SyncCategoryType.LENDREQUEST_VALUE) {
                refreshLendRequests(context.getContentResolver());
            }
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException("stand-in world data file", e);
        }
    }

    private static void importAddressBook(Context context) throws JSONException, ReflectiveOperationException {
        JSONArray book = StandInWorld.get().optJSONArray("address_book");
        for (int i = 0; i < book.length(); i++) {
            JSONObject entry = book.getJSONObject(i);
            if (ContactsProviderUtil.getContactIdByLuid(context, entry.optString("luid")) != 0) {
                continue;
            }
            List<String> emails = new ArrayList<>();
            for (int e = 0; e < entry.optJSONArray("emails").length(); e++) {
                emails.add(entry.optJSONArray("emails").getString(e).toLowerCase(Locale.ROOT));
            }
            long flag = entry.optLong("social_flag");
            String status = entry.optString("friend_status");
            ContentValues values = ContactsProviderUtil.prepareEmailValues(emails);
            values.put("luid", entry.optString("luid"));
            values.put("first_name", entry.optString("first_name"));
            values.put("last_name", entry.optString("last_name"));
            values.put("social_flag", flag);
            values.put("bn_account_id", entry.optLong("account_id"));
            values.put("friend_status", status.isEmpty() ? 0
                    : ContactsProviderUtil.FriendStatus.class.getField(status).getInt(null));
            values.put("friend_email", ((flag & FRIEND_OR_INVITED) != 0 || status.equals("FRIEND_REQ")) && !emails.isEmpty() ? emails.get(0) : null);
            values.put("facebook_id", entry.optString("facebook_id", null));
            values.put("photo", entry.optString("photo", null));
            context.getContentResolver().insert(ContactsProviderUtil.CONTACTS_CONTENT_URI, values);
        }
    }

    private static void refreshLendRequests(ContentResolver resolver) throws JSONException {
        resolver.delete(LendRequestsProvider.CONTENT_URI, null, null);
        for (JSONObject r : StandInCloud.lendRequestsToUser()) {
            JSONObject product = r.getJSONObject("product");
            JSONObject borrower = r.getJSONObject("borrower");
            String status = r.optString("status");
            ContentValues values = new ContentValues();
            values.put("lend_request_id", r.optLong("id"));
            values.put("product_ean", product.optString("ean"));
            values.put("product_title", product.optString("title"));
            values.put("product_author", product.optString("author"));
            values.put("product_thumb_image_url", product.optString("cover_url"));
            values.put("lend_party_type", LendRequests.LENDER);
            values.put("lend_request_status", status.equals("ACCEPTED") ? ACCEPTED
                    : status.equals("DECLINED") ? DECLINED : LendRequests.REQUESTED);
            values.put("record_created_timestamp", r.optLong("time"));
            values.put("contact_account_id", borrower.optLong("account_id"));
            values.put("contact_first_name", borrower.optString("first_name"));
            values.put("contact_last_name", borrower.optString("last_name"));
            values.put("contact_email", borrower.optString("email"));
            values.put("message", r.optString("message"));
            resolver.insert(LendRequestsProvider.CONTENT_URI, values);
        }
    }
}
