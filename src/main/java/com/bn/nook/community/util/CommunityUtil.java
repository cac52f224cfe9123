/*
 * Static helpers for the community screens: they build explicit or action-based intents to open
 * friend, lending, borrowing and settings screens, query the lend lists through a content
 * resolver, attach empty-list views and broadcast a social-feed sync request. The methods share no
 * state; each call builds its own Intent or query from its arguments. performLendAction and
 * getLendMeCursor both branch on the same LendListType, so the rows a list shows and the action
 * taken on a tapped row are chosen by the same type.
 */
package com.bn.nook.community.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore$Docs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.community.AddNookFriendsMenuActivity;
import com.bn.nook.community.BorrowBookActivity;
import com.bn.nook.community.CommunitySettingsActivity;
import com.bn.nook.community.FriendLendMeActivity;
import com.bn.nook.community.MakeFriendsActivity;
import com.bn.nook.community.R;
import com.bn.nook.community.RemoveFriendActivity;
import com.bn.nook.community.RequestBookActivity;
import com.bn.nook.community.SingleFriendFeedActivity;
import com.bn.nook.community.adapter.LendMeListAdapter.LendListType;
import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.community.provider.CommunityProvider;
import com.bn.nook.db.LendRequests;
import com.bn.nook.model.product.Product;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.util.LaunchUtils;

/**
 * Implements CommunityConstants only to use its keys, projections, selections and sort orders
 * unqualified; the private constructor keeps it from being instantiated.
 */
public final class CommunityUtil implements CommunityConstants {

    private final static String TAG = CommunityUtil.class.getSimpleName();

    private CommunityUtil() {
    }

