/*
 * Holds shared constants for the Community code: bundle keys, list filter codes, paging and cache
 * sizes, and SQL fragments used as content-provider projections, selections and sort orders. The
 * selection strings test bits of social_flag with bitwise AND, compare friend_status against
 * ContactsProviderUtil.FriendStatus codes, and compare lending_state against Product lending-state
 * codes, so they fit only queries over tables with those columns.
 */
package com.bn.nook.community.core;

import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.model.product.Product;

/**
 * Interface for defining various constants that Community publishes or consumes.
 */
public interface CommunityConstants {
	public static final int SOCIAL_FLAG_FACEBOOK_BN = 5;
	public static final int LIST_FILTER_MY_CONTACTS = 1;
	public static final int NEW_FRIEND_RESULT = 100;
	public static final String KEY_MAKE_FRIENDS_LIST_FILTER = "key_make_friends_list";
	public static final String LOAD_MORE = "load_more";

	// Lend Me definitions
	public static final String LENDME_EAN = "lendme_ean";
	public static final String LENDME_TITLE = "lendme_title";
	public static final String LENDME_AUTHOR = "lendme_author";
	public static final String LENDME_BOOK_THUMB = "lendme_book_thumb";
	public static final String LENDME_SEARCH_RESULTS = "lendme_search_results";
	public static final String LENDME_EMAIL = "lendme_email";
	public static final String LENDME_FULL_NAME = "lendme_full_name";
	public static final String LENDME_FRIEND_COUNT = "lendme_friend_count";
	public static final String LENDME_FRIEND_PHOTO = "lendme_friend_photo";

	// New filters for fetching contacts from CP
	public static final String NO_BN_ACCOUNT = "social_flag & 1 <> 1";
	/**
	 * Each bit filter masks one bit and compares the result: for a row with social_flag 5,
	 * social_flag & 1 gives 1, so this matches, while NO_BN_ACCOUNT does not.
	 */
	public static final String HAS_BN_ACCOUNT = "social_flag & 1=1";
	public static final String FACEBOOK_CONTACTS = "social_flag & 4 = 4";
	public static final String NOT_NOOK_FRIENDS = "social_flag & 128 <> 128";
	/**
	 * These two test the whole value rather than one bit: a row with social_flag 4 or 5 fails the
	 * matching filter, but 132, which also has bit 4 set, still passes.
	 */
	public static final String NOT_EXCLUSIVELY_FACEBOOK_CONTACT = "social_flag <> 4";
	public static final String NOT_EXCLUSIVELY_FACEBOOK_BN_CONTACT = "social_flag <> 5";
	/**
	 * A row passes only if its friend_status is none of the three listed codes and its
	 * sync_error_code is NULL; a NULL friend_status makes the comparisons unknown in SQL, so such
	 * a row is left out too.
	 */
	public static final String IS_ELIGIBLE = "friend_status <> " + ContactsProviderUtil.FriendStatus.FRIEND_INVITE
			+ " AND friend_status <> " + ContactsProviderUtil.FriendStatus.FRIEND_REQ + " AND friend_status <> "
			+ ContactsProviderUtil.FriendStatus.NOT_ELIGIBLE + " AND sync_error_code IS NULL";

	public static final int LIST_FILTER_FACEBOOK_CONTACTS = 2;

	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_PHOTO_URL = "picture";

	final static int MAX_SEARCH_RESULTS = 50;
	public static final int ITEM_PER_REQUEST = 50;
	final static String SORT_ORDER_PENDING = "title COLLATE LOCALIZED ASC";
	final static String SORT_ORDER_LENDABLE = "lendable DESC, title COLLATE LOCALIZED ASC";

	public static final String[] PROJECTION_LEND_ME_BOOKS = { "_id", "ean", "title", "authors", "product_type",
			"thumb_image", "lending_state", "lend_offer_expires", "lend_ends", "lenderPartyType", "isComingSoon",
			"isNew", "isSample", "lendable", "format_code" };

	public static final String[] PROJECTION_BOOKS_TO_BORROW = { "_id", "title", "author", "cover_url",
			"friends_count", };

	/**
	 * A row matches when product_type is 1 and either it is lendable with lending state none or
	 * nullified, or it is already lent or pending lend whatever its lendable value.
	 */
	final static String SELECTION_CRITERIA_LENDABLE = "product_type = 1 AND ((lendable = 1 AND lending_state IN ("
			+ Product.LENDING_STATE_NONE + "," + Product.LENDING_STATE_NULLIFIED + ")) OR lending_state IN ("
			+ Product.LENDING_STATE_LENT + "," + Product.LENDING_STATE_PENDINGLEND + "))";

	final static String SELECTION_CRITERIA_PENDING = "product_type = 1 AND lending_state IN ("
			+ Product.LENDING_STATE_PENDINGBORROW + "," + Product.LENDING_STATE_PENDINGVIEWED + ")";

	public static final int CACHE_EXPIRATION = 10 * 60 * 1000; // ms (10 minutes)

	public static final int FEED_FETCH_PAGE_SIZE = 50;

	public static final String[] PROJECTION_FEEDS = { "_id", "feed_fetch_type", "feed_type", "feed_content",
			"feed_content_more", "feed_rating", "feed_percentage_complete", "feed_post_timestamp", "product_type",
			"product_ean", "product_title", "product_author", "product_thumb_image_url", "product_price",
			"feed_first_name", "feed_last_name", "feed_email", "feed_picture", "feed_account_id",
			"receiver_first_name", "receiver_last_name", "receiver_email", "receiver_account_id" };

}
