/*
 * Binds each row of a social feed cursor into a list row that says who did what with which
 * product. The row also holds an optional rating or message, longer text that can be expanded, a
 * purchase button, a cover and the poster's picture. When setHasMoreData(true) is set, getCount
 * adds one trailing loading row. The first time getView serves that row while not already loading,
 * it calls the fetch-more listener and marks itself loading; the caller clears this with
 * setFetchingMore(false). newView caches child views and column indexes in a ViewHolder that
 * bindView reads back through the view's tag.
 */
package com.bn.nook.community.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bn.gpb.community.SocialActivity;
import com.bn.nook.community.R;
import com.bn.nook.community.core.CommunityApplication;
import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.community.util.TimeUtil;
import com.bn.nook.db.SocialFeed;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.ContactInfo;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.Usage;
import com.bn.nook.widget.ContactView;
import com.bn.nook.widget.GenericPurchaseButton;
import com.bn.nook.widget.ProductView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;

public class FeedListAdapter extends ResourceCursorAdapter {
	private final String TAG = FeedListAdapter.class.getName();

	/**
	 * Static lookup of phrases, keyed both by feed type constants and by string resource ids for
	 * the reading-status phrases. It is filled once from the first adapter's context and reused by
	 * every later instance.
	 */
	private static HashMap<Integer, String> mStringMap;

	/**
	 * A percentage of 5 or less reads as started and 95 or more as finished; values in between are
	 * shown as a number.
	 */
	private static final int START_READING_PERCENTAGE_THRESHOLD = 5;
	private static final int FINISHED_READING_PERCENTAGE_THRESHOLD = 95;
	/**
	 * Extra content longer than this is cut to its first 450 characters, with expand and collapse
	 * controls shown.
	 */
	private static final int MAX_CHARS_BEFORE_TRUNCATE = 450;

	/**
	 * Set to true by getView when it requests more data and cleared only through setFetchingMore,
	 * so one fetch is requested per loading cycle.
	 */
	private boolean mLoading;
	/**
	 * When true, getCount reports one extra row, the loading row at index cursor count.
	 */
	private boolean mHasMoreData;

	private Context mContext;
	private OnFetchMoreListener mOnFetchMoreListener;
	/**
	 * A single shared loading view, tagged with LOAD_MORE under R.id.loading so getView never
	 * treats it as a recyclable feed row.
	 */
	private View mLoadingView;
	/**
	 * When this is BY_FRIEND, tapping a contact picture does not open another friend feed.
	 */
	private SocialActivity.SocialFeedRequestTypeV2 mType;

	/**
	 * Ids of rows whose long content is shown in full. The set is static, so the state survives
	 * view recycling and rebinding and is shared by all instances.
	 */
	private static HashSet<Long> mExpandedIds = new HashSet<Long>();

	public interface OnFetchMoreListener {
		public void doFetchMore();
	}

	public FeedListAdapter(Context context, int layout, Cursor c) {
		// The false argument turns off automatic requery of the cursor.
		super(context, layout, c, false);

		mContext = context;

		// Only the first construction fills the map, so the phrases come from the resources of
		// that first context.
		if (mStringMap == null) {
			mStringMap = new HashMap<Integer, String>();
			mStringMap.put(SocialFeed.FeedType.RECOMMEND_PUBLIC, mContext.getString(R.string.recommended));
			mStringMap.put(SocialFeed.FeedType.RECOMMEND_TO_YOU, mContext.getString(R.string.recommended));

			mStringMap.put(SocialFeed.FeedType.FACEBOOK_LIKE, mContext.getString(R.string.liked));
			mStringMap.put(SocialFeed.FeedType.FACEBOOK_LIKE_EXTERNAL, mContext.getString(R.string.liked));
			mStringMap.put(SocialFeed.FeedType.RATE, mContext.getString(R.string.rated));
			mStringMap.put(SocialFeed.FeedType.REVIEW, mContext.getString(R.string.reviewed));

			mStringMap.put(SocialFeed.FeedType.SHARE_QUOTE_PUBLIC, mContext.getString(R.string.shared_quote));
			mStringMap.put(SocialFeed.FeedType.SHARE_QUOTE_TO_YOU, mContext.getString(R.string.shared_quote));

			// The reading-status phrases are keyed by their own resource id so that
			// createReadingStatusString can look them up.
			mStringMap.put(R.string.reading_status_started, mContext.getString(R.string.reading_status_started));
			mStringMap.put(R.string.reading_status_started_you, mContext.getString(R.string.reading_status_started_you));
			mStringMap.put(R.string.reading_status_ended, mContext.getString(R.string.reading_status_ended));
			mStringMap.put(R.string.reading_status_ended_you, mContext.getString(R.string.reading_status_ended_you));

			mStringMap.put(R.string.private_feed, mContext.getString(R.string.private_feed));
		}

		mLoadingView = LayoutInflater.from(context).inflate(R.layout.loading_list_item, null);
		mLoadingView.setTag(R.id.loading, CommunityConstants.LOAD_MORE);
	}