    /**
     * Precondition: listView must already sit inside a ViewGroup, since its parent is cast and
     * given the new view, and a null parent throws. The text starts GONE; AdapterView.setEmptyView
     * then shows it, and hides the list, whenever the adapter is empty.
     */
    public static void setEmptyView(Context context, AdapterView listView, int resourceId) {
        TextView emptyView = (TextView) LayoutInflater.from(context).inflate(R.layout.empty_view,
                null, false);
        emptyView.setText(resourceId);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);
    }

    public static void launchCommunitySettings(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, CommunitySettingsActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * Opens the screen for a tapped lend-list row, keyed by the product's EAN. For LEND, an
     * already lent book opens its details and any other book opens the lending flow; BORROW,
     * LEND_REQUEST and LEND_OFFER each open their own screen. A null listType matches no branch
     * and does nothing.
     */
    public static void performLendAction(final Context context, final Product product,
            final LendListType listType) {

        final String ean = product.getEan();
        if (listType == LendListType.LEND) {
            if (product.isLent()) {
                LaunchUtils.launchDetailsActivity(context, ean, 0, 2);
            } else {
                LaunchUtils.launchLendingActivity(context, ean, 4,
                        "nook_social");
            }
        } else if (listType == LendListType.BORROW) {
            launchBorrowActivity(context, ean);
        } else if (listType == LendListType.LEND_REQUEST) {
            SocialUtil.launchLendRequestReceiverActivity(context, ean, 4);
        } else if (listType == LendListType.LEND_OFFER) {
            LaunchUtils.launchLendMeReceiverActivity(context, ean, 4);
        }

    }

    /**
     * Returns whatever the resolver gives for the list matching listType, which may be null; the
     * caller owns the cursor and must close it. A null listType throws NullPointerException at the
     * switch.
     */
    public static Cursor getLendMeCursor(Context context, LendListType listType) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        switch (listType) {
            case LEND:
                cursor = contentResolver.query(MediaStore$Docs.Products.INTERNAL_CONTENT_URI,
                        PROJECTION_LEND_ME_BOOKS, SELECTION_CRITERIA_LENDABLE, null, SORT_ORDER_LENDABLE);
                break;
            case BORROW:
                // Borrowable books come from the community provider, ordered by title with
                // localized collation.
                String borrowListSortOrder = "title COLLATE LOCALIZED ASC";
                cursor = contentResolver.query(CommunityProvider.BOOKS_CONTENT_URI, PROJECTION_BOOKS_TO_BORROW, null,
                        null, borrowListSortOrder);
                break;
            case LEND_REQUEST:
                // The selection is built by concatenating LendRequests.LENDER and
                // LendRequests.REQUESTED into SQL, so only rows with that party type and status
                // match; the null projection returns all columns, newest record first.
                String lendRequestListSortOrder = "record_created_timestamp DESC";
                String selection = "lend_party_type=" + LendRequests.LENDER
                        + " AND lend_request_status=" + LendRequests.REQUESTED;
                cursor = contentResolver.query(LendRequests.DISTINCT_LENDREQUESTS_CONTENT_URI, null,
                        selection, null, lendRequestListSortOrder);
                break;
            // Last case, so no break is needed; it reads the same product table as LEND but with
            // the pending selection and sort order.
            case LEND_OFFER:
                cursor = contentResolver.query(MediaStore$Docs.Products.INTERNAL_CONTENT_URI,
                        PROJECTION_LEND_ME_BOOKS, SELECTION_CRITERIA_PENDING, null, SORT_ORDER_PENDING);
        }

        return cursor;
    }

    public static void launchLendRequest(Context ctx, String ean, String fullName, String email) {
        Intent intent = new Intent();
        intent.putExtra("theme_type", 4);
        // If RequestBookActivity is already in the task, CLEAR_TOP finishes the activities above
        // it instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(ctx, RequestBookActivity.class);
        // The EAN, name and email go into one bundle under the LENDME_ keys, which is merged into
        // the intent's extras next to theme_type.
        Bundle extras = new Bundle();
        extras.putString(LENDME_EAN, ean);
        extras.putString(LENDME_FULL_NAME, fullName);
        extras.putString(LENDME_EMAIL, email);
        intent.putExtras(extras);
        ctx.startActivity(intent);
    }

    /**
     * Builds the extras from the EAN alone; the overload below instead forwards a caller-built
     * bundle unchanged.
     */
    public static void launchBorrowActivity(Context context, String ean) {
        Bundle extras = new Bundle();
        extras.putString(LENDME_EAN, ean);
        Intent intent = new Intent();
        intent.setClass(context, BorrowBookActivity.class);
        intent.putExtras(extras);
        context.startActivity(intent);
    }
    
    public static void startFriendLendMeActivity(Activity ctx, long contactId, String componentName) {
    	Bundle extras = new Bundle();
    	// These extras use literal keys rather than constants, so any code reading them must use
    	// the same strings.
    	extras.putLong("contact_id", contactId);
    	extras.putString("component_name", componentName);
    	Intent intent = new Intent();  
    	intent.setClass(ctx, FriendLendMeActivity.class);
    	intent.putExtras(extras);
    	ctx.startActivity(intent);
    }
    
    public static void startRemoveFriendActivity(Activity ctx, long id, String name, String photoUrl) {
    	Intent intent = new Intent();
    	intent.setClass(ctx, RemoveFriendActivity.class);
    	// Sends the friend's name, id and photo URL under the shared KEY_ constants, the same
    	// three extras that startSingleFriendFeedActivity sends.
    	intent.putExtra(KEY_NAME, name);
    	intent.putExtra(KEY_ID, id);
    	intent.putExtra(KEY_PHOTO_URL, photoUrl);
    	ctx.startActivity(intent);
    }
    
    public static void startSingleFriendFeedActivity(Context ctx, long id, String name, String photoUrl, String componentName) {
    	Intent intent = new Intent();
    	intent.setClass(ctx, SingleFriendFeedActivity.class);
    	intent.putExtra(KEY_NAME, name);
    	intent.putExtra(KEY_ID, id);
    	intent.putExtra(KEY_PHOTO_URL, photoUrl);
    	// Only this screen also gets the component name, under the same literal key that
    	// startFriendLendMeActivity uses.
    	intent.putExtra("component_name", componentName);
    	ctx.startActivity(intent);
    }

    public static void launchBorrowActivity(Context context, Bundle extras) {
        Intent intent = new Intent();
        intent.setClass(context, BorrowBookActivity.class);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Wall-clock milliseconds since eventTime; for example, an event 5000 ms ago yields 5000, and
     * a future eventTime yields a negative value.
     */
    public static long timeElapsed(long eventTime) {
        return System.currentTimeMillis() - eventTime;
    }

    public static void triggerSocialFeedSync(Context ctx) {
        // A fire-and-forget broadcast, not an activity launch: the category extra carries the
        // numeric value of the SOCIALFEED protobuf enum, and any receiver registered for this
        // action handles it.
        Intent intent = new Intent("com.bn.nook.intent.action.do.sync");
        intent.putExtra("com.bn.intent.extra.do.sync.category", SyncGPB.SyncCategoryType.SOCIALFEED
                .getNumber());
        ctx.sendBroadcast(intent);
    }

    public static void launchAddNookFriendsMenuActivity(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, AddNookFriendsMenuActivity.class);
        ctx.startActivity(intent);
    }

    public static void launchMakeFriendsActivity(Context ctx, int listFilter) {
        Intent intent = new Intent();
        intent.setClass(ctx, MakeFriendsActivity.class);
        intent.putExtra(KEY_MAKE_FRIENDS_LIST_FILTER, listFilter);
        ctx.startActivity(intent);
    }

    /**
     * Launches by action rather than by class, so the result comes back to
     * activity.onActivityResult with request code NEW_FRIEND_RESULT; if no activity handles the
     * action, Android throws ActivityNotFoundException.
     */
    public static void launchNewFriendActivity(Activity activity) {

        Intent i = new Intent();
        i.setAction("com.encore.intent.action.contact.view");
        i.putExtra("theme_type", 4);
        i.putExtra(SocialUtil.ADD_NOOK_FRIEND, true);
        activity.startActivityForResult(i, NEW_FRIEND_RESULT);
    }
}
