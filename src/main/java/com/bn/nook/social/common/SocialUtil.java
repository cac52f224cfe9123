/*
 * Static helpers for the social app, built on CommonSocialUtil: showing and hiding the soft
 * keyboard, opening the error dialog, launching social screens through intents, checking and
 * sending the new-friends actions, and building a selection string over contact ids. The class is
 * final and has a private constructor, so these helpers are reached only through static calls.
 */
package com.bn.nook.social.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bn.cloud.BnCloudRequestStatus;
import com.bn.nook.social.util.CommonSocialUtil;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;

import java.util.ArrayList;

public final class SocialUtil extends CommonSocialUtil {
    private static final String TAG = SocialUtil.class.getSimpleName();
    private static final String INTENT_LAUNCH_LEND_REQUEST_RECEIVER_ACTIVITY = "com.encore.intent.action.lend.request.receiver";
    public static final String INTENT_LAUNCH_MAKE_NOOK_FRIEND = "com.encore.intent.action.community.make_nook_friend";
    public static final String INTENT_LAUNCH_NEW_FB_NOOK_FRIENDS_ACTIVITY = "com.encore.intent.action.community.new_fb_nook_friends";
    public static final String INTENT_LAUNCH_NEW_NONFB_NOOK_FRIENDS_ACTIVITY = "com.encore.intent.action.community.new_nonfb_nook_friends";
    public static final String INTENT_LAUNCH_NOOK_FRIENDS_ACTIVITY = "com.encore.intent.action.community.nook_friends";
    public static final String INTENT_NEW_FB_NOOK_FRIENDS_VIEWED = "com.bn.nook.intent.action.social.new_fb_nook_friends_viewed";
    public static final String INTENT_NEW_NONFB_NOOK_FRIENDS_VIEWED = "com.bn.nook.intent.action.social.new_nonfb_nook_friends_viewed";
    public static final String SUGGESTED_NOOK_FRIEND = "suggested_nook_friend";
    public static final String ADD_NOOK_FRIEND = "add_nook_friend";
    public static final String OLD_LENDME_APP_USED = "tip_settings_viewed";
    public static final int LENDME_UPGRADE_NOTIFICATION = 105;
    public static final int EMAIL_CONTENT_CHAR_LIMIT = 420;

    private SocialUtil() {
    }

    public static boolean isConnected(Context context) {
        return SystemUtils.isConnectedNoThrowable(context);
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state, so calling it while the keyboard is
        // already showing can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getWindow().peekDecorView();
        // peekDecorView returns null before the window content exists, and a view may lack a token
        // until it is attached; in either case the call does nothing.
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showErrorActivity(Context context) {
        // Uses -1000 as the error code, the same value the overload below falls back to for a null
        // status.
        LaunchUtils.launchErrorDialog(context, null, null, -1000, null, null);
    }

    public static void showErrorActivity(Context context, BnCloudRequestStatus status) {
        int errorCode = status == null ? -1000 : status.errorCode();
        LaunchUtils.launchErrorDialog(context, null, null, errorCode, null, null);
    }

    public static void launchAccountsSettings(Context context) {
        Intent settingsIntent = new Intent();
        // Targets the settings screen by explicit package and class name rather than by action.
        settingsIntent.setClassName("com.bn.nook.social", "com.bn.nook.social.settings.AccountsSettingsActivity");
        context.startActivity(settingsIntent);
    }

    public static void launchLendRequestReceiverActivity(Context context, String ean, int themeId) {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as a service or
        // receiver.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setAction(INTENT_LAUNCH_LEND_REQUEST_RECEIVER_ACTIVITY);
        intent.putExtra("product_details_ean", ean);
        intent.putExtra("theme_type", themeId);
        context.startActivity(intent);
    }

    public static void launchNookFriendsActivity(Context context) {
        Intent intent = new Intent(INTENT_LAUNCH_NOOK_FRIENDS_ACTIVITY);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static boolean isNewNookFriendsAction(String action) {
        return INTENT_LAUNCH_NEW_NONFB_NOOK_FRIENDS_ACTIVITY.equals(action) ||
                INTENT_LAUNCH_NEW_FB_NOOK_FRIENDS_ACTIVITY.equals(action);
    }

    /**
     * Accepts only the two new-friends launch actions and throws IllegalArgumentException for any
     * other value, including null.
     */
    public static Intent getLaunchNookFriendsActivityIntent(String action,
                                                            ArrayList<Long> newContactIds) {
        if (!isNewNookFriendsAction(action)) {
            throw new IllegalArgumentException("Action is not valid: " + action);
        }

        Intent intent = new Intent(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A null or empty list adds no extra at all, so receivers see the "contact_ids" key
        // missing rather than empty.
        if (newContactIds != null && !newContactIds.isEmpty()) {
            intent.putExtra("contact_ids", newContactIds);
        }

        return intent;
    }

    public static boolean isNewNookFriendsViewedAction(String action) {
        return INTENT_NEW_NONFB_NOOK_FRIENDS_VIEWED.equals(action) ||
                INTENT_NEW_FB_NOOK_FRIENDS_VIEWED.equals(action);
    }

    /**
     * Same action check and extra rule as getLaunchNookFriendsActivityIntent, but for the two
     * viewed actions, and the intent is broadcast instead of returned.
     */
    public static void broadcastNewNookFriendsViewed(Context context, String action,
                                                     ArrayList<Long> newContactIds) {
        if (!isNewNookFriendsViewedAction(action)) {
            throw new IllegalArgumentException("Action is not valid: " + action);
        }

        Intent intent = new Intent(action);
        if (newContactIds != null && !newContactIds.isEmpty()) {
            intent.putExtra("contact_ids", newContactIds);
        }

        context.sendBroadcast(intent);
    }

    /**
     * Builds an OR-joined "_id" selection string; for ids [3, 5] the result is "_id = '3'  OR _id
     * = '5' ", and a null or empty list gives "".
     */
    public static String getContactIdsCriteria(ArrayList<Long> contactIds) {
        final String CONTACT_ID_FIELD_NAME = "_id";
        StringBuilder criteria = new StringBuilder();
        if (contactIds != null) {
            int size = contactIds.size();
            int i = 0;
            for (Long contactId: contactIds) {
                criteria.append(CONTACT_ID_FIELD_NAME).append(" = '").append(contactId).append("' ");

                // The index check keeps " OR " out after the last id, so the string never ends
                // with a dangling OR.
                if (i < (size - 1)) {
                    criteria.append(" OR ");
                }
                i++;
            }
        }

        return criteria.toString();
    }
}