	public void setType(SocialActivity.SocialFeedRequestTypeV2 type) {
		mType = type;
	}

	public void setHasMoreData(boolean hasMoreData) {
		mHasMoreData = hasMoreData;
	}

	/**
	 * The caller should pass false once a fetch completes so that the loading row can trigger the
	 * next fetch when it shows again.
	 */
	public void setFetchingMore(boolean isFetching) {
		mLoading = isFetching;
	}

	public void setOnFetchMoreListener(OnFetchMoreListener onFetchListener) {
		mOnFetchMoreListener = onFetchListener;
	}

	/**
	 * Holds a row's child views and the cursor column indexes, created once per row view in
	 * newView and read in every bindView.
	 */
	static class ViewHolder {
		ProductView productImage;
		TextView productTitle;
		TextView productAuthor;
		ContactView contactPicture;

		GenericPurchaseButton purchaseButton;
		TextView feedMessage;
		TextView feedContent;
		TextView feedContentMore;
		RatingBar rating;

		ViewFlipper flipper;
		View expand;
		View collapse;

		//cursor Index
		int idIndex;
		int feedTypeIndex;
		int ratingIndex;
		int percentageIndex;
		int contentIndex;
		int contentMoreIndex;
		int feedFirstNameIndex;
		int feedLastNameIndex;
		int feedAccountIdIndex;
		int feedEmailIndex;
		int feedPostTimeIndex;
		int contactPictureIndex;
		int receiverAccountIdIndex;
		int receiverFirstNameIndex;
		int receiverLastNameIndex;
		int receiverEmailIndex;

		int productTypeIndex;
		int productEanIndex;
		int productTitleIndex;
		int productAuthorIndex;
		int productImageUrlIndex;
		int productPriceIndex;

