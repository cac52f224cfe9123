/*
 * Loads a paged social feed from the cloud, stores each page in the social feed content provider,
 * and shows the stored rows in a list through a cursor adapter. updateFeeds checks a static
 * per-account expiry cache to decide between redisplaying stored rows and refetching. It posts a
 * message to mHandler, which either resets paging and calls fetchFeeds or shows the stored rows.
 * FetchFeedsTask writes each response to the provider and updates the cache; its success and error
 * callbacks rebuild the list and clear mFetching. Subclasses supply the request type, selections,
 * account id, EAN and empty-list text.
 */
package com.bn.nook.community.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.community.CommunityRecommend.CommunityContactV1;
import com.bn.gpb.community.SocialActivity.SocialFeedInfoV2;
import com.bn.gpb.community.SocialActivity.SocialFeedRequestTypeV2;
import com.bn.gpb.community.SocialActivity.SocialFeedRequestV2;
import com.bn.gpb.community.SocialActivity.SocialFeedResponseV2;
import com.bn.gpb.productinfo.ProductInfo.ImagePairV1;
import com.bn.gpb.productinfo.ProductInfo.ImageV1;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.community.R;
import com.bn.nook.community.adapter.FeedListAdapter;
import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.db.SocialFeed;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.util.SystemUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class Feeds extends CommunityLayout implements FeedListAdapter.OnFetchMoreListener, CommunityConstants {
	private static final String TAG = Feeds.class.getSimpleName();

	private static final int MSG_REFRESH_FEEDS = 10;

	private static final int MSG_SHOW_FEEDS = 11;
	
	/**
	 * Account id that FriendFeeds returns for the all-friends feed, so it also keys that feed's
	 * cache entry.
	 */
	public static final long ALL_FRIENDS = -1;
	
	/**
	 * expiryTime is in epoch milliseconds (fetch time plus CACHE_EXPIRATION); hasMoreAvailable is
	 * replayed when cached rows are shown without a new request.
	 */
	public class FeedState {
		long expiryTime;
		boolean hasMoreAvailable;
		
		public FeedState(long expire, boolean moreData) {
			expiryTime = expire;
			hasMoreAvailable = moreData;
		}
	}
	
	private OnFeedChangeListener mOnFeedChangeListener;
	
	protected IBnCloudRequestHandler mRequestHandler;

	/**
	 * Offset of the next page to request. Zero marks a first page: stored rows are deleted and a
	 * new adapter replaces the old one.
	 */
	protected int mOffset = 0;
	/**
	 * Set by fetchFeeds and cleared only by the task's success or error callback; while true,
	 * fetchFeeds and updateFeeds return without doing anything.
	 */
	private boolean mFetching = false;
	
	/**
	 * Static, so every Feeds instance shares it; keyed by getAccountId, so each friend's BY_FRIEND
	 * feed and the all-friends feed expire separately.
	 */
	protected static HashMap<Long, FeedState> mFeedCacheMap = new HashMap<Long, FeedState>();
	
	private ListView mListView;

	public Feeds(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.layout_feeds, this, true);

		mListView = (ListView) findViewById(android.R.id.list);
	}

	private void showProgress() {
		View v = findViewById(R.id.progress);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgress() {
		View v = findViewById(R.id.progress);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns null for every other request type, which makes updateFeeds refresh those feeds each
	 * time.
	 */
	private FeedState getFeedCacheState() {
		FeedState state = null;
		
		// Only cache ALL & BY_FRIEND requests. The rest will be refreshed every time
		if (getFeedRequestType() == SocialFeedRequestTypeV2.ALL ||
			getFeedRequestType() == SocialFeedRequestTypeV2.BY_FRIEND) {
			
			state = mFeedCacheMap.get(getAccountId());
		}
		
		return state;
	}
	
	/**
	 * Does nothing when a fetch is running or the device is offline. For ALL requests neither an
	 * account id nor an EAN is set.
	 */
	public void fetchFeeds() {
		if (!mFetching && SocialUtil.isConnected(getContext())) {
			mFetching = true;
			
			FetchFeedsTask task = new FetchFeedsTask();

			if (getFeedRequestType() == SocialFeedRequestTypeV2.BY_FRIEND) {
				task.setAccountId(getAccountId());
			} else if (getFeedRequestType() == SocialFeedRequestTypeV2.BY_EAN) {
				task.setEan(getEan());
			}

			task.execute();
		}
	}

	public void init(IBnCloudRequestHandler requestHandler) {
		mRequestHandler = requestHandler;

		updateFeeds();
	}

	/**
	 * With an unexpired cache entry, stored rows are shown only if no adapter is attached yet.
	 * Otherwise a refresh is posted if a request handler exists and the device is online. If not,
	 * the stored rows are shown with hasMore false, so an empty list gets the offline or no-result
	 * text.
	 */
	public void updateFeeds() {
		if (!mFetching) {
			boolean needRefresh = true;
			
			FeedState feedState = getFeedCacheState();
			if (feedState != null &&
			    System.currentTimeMillis() <= feedState.expiryTime) {
				needRefresh = false;
				
				if (mListView.getAdapter() == null) {
					Message msg = new Message();
					msg.what = MSG_SHOW_FEEDS;
					msg.obj = feedState.hasMoreAvailable;
					
					mHandler.sendMessage(msg);
				}
			}
			
			if (needRefresh && mRequestHandler != null &&
					SocialUtil.isConnected(getContext())) {
				mHandler.sendEmptyMessage(MSG_REFRESH_FEEDS);
			} else if (needRefresh) {
				// Show 'no results' or 'no feeds' if user is not connected
				Message msg = new Message();
				msg.what = MSG_SHOW_FEEDS;
				msg.obj = false;
				
				mHandler.sendMessage(msg);
			}
		}
	}

	protected abstract SocialFeedRequestTypeV2 getFeedRequestType();
	
	protected abstract String getDeleteSelection();

	protected abstract String getQuerySelection();

	protected abstract String getNoResultMsg();

	protected abstract String getEan();

	protected abstract long getAccountId();

	public void setOnFeedChangeListener(OnFeedChangeListener listener) {
		mOnFeedChangeListener = listener;
	}

	/**
	 * Returns every stored row matching the subclass selection, newest first, with no paging
	 * offset.
	 */
	private Cursor getNewCursor() {
		return getContext().getContentResolver().query(SocialFeed.CONTENT_URI_CLIENT, PROJECTION_FEEDS,
				getQuerySelection(), null, "feed_post_timestamp DESC");
	}

	protected void showLoadingText() {
		TextView textView = (TextView) findViewById(R.id.generic_no_results);
		textView.setText("Loading...");
		textView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
	}

	/**
	 * Empty-list text priority: offline first, then fetch error, then the subclass's no-result
	 * message.
	 */
	private void handleResults(Cursor c, boolean error) {
		hideProgress();
		TextView textView = (TextView) findViewById(R.id.generic_no_results);

		if (c == null || c.getCount() == 0) {
			if (!SystemUtils.isConnectedNoThrowable(getContext())) {
				textView.setText(R.string.device_offline);
			} else {
				if (error) {
					textView.setText(R.string.error_fetching_feeds);
				} else {
					textView.setText(getNoResultMsg());
				}
			}
			
			textView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void cleanupTree() {
	}

	/**
	 * Closes the adapter's cursor but leaves the adapter attached to the list.
	 */
	public void closeCursors() {
		ResourceCursorAdapter adapter = (ResourceCursorAdapter) mListView.getAdapter();
		if (adapter != null) {
			Cursor cursor = adapter.getCursor();
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * When mOffset is zero, the old cursor is closed and a fresh adapter replaces it. On later
	 * pages the cursor is swapped in place and the adapter's fetching-more state is cleared. The
	 * new cursor already holds the earlier pages, because the query has no offset.
	 */
	protected void showResults(boolean isMoreDataAvailable, boolean error) {
		Cursor c = getNewCursor();

		FeedListAdapter adapter;
		if (mListView.getAdapter() == null) {
			adapter = setNewAdapter(c, isMoreDataAvailable);
		} else {
			adapter = (FeedListAdapter) mListView.getAdapter();

			if (mOffset == 0) {
				if (adapter.getCursor() != null) {
					adapter.getCursor().close();
				}
				
				adapter = setNewAdapter(c, isMoreDataAvailable);
			} else {
				adapter.changeCursor(c);
				adapter.setHasMoreData(isMoreDataAvailable);
				adapter.setFetchingMore(false);
			}
		}

		handleResults(adapter.getCursor(), error);
	}

	private FeedListAdapter setNewAdapter(Cursor c, boolean isMoreDataAvailable) {
		FeedListAdapter adapter = new FeedListAdapter(getContext(), R.layout.feed_item, c);
		adapter.setType(getFeedRequestType());
		adapter.setOnFetchMoreListener(this);
		adapter.setHasMoreData(isMoreDataAvailable);

		mListView.setAdapter(adapter);

		return adapter;
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * Load-more callback from the adapter; fetchFeeds requests the page at the current mOffset.
	 */
	@Override
	public void doFetchMore() {
		fetchFeeds();
	}

	private class FetchFeedsTask extends CloudRequestExecutor<SocialFeedResponseV2> {
		private final String TAG = "FetchFeedsTask";

		private SocialFeedRequestV2.Builder mRequestBuilder;

		public FetchFeedsTask() {
			super(mRequestHandler);

			// mOffset is read once here, so the request uses the offset in effect when fetchFeeds
			// created the task.
			mRequestBuilder = SocialFeedRequestV2.newBuilder()
					.setRequestType(getFeedRequestType())
					.setOffset(mOffset)
					.setLimit(FEED_FETCH_PAGE_SIZE);
		}

		public void setEan(String ean) {
			mRequestBuilder.setEan(ean);
		}

		public void setAccountId(long accountId) {
			mRequestBuilder.setAccountId(accountId);
		}

		@Override
		protected BnCloudRequest main_createRequest() {
			return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetSocialFeed", new Integer(1).toString(),
					mRequestBuilder.build().toByteArray(), 60L, BnCloudRequest.Priority.HIGH);
		}

		@Override
		protected SocialFeedResponseV2 binder_parseResponse(byte[] response)
				throws InvalidProtocolBufferException {
			// On a first page, rows matching getDeleteSelection are deleted before the insert, so
			// the provider keeps only pages from the latest refresh.
			SocialFeedResponseV2 resp = SocialFeedResponseV2.parseFrom(response);

			if (mOffset == 0) {
				getContext().getContentResolver().delete(SocialFeed.CONTENT_URI_CLIENT,
						getDeleteSelection(), null);
			}
			
			List<ContentValues> cvList = new ArrayList<ContentValues>();
			List<SocialFeedInfoV2> feeds = resp.getFeedsList();
			for (SocialFeedInfoV2 feed : feeds) {
				cvList.add(getItemValues(feed));
			}

			getContext().getContentResolver().bulkInsert(SocialFeed.CONTENT_URI_CLIENT,
					cvList.toArray(new ContentValues[cvList.size()]));
			
			// Cache the response for ALL & BY_FRIEND feeds
			if (resp.getFeedsCount() > 0 &&
				(getFeedRequestType() == SocialFeedRequestTypeV2.ALL ||
				 getFeedRequestType() == SocialFeedRequestTypeV2.BY_FRIEND)) {

				long expiryTime = System.currentTimeMillis() + CACHE_EXPIRATION;
				
				mFeedCacheMap.put(getAccountId(),
						new FeedState(expiryTime, resp.getIsMoreDataAvailable()));
			}
			
			return resp;
		}

		@Override
		protected void main_processResponse(SocialFeedResponseV2 resp) {
			// The listener gets the offset of the page just shown, before it advances. Example:
			// the first page reports 0, then mOffset becomes FEED_FETCH_PAGE_SIZE.
			showResults(resp.getIsMoreDataAvailable(), false);

			if (mOnFeedChangeListener != null) {
				mOnFeedChangeListener.onChange(mOffset);
			}

			mOffset += FEED_FETCH_PAGE_SIZE;
			mFetching = false;
		}

		@Override
		protected void main_processError(CloudRequestError cre) {
			Log.d(TAG, "********************");
			Log.e(TAG, "  Error code: " + cre.getCloudErrorCodeOrNull());
			Log.d(TAG, "********************");
			
			// mOffset is left unchanged, so a retry asks for the same page; hasMore false hides
			// the load-more option.
			showResults(false, true);
			
			mFetching = false;
		}

		/**
		 * Builds one provider row per feed from the feed, its product, the poster, the receiver
		 * and the small thumbnail URL.
		 */
		private ContentValues getItemValues(SocialFeedInfoV2 socialFeed) {
			ContentValues values = new ContentValues();

			// Tags the row with the request type, so subclass selections can query and delete only
			// their own feed's rows.
			values.put("feed_fetch_type", getFeedRequestType().getNumber());
			values.put("feed_content", socialFeed.getText1());
			values.put("feed_content_more", socialFeed.getText2());
			values.put("feed_type", socialFeed.getType().getNumber());
			values.put("feed_rating", socialFeed.getRating().getNumber());
			values.put("feed_percentage_complete", socialFeed.getPercentage());
			values.put("feed_post_timestamp", socialFeed.getTimestamp());

			// Get the product information that is related with the feed
			ProductV2 libProduct = socialFeed.getProduct();
			ImagePairV1 images = libProduct.getImages();
			ImageV1 smallImage = null;
			if (images != null) {
				smallImage = images.getSmallImage();
			}

			// Add product related information
			values.put("product_type", libProduct.getProductType().getNumber());
			values.put("product_ean", libProduct.getEan());
			values.put("product_sample_ean", libProduct.getSampleEan());
			// Stores only the first title, or null when the product has none.
			values.put("product_title", libProduct.getTitlesCount() > 0 ? libProduct.getTitles(0) : null);
			values.put("product_author",
					CloudUtils.formatAuthor(libProduct.getContributorsList()));
			values.put("product_price", libProduct.getOnlinePrice());

			// Add information of the friend who made the post
			CommunityContactV1 friendInfo = socialFeed.getAccountInfo();
			if (friendInfo != null) {
				values.put("feed_account_id", friendInfo.getAccountId());
				values.put("feed_first_name", friendInfo.getFirstName());
				values.put("feed_last_name", friendInfo.getLastName());
				values.put("feed_email", friendInfo.getEmail());
				values.put("feed_facebook_uid", friendInfo.getFacebookUid());
				values.put("feed_picture", friendInfo.getPictureUrl());
			}

			// Add information of the person who received the post
			CommunityContactV1 receiverInfo = socialFeed.getContactInfo();
			if (receiverInfo != null) {
				values.put("receiver_account_id", receiverInfo.getAccountId());
				values.put("receiver_first_name", receiverInfo.getFirstName());
				values.put("receiver_last_name", receiverInfo.getLastName());
				values.put("receiver_email", receiverInfo.getEmail());
			}

			if (smallImage != null) {
				values.put("product_thumb_image_url", smallImage.getUrl());
			}

			return values;
		}
	}

	/**
	 * Notified with the offset of the fetched page after the feeds are shown.
	 */
	public interface OnFeedChangeListener {
		public void onChange(int offset);
	}
	
	/**
	 * Messages from updateFeeds are handled here, so the refresh and show steps run after
	 * updateFeeds returns.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_FEEDS:
				// A first-page refresh replaces the list with loading text; otherwise only the
				// progress view is shown. Either way, the offset is then reset so the fetch starts
				// from the first page.
				if (mOffset == 0) {
					showLoadingText();
				} else {
					showProgress();
				}

				mOffset = 0;
				
				fetchFeeds();
				break;
				
			case MSG_SHOW_FEEDS:
				boolean moreDataAvailable = (Boolean) msg.obj;
				
				showResults(moreDataAvailable, false);
				// Continues paging after the stored rows. Example: 40 cached rows make the next
				// load-more request offset 40.
				mOffset = ((FeedListAdapter) mListView.getAdapter()).getCursor().getCount();
				break;
				
			default:
				super.handleMessage(msg);
			}
		}
	};
}
