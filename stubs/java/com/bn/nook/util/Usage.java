/*
 * Stand-in for the device platform's usage analytics: logs each event with its detail.
 */
package com.bn.nook.util;

import android.content.Context;
import android.util.Log;

public class Usage {

    public static final String Shop__product_details = "Shop__product_details";
    public static final String Social__add_friend_item_selected = "Social__add_friend_item_selected";
    public static final String Social__buy_confirmed = "Social__buy_confirmed";
    public static final String Social__lendme_app_end = "Social__lendme_app_end";
    public static final String Social__lendme_app_friend_feed = "Social__lendme_app_friend_feed";
    public static final String Social__lendme_app_start = "Social__lendme_app_start";
    public static final String Social__lendme_borrow_from_list = "Social__lendme_borrow_from_list";
    public static final String Social__lendme_borrow_from_search_list = "Social__lendme_borrow_from_search_list";
    public static final String Social__lendme_view_all_shelf_items = "Social__lendme_view_all_shelf_items";
    public static final String Social__lendme_view_friend_borrowable_items = "Social__lendme_view_friend_borrowable_items";

    public static void log(Context context, String event, String detail) {
        Log.i("Usage", event + (detail != null ? " " + detail : ""));
    }
}
