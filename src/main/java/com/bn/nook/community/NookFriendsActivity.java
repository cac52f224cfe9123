package com.bn.nook.community;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bn.nook.community.adapter.FriendListAdapter;
import com.bn.nook.community.widget.NookFriends;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.social.common.core.SocialActivity;

import java.util.ArrayList;

/**
 * This activity is a container for the nook friends data view. It manages the
 * cursors and presents them 2 different ways.
 */
public class NookFriendsActivity extends SocialActivity {
	private static final String TAG = NookFriendsActivity.class
			.getSimpleName();

	/** The friends portion of the activity. */
	private NookFriends mNookFriendsView;

	/** The list of IDs corresponding to the contacts in NewFriends mode */
	private ArrayList<Long> mNewNookFriendsContactIds;

	/**
	 * Sets up the friends view and the close button, then handles the
	 * launching intent.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set, then its nook_friends view becomes the only content. The close button
		// must be inside that view for the lookup below to find it.
		setContentView(R.layout.nook_friends_activity);
		mNookFriendsView = (NookFriends) findViewById(R.id.nook_friends);
		mNookFriendsView.setCallingActivity(this);
		setContentView(mNookFriendsView);

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The launch intent goes through the same path as later ones.
		onNewIntent(getIntent());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register for table content changes.
		getContentResolver().registerContentObserver(
				ContactsProviderUtil.CONTENT_URI_CLIENT, true, mObserver);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister for table content changes.
		getContentResolver().unregisterContentObserver(mObserver);

		// If we're showing new nook friends, report them as viewed.
		handleNewNookFriends();
	}

	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that getIntent below and handleNewNookFriends see this action.
		setIntent(intent);

		// Set the view back to Friends mode
		mNookFriendsView.setTabsMode();

		// Reset the IDs as they have changed now
		mNewNookFriendsContactIds = null;

		String action = intent != null ? intent.getAction() : null;
		if ("com.encore.intent.action.community.friends.pending".equals(action)) {
			mNookFriendsView.jumpToPending();
		} else if (SocialUtil.isNewNookFriendsAction(action)) {
			// Show the newly added nook friends.
			FriendListAdapter.FriendListType friendListType = null;
			if (action.equals(SocialUtil.INTENT_LAUNCH_NEW_FB_NOOK_FRIENDS_ACTIVITY)) {
				friendListType = FriendListAdapter.FriendListType.NEW_FB_NOOK_FRIENDS;
			} else {
				friendListType = FriendListAdapter.FriendListType.NEW_NONFB_NOOK_FRIENDS;
			}

			// contact_ids must be a serialized ArrayList of Long. When it is missing, this is
			// null.
			mNewNookFriendsContactIds = (ArrayList<Long>) getIntent()
					.getSerializableExtra("contact_ids");
			// -1 marks a missing list. Both a missing list and an empty list finish the activity.
			int count = mNewNookFriendsContactIds != null ? mNewNookFriendsContactIds
					.size() : -1;
			if (count > 0) {
				mNookFriendsView.setNewNookFriendsMode(friendListType,
						mNewNookFriendsContactIds);
			} else {
				// no count value present, nothing to show
				Log.e(TAG, "No new nook friends captured! finishing...");
				finish();
			}
			return;
		}
	}

	public void onDestroy() {
		// Close data cursors
		mNookFriendsView.closeCursors();
		super.onDestroy();
	}

	/**
	 * Only a touch-down outside the friends view closes the activity.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& isOutOfBounds(event)) {
			finish();
			result = true;
		}

		return result;
	}

	private boolean isOutOfBounds(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		Rect rect = new Rect();
		mNookFriendsView.getHitRect(rect);
		// Points on the edge of the hit rect count as inside.
		return x < rect.left || x > rect.right || y < rect.top
				|| y > rect.bottom;
	}

	/**
	 * The Handler is created during construction on the creating thread, and onChange runs there.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			mNookFriendsView.updateCursor();
		}
	};

	/**
	 * Broadcasts that the new nook friends have been viewed and finishes the
	 * activity.
	 */
	private void handleNewNookFriends() {
		String action = getIntent().getAction();
		if (SocialUtil.isNewNookFriendsAction(action)) {
			String broadcastAction = SocialUtil.INTENT_LAUNCH_NEW_FB_NOOK_FRIENDS_ACTIVITY
					.equals(action) ? SocialUtil.INTENT_NEW_FB_NOOK_FRIENDS_VIEWED
					: SocialUtil.INTENT_NEW_NONFB_NOOK_FRIENDS_VIEWED;

			SocialUtil.broadcastNewNookFriendsViewed(this, broadcastAction,
					mNewNookFriendsContactIds);
			// onPause may run while already finishing, so finish is not requested twice.
			if (!isFinishing()) {
				finish();
			}
		}
	}
}
