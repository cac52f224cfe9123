/*
 * Shows the current user's own activity feed through the Feeds base, using the same BY_FRIEND
 * request type as a friend feed but taking the account id from CommunityApplication. The
 * constructor hides the title bar and divider.
 */
package com.bn.nook.community.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.bn.gpb.community.SocialActivity;
import com.bn.nook.community.R;
import com.bn.nook.community.core.CommunityApplication;

public class UserFeeds extends Feeds
{
	
	public UserFeeds(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        findViewById(R.id.title_and_progress).setVisibility(GONE);
        findViewById(R.id.divider).setVisibility(GONE);
    }

	@Override
	protected String getQuerySelection()
	{
		// The id is read on every call instead of being cached, so the filter follows whatever
		// account is current when the query runs.
		long userId = CommunityApplication.getUserAccountId();
		
    	StringBuilder sb = new StringBuilder();
        sb.append("feed_fetch_type").append('=').append(SocialActivity.SocialFeedRequestTypeV2.BY_FRIEND.getNumber())
	    .append(" AND ")
	    .append("feed_account_id").append('=').append(userId);
		
		return sb.toString();
	}
	
	@Override
	protected String getDeleteSelection()
	{
		long userId = CommunityApplication.getUserAccountId();
		
		StringBuilder sb = new StringBuilder();
        // Identical to the query selection, so a delete removes only this user's feed rows.
        sb.append("feed_fetch_type").append('=').append(SocialActivity.SocialFeedRequestTypeV2.BY_FRIEND.getNumber())
	    .append(" AND ")
	    .append("feed_account_id").append('=').append(userId);
		
		return sb.toString();
	}

	@Override
	protected String getNoResultMsg()
	{
		return getResources().getString(R.string.no_user_feed);
	}

	@Override
	protected SocialActivity.SocialFeedRequestTypeV2 getFeedRequestType() {
		
        return SocialActivity.SocialFeedRequestTypeV2.BY_FRIEND;
	}

	@Override
	protected String getEan() {
		return null;
	}

	@Override
	protected long getAccountId() {
		return CommunityApplication.getUserAccountId();
	}
}
