/*
 * Shows the recent-activity feed of one friend, reusing the Feeds base and supplying the
 * friend-specific query filter, delete filter, request type and account id. init must be given the
 * friend id, because all of these read mFriendId.
 */
package com.bn.nook.community.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.community.SocialActivity;
import com.bn.nook.community.R;

public class SingleFriendFeed extends Feeds
{
	private long mFriendId;
	
	public SingleFriendFeed(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(R.string.recent_activity);
    }
	
	public void init(long friendId, IBnCloudRequestHandler bnCloudRequestHandler)
	{
		// Stored before super.init so that anything the base starts there already sees this
		// friend's id.
		mFriendId = friendId;
		super.init(bnCloudRequestHandler);
	}

	@Override
	protected String getQuerySelection()
	{
		StringBuilder sb = new StringBuilder();
        // For friend 42 this builds feed_fetch_type=<BY_FRIEND number> AND feed_account_id=42.
        sb.append("feed_fetch_type").append('=').append(SocialActivity.SocialFeedRequestTypeV2.BY_FRIEND.getNumber())
	    .append(" AND ")
	    .append("feed_account_id").append('=').append(mFriendId);
		
		return sb.toString();
	}
	
	@Override
	protected String getDeleteSelection()
	{
		StringBuilder sb = new StringBuilder();
        // Identical to the query selection, so a delete removes only this friend's feed rows.
        sb.append("feed_fetch_type").append('=').append(SocialActivity.SocialFeedRequestTypeV2.BY_FRIEND.getNumber())
	    .append(" AND ")
	    .append("feed_account_id").append('=').append(mFriendId);
		
		return sb.toString();
	}

	@Override
	protected String getNoResultMsg()
	{
		return getResources().getString(R.string.no_recent_activity);
	}

	@Override
	protected SocialActivity.SocialFeedRequestTypeV2 getFeedRequestType() {
		
        return SocialActivity.SocialFeedRequestTypeV2.BY_FRIEND;
	}

	@Override
	protected String getEan() {
		// Returns null because this feed is not tied to any EAN.
		return null;
	}

	@Override
	protected long getAccountId() {
		return mFriendId;
	}
}
