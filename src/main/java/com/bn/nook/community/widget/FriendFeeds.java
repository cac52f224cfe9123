/*
 * Supplies the all-friends feed to Feeds: request type ALL, account id ALL_FRIENDS and no EAN. Its
 * stored rows are tagged with the ALL fetch type.
 */
package com.bn.nook.community.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.bn.gpb.community.SocialActivity;
import com.bn.nook.community.R;
import com.bn.nook.community.adapter.FeedListAdapter;
import com.bn.nook.community.core.CommunityApplication;

public class FriendFeeds extends Feeds implements FeedListAdapter.OnFetchMoreListener {

	public FriendFeeds(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getQuerySelection() {
		StringBuilder builder = new StringBuilder();
		builder.append("feed_fetch_type" + "=" + SocialActivity.SocialFeedRequestTypeV2.ALL.getNumber());
		builder.append(" AND ");
		builder.append("feed_account_id" + "<>" + CommunityApplication.getUserAccountId());

		return builder.toString();
	}

	@Override
	protected String getDeleteSelection() {
		// Unlike the query, this clears every ALL row, including the user's own posts.
		StringBuilder builder = new StringBuilder();
		builder.append("feed_fetch_type" + "=" + SocialActivity.SocialFeedRequestTypeV2.ALL.getNumber());

		return builder.toString();
	}

	@Override
	protected String getNoResultMsg() {
		Resources res = getResources();
		return res.getString(R.string.no_feed);
	}

	@Override
	protected SocialActivity.SocialFeedRequestTypeV2 getFeedRequestType() {
		return SocialActivity.SocialFeedRequestTypeV2.ALL;
	}

	@Override
	protected String getEan() {
		return null;
	}

	@Override
	protected long getAccountId() {
		return Feeds.ALL_FRIENDS;
	}

}
