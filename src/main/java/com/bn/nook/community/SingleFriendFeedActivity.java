/*
 * Shows one friend's picture, name and feed in a popup. onCreate fills the header from the
 * KEY_PHOTO_URL and KEY_NAME extras, reads the friend id and logs a usage event with the sending
 * component's name. The feed is not started in onCreate. When the base class reports that its
 * cloud request handler is ready, a message posted to mHandler calls SingleFriendFeed.init with
 * the id and that handler. onDestroy closes the feed's cursors.
 */
package com.bn.nook.community;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.community.widget.SingleFriendFeed;
import com.bn.nook.model.ContactInfo;
import com.bn.nook.util.Usage;
import com.bn.nook.widget.ContactView;

/**
 * Activity to show a single friend's feed.
 */
public class SingleFriendFeedActivity extends CloudRequestPopupActivity implements CommunityConstants {

    private long mFriendId;
    private SingleFriendFeed mFriendFeed;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle, R.layout.layout_single_friend_feed);

        // close button
        final View closeView = findViewById(R.id.close);
        // The layout may leave out a close view, so a missing one is simply not wired.
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // picture
        final String picture = getIntent().getStringExtra(KEY_PHOTO_URL);
        final ContactInfo.Builder builder = new ContactInfo.Builder().pictureUrl(picture);
        final ContactInfo contactInfo = builder.create();
        final ContactView contactView = (ContactView) findViewById(R.id.picture);
        contactView.setContactInfo(contactInfo);

        // name
        final String name = getIntent().getStringExtra(KEY_NAME);
        final TextView nameView = (TextView) findViewById(R.id.name);
        nameView.setText(name);

        // param
        mFriendId = getIntent().getLongExtra(KEY_ID, -1L);

        // friend feed
        mFriendFeed = (SingleFriendFeed) findViewById(R.id.friend_feed);

        // log
        final String sender =  getIntent().getStringExtra("component_name");
        Usage.log(this, Usage.Social__lendme_app_friend_feed, sender);
    }

    @Override
    public void onDestroy() {
        // Releases the feed's cursors before the base class tears the activity down.
        if (mFriendFeed != null) {
            mFriendFeed.closeCursors();
        }
        super.onDestroy();
    }

    @Override
    protected void onCloudRequestHandlerReady() {
        // init the feed through the handler
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Created without an explicit looper, so it binds to the looper of the thread that builds the
     * activity, which is the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Guards against a layout with no feed view, in which case the message does nothing.
            if (mFriendFeed != null) {
                mFriendFeed.init(mFriendId, getCloudRequestHandler());
            }
        }
    };
}
