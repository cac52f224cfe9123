/*
 * Shows a confirmation popup for one contact, filled from the intent's id, photo URL and name
 * extras. Pressing remove starts a background thread that calls FriendManager.removeFriend with
 * that id. Close, cancel and remove all finish the popup.
 */
package com.bn.nook.community;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bn.nook.app.PopupActivity;
import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.model.ContactInfo;
import com.bn.nook.widget.ContactView;

public class RemoveFriendActivity extends PopupActivity implements
		View.OnClickListener, CommunityConstants {
	private long mId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.layout_remove_friend);

		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);
		findViewById(R.id.button_remove).setOnClickListener(this);

		// Falls back to -1 when the intent has no id extra; the value is passed to removeFriend
		// unchanged.
		mId = getIntent().getLongExtra(KEY_ID, -1L);
		ContactInfo.Builder builder = new ContactInfo.Builder().pictureUrl(
				getIntent().getStringExtra(KEY_PHOTO_URL));
		ContactView picture = (ContactView) findViewById(R.id.picture);
		picture.setContactInfo(builder.create());
		((TextView) findViewById(R.id.name)).setText(getIntent()
				.getStringExtra(KEY_NAME));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_remove) {
			// Remove the friend on a separate thread.
			new Thread(new Runnable() {
				public void run() {
					FriendManager.removeFriend(RemoveFriendActivity.this, mId);
				}
			}).start();
		}
		// Runs right after the thread starts without waiting for it, so the removal may still be
		// in progress after the popup closes.
		finish();
	}
}