		/**
		 * Throws IllegalArgumentException if the cursor lacks any of these columns.
		 */
		public void setIndex(Cursor cursor) {
			idIndex = cursor.getColumnIndexOrThrow("_id");
			feedTypeIndex = cursor.getColumnIndexOrThrow("feed_type");
			ratingIndex = cursor.getColumnIndexOrThrow("feed_rating");
			percentageIndex = cursor.getColumnIndexOrThrow("feed_percentage_complete");
			contentIndex = cursor.getColumnIndexOrThrow("feed_content");
			contentMoreIndex = cursor.getColumnIndexOrThrow("feed_content_more");
			feedPostTimeIndex = cursor.getColumnIndexOrThrow("feed_post_timestamp");
			feedFirstNameIndex = cursor.getColumnIndexOrThrow("feed_first_name");
			feedLastNameIndex = cursor.getColumnIndexOrThrow("feed_last_name");
			feedAccountIdIndex = cursor.getColumnIndexOrThrow("feed_account_id");
			feedEmailIndex = cursor.getColumnIndexOrThrow("feed_email");
			contactPictureIndex = cursor.getColumnIndexOrThrow("feed_picture");
			productTypeIndex = cursor.getColumnIndexOrThrow("product_type");
			productEanIndex = cursor.getColumnIndexOrThrow("product_ean");
			productTitleIndex = cursor.getColumnIndexOrThrow("product_title");
			productAuthorIndex = cursor.getColumnIndexOrThrow("product_author");
			productImageUrlIndex = cursor.getColumnIndexOrThrow("product_thumb_image_url");
			productPriceIndex = cursor.getColumnIndexOrThrow("product_price");
			receiverAccountIdIndex = cursor.getColumnIndexOrThrow("receiver_account_id");
			receiverFirstNameIndex = cursor.getColumnIndexOrThrow("receiver_first_name");
			receiverLastNameIndex = cursor.getColumnIndexOrThrow("receiver_last_name");
			receiverEmailIndex = cursor.getColumnIndexOrThrow("receiver_email");
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View rowView = super.newView(context, cursor, parent);

		ViewHolder holder = new ViewHolder();
		holder.productImage = (ProductView) rowView.findViewById(R.id.cover);
		holder.productTitle = (TextView) rowView.findViewById(R.id.title);
		holder.productAuthor = (TextView) rowView.findViewById(R.id.author);
		holder.contactPicture = (ContactView) rowView.findViewById(R.id.picture);

		holder.feedMessage = (TextView) rowView.findViewById(R.id.feed_message);
		holder.feedContent = (TextView) rowView.findViewById(R.id.friend_message);
		holder.feedContentMore = (TextView) rowView.findViewById(R.id.friend_message_more);
		holder.rating = (RatingBar) rowView.findViewById(R.id.rating);

		holder.purchaseButton = (GenericPurchaseButton) rowView.findViewById(R.id.purchase_button);
		holder.flipper = (ViewFlipper) rowView.findViewById(R.id.friend_message_or_rating);
		holder.expand = rowView.findViewById(R.id.expand);
		holder.collapse = rowView.findViewById(R.id.collapse);
		// Indexes are taken from the cursor present when the row is created, so later cursors must
		// keep the same column layout.
		holder.setIndex(cursor);
		rowView.setTag(holder);

		return rowView;
	}

	/**
	 * The label depends on the percentage. For example, 3 gives the started phrase, 5 is still
	 * started, 50 gives the percentage phrase filled with "50%", and 95 or 97 gives the finished
	 * phrase. Each case uses its "you" variant when thisIsYou is true.
	 */
	private String createReadingStatusString(int percentage, boolean thisIsYou) {
		if (percentage <= START_READING_PERCENTAGE_THRESHOLD) {
			return thisIsYou ? mStringMap.get(R.string.reading_status_started_you) : mStringMap.get(R.string.reading_status_started);
		} else if (percentage >= FINISHED_READING_PERCENTAGE_THRESHOLD) {
			return thisIsYou ? mStringMap.get(R.string.reading_status_ended_you) : mStringMap.get(R.string.reading_status_ended);
		} else {
			return thisIsYou ? mContext.getString(R.string.reading_status_percentage_you, percentage + "%")
					: mContext.getString(R.string.reading_status_percentage, percentage + "%");
		}
	}

	/**
	 * First and last name are joined by a single space when both are present. The email is used
	 * only when both names are empty; with no email either, the name is empty.
	 */
	private String createDisplayName(String firstName, String lastName, String email) {
		// TextUtils.isEmpty treats a null name as empty. For example, "Ann" and null give "Ann",
		// while null and "Lee" give "Lee".
		StringBuffer sbuf = new StringBuffer();

		if (!TextUtils.isEmpty(firstName)) {
			sbuf.append(firstName);
		}

		if (!TextUtils.isEmpty(lastName)) {
			if (sbuf.length() > 0) {
				sbuf.append(" ");
			}
			sbuf.append(lastName);
		}

		if (sbuf.length() == 0 && email != null) {
			sbuf.append(email);
		}

		return sbuf.toString();
	}

	@Override
	public void bindView(View v, final Context context, Cursor cursor) {
		// The row is left with its previous content when the cursor is missing or closed.
		if (cursor == null || cursor.isClosed()) {
			//this is not a vaild cursor
			return;
		}

		final ViewHolder holder = (ViewHolder) v.getTag();

		final int position = cursor.getPosition();
		// The row id is the key into mExpandedIds.
		final long id = cursor.getLong(holder.idIndex);
		final int feedType = cursor.getInt(holder.feedTypeIndex);

		String feedContent = cursor.getString(holder.contentIndex);
		int rating = cursor.getInt(holder.ratingIndex);
		final int percentage = cursor.getInt(holder.percentageIndex);
		long feedPostTime = cursor.getLong(holder.feedPostTimeIndex);
		final long friendId = cursor.getLong(holder.feedAccountIdIndex);
		// The poster counts as the current user when the feed account id equals the signed-in
		// account id.
		boolean thisIsYou = (friendId == CommunityApplication.getUserAccountId());

		final String displayName = createDisplayName(cursor.getString(holder.feedFirstNameIndex), cursor.getString(holder.feedLastNameIndex),
				cursor.getString(holder.feedEmailIndex));

		// The message is built as subject, action phrase (styled), usually " this", and then
		// either a private-recipient clause or a relative time. For example, a RATE row by Ann Lee
		// gives "Ann Lee " + rated phrase + " this - " + time.
		StringBuffer sbuf = new StringBuffer();

		if (thisIsYou) {
			sbuf.append("You ");
		} else {
			sbuf.append(displayName).append(" ");
		}
		// Bold starts after the subject and its trailing space, so only the action phrase is bold.
		int indexBoldFaceStart = sbuf.length();

		String actionClause;
		if (feedType == SocialFeed.FeedType.SHARE_READING_STATUS) {
			actionClause = createReadingStatusString(percentage, thisIsYou);
		} else {
			// A feed type with no entry in the map gives null, which StringBuffer appends as the
			// text "null".
			actionClause = mStringMap.get(feedType);
		}

		sbuf.append(actionClause);
		int indexBoldFaceEnd = sbuf.length();

		// Quote shares read as "... shared quote" with no " this".
		if (feedType != SocialFeed.FeedType.SHARE_QUOTE_PUBLIC && feedType != SocialFeed.FeedType.SHARE_QUOTE_TO_YOU) {
			sbuf.append(" this");
		}

		// Private items get no timestamp; the private phrase is followed by "to" for a
		// recommendation or "with" for a quote and then the recipient. For example, a
		// RECOMMEND_TO_YOU row sent to the signed-in user ends "this <private phrase> to you".
		if (feedType == SocialFeed.FeedType.SHARE_QUOTE_TO_YOU || feedType == SocialFeed.FeedType.RECOMMEND_TO_YOU) {

			sbuf.append(" ").append(mStringMap.get(R.string.private_feed)).append(" ");
			String preposition = "to";
			if (feedType == SocialFeed.FeedType.SHARE_QUOTE_TO_YOU) {
				preposition = "with";
			}
			if (cursor.getLong(holder.receiverAccountIdIndex) == CommunityApplication.getUserAccountId()) {
				sbuf.append(preposition).append(" ").append("you");
			} else {
				String receiverDisplayName = createDisplayName(cursor.getString(holder.receiverFirstNameIndex),
						cursor.getString(holder.receiverLastNameIndex), cursor.getString(holder.receiverEmailIndex));
				// With no receiver name or email, the clause ends at the private phrase and its
				// trailing space.
				if (!TextUtils.isEmpty(receiverDisplayName)) {
					sbuf.append(preposition).append(" ").append(receiverDisplayName);
				}
			}
		} else {
			sbuf.append(" - " + TimeUtil.timeFromNow(context, feedPostTime));
		}

		// Setting the text with BufferType.SPANNABLE makes getText return a Spannable, so the cast
		// below holds.
		holder.feedMessage.setText(sbuf.toString(), TextView.BufferType.SPANNABLE);
		Spannable feedMessageSpan = (Spannable) holder.feedMessage.getText();
		// Private items are italic across the whole message; every other type bolds only the
		// action phrase.
		if (feedType == SocialFeed.FeedType.SHARE_QUOTE_TO_YOU || feedType == SocialFeed.FeedType.RECOMMEND_TO_YOU) {
			feedMessageSpan.setSpan(new StyleSpan(Typeface.ITALIC), 0, sbuf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			feedMessageSpan.setSpan(new StyleSpan(Typeface.BOLD), indexBoldFaceStart, indexBoldFaceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		holder.feedMessage.setText(feedMessageSpan);

		// Flipper child 1 shows the rating bar for rate and review rows, and child 0 shows the
		// friend message. The flipper is hidden when there is neither.
		if (feedType == SocialFeed.FeedType.RATE || feedType == SocialFeed.FeedType.REVIEW) {
			holder.rating.setRating(rating);
			holder.feedContent.setText("");
			holder.flipper.setVisibility(View.VISIBLE);
			holder.flipper.setDisplayedChild(1);
		} else if (!TextUtils.isEmpty(feedContent)) {
			holder.feedContent.setText(feedContent);
			holder.flipper.setVisibility(View.VISIBLE);
			holder.flipper.setDisplayedChild(0);
		} else {
			holder.flipper.setVisibility(View.GONE);
		}

		// Content made up only of whitespace counts as empty and hides the more-text area.
		if (!TextUtils.isEmpty(cursor.getString(holder.contentMoreIndex)) && cursor.getString(holder.contentMoreIndex).trim().length() != 0) {
			holder.feedContentMore.setVisibility(View.VISIBLE);

			String feedContentMore;

			if (feedType == SocialFeed.FeedType.SHARE_QUOTE_PUBLIC || feedType == SocialFeed.FeedType.SHARE_QUOTE_TO_YOU) {
				// Quotes are indented 40 pixels and wrapped in quotation marks, and the two marks
				// count toward the 450-character limit.
				holder.feedContentMore.setPadding(40, 0, 0, 0);
				feedContentMore = new StringBuffer().append("\"").append(cursor.getString(holder.contentMoreIndex)).append("\"").toString();
			} else {
				holder.feedContentMore.setPadding(0, 0, 0, 0);
				feedContentMore = cursor.getString(holder.contentMoreIndex);
			}

			// For example, 500 characters show their first 450 with expand visible, unless the row
			// id is already in mExpandedIds, in which case all 500 show with collapse visible.
			if (feedContentMore.length() > MAX_CHARS_BEFORE_TRUNCATE) {
				if (mExpandedIds.contains(id)) {
					holder.expand.setVisibility(View.GONE);
					holder.collapse.setVisibility(View.VISIBLE);
					holder.feedContentMore.setText(feedContentMore);
				} else {
					holder.expand.setVisibility(View.VISIBLE);
					holder.collapse.setVisibility(View.GONE);
					holder.feedContentMore.setText(feedContentMore.substring(0, MAX_CHARS_BEFORE_TRUNCATE));
				}

				// The listeners are reassigned on every bind and capture this row's id and text,
				// so a recycled view acts on its current row.
				final String s = feedContentMore;
				// Collapsing restores the 450-character cut and forgets the id, so later rebinds
				// also show it collapsed.
				holder.collapse.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						holder.expand.setVisibility(View.VISIBLE);
						holder.collapse.setVisibility(View.GONE);
						holder.feedContentMore.setText(s.substring(0, MAX_CHARS_BEFORE_TRUNCATE));
						mExpandedIds.remove(id);
					}
				});

				// Expanding shows the full text and records the id, so the row stays expanded
				// after scrolling away and back.
				holder.expand.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						holder.expand.setVisibility(View.GONE);
						holder.collapse.setVisibility(View.VISIBLE);
						holder.feedContentMore.setText(s);
						mExpandedIds.add(id);
					}
				});
			} else {
				holder.feedContentMore.setText(feedContentMore);
				holder.expand.setVisibility(View.GONE);
				holder.collapse.setVisibility(View.GONE);
			}
		} else {
			holder.feedContentMore.setVisibility(View.GONE);
			holder.expand.setVisibility(View.GONE);
			holder.collapse.setVisibility(View.GONE);
		}

		final int productType = cursor.getInt(holder.productTypeIndex);
		final String productEan = cursor.getString(holder.productEanIndex);
		final String productImage = cursor.getString(holder.productImageUrlIndex);
		String productTitle = cursor.getString(holder.productTitleIndex);
		String productAuthor = cursor.getString(holder.productAuthorIndex);
		float productPrice = cursor.getFloat(holder.productPriceIndex);

		// The button is reset for this row's product because row views are recycled between
		// products.
		holder.purchaseButton.reinitialize(productEan, productType, createPriceString(productPrice));

		// The usage event detail has the form "feed;<ean>;<position>".
		holder.purchaseButton.setUsageConfirmEvent(Usage.Social__buy_confirmed, "feed;" + productEan + ";" + position + "");

		// The product is built only to supply the cover's badge information.
		Product product = new ParcelableProduct.ManualBuilder().setEan(productEan).setProductType(productType)
				.setThumbImageUri(productImage).setTitle(productTitle).setAuthor(productAuthor).create();

		holder.productImage.setBadgeInfo(new BadgeInfo.Builder().create(product));

		// Tapping the cover logs a product-details event with the same ean and position detail and
		// then opens that product's details.
		holder.productImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Usage.log(context, Usage.Shop__product_details, "feed;" + productEan + ";" + position);
				LaunchUtils.launchDetailsActivity(context, productEan, 0, 4);
			}
		});

		holder.productTitle.setText(productTitle);
		holder.productAuthor.setText(productAuthor);

		final String contactPicture = cursor.getString(holder.contactPictureIndex);
		ContactInfo.Builder contactBuilder = new ContactInfo.Builder().pictureUrl(contactPicture);
		holder.contactPicture.setContactInfo(contactBuilder.create());
		holder.contactPicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A friend feed opens only outside a by-friend list and not for external Facebook
				// likes.
				if (mType != SocialActivity.SocialFeedRequestTypeV2.BY_FRIEND && feedType != SocialFeed.FeedType.FACEBOOK_LIKE_EXTERNAL) {
					// if the data in this activity was already for this
					// friend id,
					// ignore and dont launch a new one.

					LaunchUtils.launchSingleFriendFeedActivity(context, friendId, displayName, contactPicture, "feed");
				}
			}
		});
		holder.contactPicture.invalidate();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor c = getCursor();

		View v;

		// The extra index equal to the cursor count exists only while mHasMoreData is true, and it
		// gets the shared loading view.
		if (mHasMoreData && position == c.getCount()) {
			if (!mLoading) {
				if (mOnFetchMoreListener != null) {
					mOnFetchMoreListener.doFetchMore();
				}
				// Setting the flag means repeated requests for the loading row during one fetch
				// call the listener only once.
				mLoading = true;
			}
			v = mLoadingView;
		} else {
			// Fails fast when the position is outside the cursor, which can happen if the data
			// shrank without the list being notified.
			if (!c.moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}

			// The loading view has no ViewHolder, so it must not be reused as a feed row; a fresh
			// row is inflated instead. The identity comparison works because the same constant
			// object is stored as the tag.
			if (convertView == null || (convertView.getTag(R.id.loading) == CommunityConstants.LOAD_MORE)) {
				v = newView(mContext, c, parent);
			} else {
				v = convertView;
			}
			// Clears any loading marker left on a recycled view.
			v.setTag(R.id.loading, null);
			bindView(v, mContext, c);
		}

		return v;
	}

	@Override
	public int getCount() {
		return mHasMoreData ? super.getCount() + 1 : super.getCount();
	}

	/**
	 * Any price of zero or less shows "Free"; other values use the default locale's currency
	 * format. For example, 4.99 becomes "$4.99" in a US locale. NaN fails the <= test, so it goes
	 * to the formatter.
	 */
	private String createPriceString(float price) {
		String result = "Free";
		if (!(price <= 0f)) {
			result = NumberFormat.getCurrencyInstance().format(price);
		}
		return result;
	}
}
