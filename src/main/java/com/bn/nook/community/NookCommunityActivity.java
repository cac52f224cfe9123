package com.bn.nook.community;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore$Docs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.nook.community.service.FeedCacheService;
import com.bn.nook.community.util.CommunityUtil;
import com.bn.nook.community.widget.CommunityLayout;
import com.bn.nook.community.widget.FriendFeeds;
import com.bn.nook.community.widget.LendMe;
import com.bn.nook.community.widget.MyProfile;
import com.bn.nook.community.widget.UserFeeds;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.social.common.core.CloudRequestActivity;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.Usage;

/**
 * Main container for the community application. The community application is a
 * unified application for Feeds, LendMe, and My Profile.
 */
public class NookCommunityActivity extends CloudRequestActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	// - Statics -------------------------------------------------------------
	private static final int DISPLAY_INTRO_SCREEN = 1;

	/**
	 * Used as the log tag for every received broadcast in ProductReceiver.
	 */
	private static final String TAG = NookCommunityActivity.class
			.getSimpleName();
	/**
	 * Platform implementation, used here only for the post-download broadcast action in the
	 * receiver filter and dispatch.
	 */
	private static final PlatformIface sPlatformIface = PlatformIface.getImpl();

	/** Message sent once the cloud request handler is ready to fetch feeds. */
	private static final int MSG_FETCH_FEEDS = 10;
	/** Message sent asynchronously to update the contact cursor. */
	private static final int MSG_UPDATE_CONTACT_CURSOR = 20;

	/**
	 * Sent by ProductReceiver once a lend accept or reject has completed.
	 */
	private static final int MSG_UPDATE_LEND_REQUESTS_CURSOR = 40;

	/**
	 * Sent by MediaObserver, and only while the LendMe tab is visible.
	 */
	private static final int MSG_UPDATE_MEDIA_CURSORS = 50;

	// - Members -------------------------------------------------------------
	private MediaObserver mMediaObserver;
	private ContactObserver mContactObserver;
	private ProductReceiver mProductReceiver;
	/**
	 * Stays true until the first onResume ends. onCreate selects the feeds tab before then, so
	 * onClick and onResume skip their refreshes on the first pass and leave initial loading to
	 * MSG_FETCH_FEEDS.
	 */
	private boolean mJustLaunched = true;
	/**
	 * Guards against starting IntroActivity twice. It is cleared when the intro returns anything
	 * but RESULT_OK, so the intro is offered again on the next restart.
	 */
	private boolean mIsIntroScreenDisplayed;

	/** Handles initializing the tabs and refreshing media and contact data. */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FETCH_FEEDS:
				// The tabs get the cloud handler only here, after onCloudRequestHandlerReady.
				// Nothing before this point can fetch feeds.
				getFriendFeedsTab().init(getCloudRequestHandler());
				getMyProfileTab().init(getCloudRequestHandler());
				getLendMeTab().setRequestHandler(getCloudRequestHandler());
				if (isTabShown(getLendMeTab())) {
					getLendMeTab().refreshAllShelvesAsync(true);
				}
				break;
			case MSG_UPDATE_CONTACT_CURSOR:
				MyProfile myProfile = getMyProfileTab();
				// findViewById returns null when no view has the ID, so the tab is checked before
				// use.
				if (myProfile != null) {
					myProfile.updateFriendCount();
				}
				break;
			case MSG_UPDATE_MEDIA_CURSORS:
				getLendMeTab().refreshMediaShelvesAsync();
				break;
			case MSG_UPDATE_LEND_REQUESTS_CURSOR:
				getLendMeTab().refreshLendRequestShelfAsync();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	// - Overridden Methods --------------------------------------------------
	/**
	 * Sets the window pixel format and schedules the first time user tip
	 * bubble.
	 */
	@Override
	public void onAttachedToWindow() {
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// If this is the first time launching the activity, display a message
		// bubble letting the user know they can add potential nook friends from
		// their address book/fb contacts.
		if (!SharedPreferencesHelper.getFirstTimeUserMessageDisplayed(this)) {
			// The preference is set only when the bubble was really shown. If the activity is
			// finishing when the runnable fires, the tip is tried again on a later launch.
			Runnable bubbler = new Runnable() {
				public void run() {
					if (onShowTipBubble(R.string.first_time_user_msg,
							R.id.add_friend, 0, -20, false, 50)) {
						SharedPreferencesHelper
								.setFirstTimeUserMessageDisplayed(
										NookCommunityActivity.this, true);
					}
				}
			};
			// Runs 2000 ms after the window attaches. onShowTipBubble re-checks isFinishing
			// because the activity may be closing by then.
			mHandler.postDelayed(bubbler, 2000);
		}
	}

	/**
	 * Creates a popup window with a text bubble.
	 * 
	 * @param messageId
	 *            The resource ID to the text to be displayed.
	 * @param anchorViewId
	 *            The anchor for the popup window.
	 * @param offsetX
	 *            Horizontal offset from the anchor view.
	 * @param offsetY
	 *            Vertical offset from the anchor view.
	 * @param pointLeft
	 *            whether or not the bubble should point left.
	 * @param barLeft
	 *            The left offset for the pointer in the bubble.
	 * @return Returns true if the popup window was shown, false if the
	 *         activity is finishing.
	 */
	private boolean onShowTipBubble(int messageId, int anchorViewId,
			int offsetX, int offsetY, boolean pointLeft, int barLeft) {
		// Returns before inflating anything when the activity is already closing.
		if (isFinishing()) {
			return false;
		}

		boolean success = false;

		// Inflate a layout containing the text bubble contents.
		View contentView = getLayoutInflater().inflate(
				R.layout.tip_bubble_first_time, null);

		// Set the bubble text to the passed resource ID.
		TextView bubble = (TextView) contentView.findViewById(R.id.bubble);
		bubble.setText(messageId);

		// Create a popup window which uses the bubble view as its content.
		final PopupWindow popupWindow = new PopupWindow(contentView);
		// The popup is built without a size, so it is told to wrap its content.
		popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable together with focus lets the back key and outside touches dismiss
		// the popup.
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_transparent));
		popupWindow.setFocusable(true);

		// Get a reference to the pointers so we can point the
		// right way.
		ImageView pointerLeft = (ImageView) contentView
				.findViewById(R.id.pointer_left);
		ImageView pointerRight = (ImageView) contentView
				.findViewById(R.id.pointer_right);
		if (pointLeft) {
			pointerLeft.setVisibility(View.VISIBLE);
			// barLeft shifts whichever pointer is visible. The other pointer is removed from
			// layout.
			pointerLeft.setPadding(barLeft, 0, 0, 0);
			pointerRight.setVisibility(View.GONE);
		} else {
			pointerRight.setVisibility(View.VISIBLE);
			pointerRight.setPadding(barLeft, 0, 0, 0);
			pointerLeft.setVisibility(View.GONE);
		}

		// Show the popup window, anchored on the
		// specified view with the specified offsets.
		View anchorContentView = findViewById(anchorViewId);
		// Checked again right before showing, because a popup cannot be shown for a finishing
		// activity.
		if (!isFinishing()) {
			popupWindow.showAsDropDown(anchorContentView, offsetX, offsetY);
			success = true;
		}
		return success;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * LendMe shelves refresh on every resume. Feeds and profile refresh only from the second
	 * resume on.
	 */
	public void onResume() {
		super.onResume();

		// Update our lend me data when we get new activity.
		getLendMeTab().refreshAllShelvesAsync(false);

		if (!mJustLaunched) {
			getFriendFeedsTab().updateFeeds();
			getMyProfileTab().updateAllData();
		}
		mJustLaunched = false;
	}

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            If the activity is being re-initialized after previously being
	 *            shut down then this Bundle contains the data it most recently
	 *            supplied in onSaveInstanceState(Bundle). Otherwise it is null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.nook_community);

		findViewById(R.id.tab_lend_me).setOnClickListener(this);
		findViewById(R.id.tab_nook_friends).setOnClickListener(this);
		findViewById(R.id.add_friend).setOnClickListener(this);

		// Headers and widgets must be bound before the onClick below. bindWidgets also hands every
		// tab the handler before any observer can post.
		initHeaders();
		bindWidgets();
		// Observers and receivers are registered only when not finishing. onDestroy null-checks
		// each one to match.
		if (!isFinishing()) {
			registerObservers();
			registerIntentReceivers();
		}
		// Selects the feeds tab by default. mJustLaunched is still true, so no feed update runs
		// yet.
		onClick(findViewById(R.id.tab_feeds));

		// Runs after the default tab is chosen, so an action in the launch intent can switch to
		// another tab.
		onNewIntent(getIntent());

		showIntroIfFirstTime();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Offers the intro again if it was left without RESULT_OK.
		showIntroIfFirstTime();
	}

	@Override
	protected void onStart() {
		super.onStart();

		Usage.log(this, Usage.Social__lendme_app_start, null);
	}

	@Override
	protected void onStop() {
		super.onStop();

		Usage.log(this, Usage.Social__lendme_app_end, null);
		startService(new Intent(this, FeedCacheService.class));
	}

	private void showIntroIfFirstTime() {
		if (!isFinishing() && !mIsIntroScreenDisplayed) {
			if (!SharedPreferencesHelper.isIntroScreenViewed(this)) {
				Intent i = new Intent();
				i.setClass(this, IntroActivity.class);
				startActivityForResult(i, DISPLAY_INTRO_SCREEN);
				mIsIntroScreenDisplayed = true;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DISPLAY_INTRO_SCREEN:
			if (resultCode != Activity.RESULT_OK) {
				mIsIntroScreenDisplayed = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called from onCreate and when a new intent arrives. The intent contains
	 * the action describing the tab to be opened. We can use this to
	 * determine which tab needs to be navigated to.
	 * 
	 * @param intent
	 *            The intent describing the tab to open.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (!isFinishing()) {
			// A null or unrecognized action leaves the current tab selected, because
			// equalsIgnoreCase returns false for null.
			if ("com.encore.intent.action.community.lendme"
					.equalsIgnoreCase(intent.getAction())) {
				onClick(findViewById(R.id.tab_lend_me));
			} else if ("com.encore.intent.action.community.feeds"
					.equalsIgnoreCase(intent.getAction())) {
				onClick(findViewById(R.id.tab_feeds));
			} else if ("com.encore.intent.action.community.feeds"
					.equalsIgnoreCase(intent.getAction())) {
				onClick(findViewById(R.id.tab_feeds));
			}

			// We could have come here from a sign in flow, so
			// we need to start abc and lendme sync again.
			SocialUtil.triggerABCSync(this);
			SocialUtil.triggerLendRequestSync(this);
		}
	}

	protected void onCloudRequestHandlerReady() {
		SystemUtils.isConnectedHandleReconnect(this);
		// Posted rather than run directly, so tab initialization happens on the handler's thread
		// after this callback returns.
		mHandler.sendEmptyMessage(MSG_FETCH_FEEDS);
	}

	/**
	 * Sets this activity as the click listener on each tab header.
	 */
	private void initHeaders() {
		ViewGroup tabBar = ((ViewGroup) findViewById(R.id.community_tabs));
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			// Every header child gets this listener, whatever its type.
			tabBar.getChildAt(i).setOnClickListener(this);
		}
	}

	/**
	 * Connects each subwidget with common members.
	 */
	private void bindWidgets() {
		ViewGroup parent = (ViewGroup) findViewById(R.id.community_contents);
		for (int i = 0; i < parent.getChildCount(); i++) {
			// Every child of community_contents must be a CommunityLayout, or this cast throws.
			CommunityLayout child = (CommunityLayout) parent.getChildAt(i);
			child.setActivityHandler(mHandler);
			child.setOnClickListener(this);
			child.setCallingActivity(this);
		}
	}

	/**
	 * Registers contact/media content observers.
	 */
	private void registerObservers() {
		ContentResolver cr = getContentResolver();

		mMediaObserver = new MediaObserver();
		// The second argument is true, so changes under descendant URIs are reported too.
		cr.registerContentObserver(MediaStore$Docs.Products.INTERNAL_CONTENT_URI, true,
				mMediaObserver);

		mContactObserver = new ContactObserver();
		cr.registerContentObserver(ContactsProviderUtil.CONTENT_URI_CLIENT,
				true, mContactObserver);
	}

	/**
	 * Registers intent receivers for cache refresh, post download and lend
	 * request completion.
	 */
	private void registerIntentReceivers() {
		mProductReceiver = new ProductReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bn.nook.locker.ean.cache.refreshed");
		filter.addAction(sPlatformIface.DownloadConsts.ACTION_POST_DOWNLOAD_BROADCAST);
		filter.addAction("com.bn.nook.intent.action.lend.accept.completed");
		filter.addAction("com.bn.nook.intent.action.lend.reject.completed");
		registerReceiver(mProductReceiver, filter);
	}

	/**
	 * Updates widget visibility.
	 * 
	 * @param tab
	 *            The resource ID for the tab to be made visible.
	 * @param subTab
	 *            The resource ID for the sub-layout to be made visible.
	 */
	private void setVisibilityForWidget(int tab, int subTab) {
		// First loop through all the header buttons and update
		// the selected state so the icons/text will be highlighted.
		ViewGroup tabs = (ViewGroup) findViewById(R.id.community_tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			View child = tabs.getChildAt(i);
			// Exactly the header whose ID matches tab is selected, and all others are cleared.
			child.setSelected(child.getId() == tab);
		}

		// Loop through the child elements (the individual communityWidgets) and
		// change visibility based on which child is being opened.
		ViewGroup parent = (ViewGroup) findViewById(R.id.community_contents);
		for (int i = 0; i < parent.getChildCount(); i++) {
			CommunityLayout child = (CommunityLayout) parent.getChildAt(i);
			// Hide every child except the one being opened.
			child.setVisibility(child.getId() == subTab ? View.VISIBLE
					: View.GONE);
		}
	}

	public void onDestroy() {
		if (mMediaObserver != null) {
			getContentResolver().unregisterContentObserver(mMediaObserver);
		}
		if (mContactObserver != null) {
			getContentResolver().unregisterContentObserver(mContactObserver);
		}
		if (mProductReceiver != null) {
			unregisterReceiver(mProductReceiver);
		}

		// Remove any potentially queued contact and media observer messages.
		mHandler.removeMessages(MSG_UPDATE_CONTACT_CURSOR);
		mHandler.removeMessages(MSG_UPDATE_MEDIA_CURSORS);

		// Close cursors so we don't leave them open.
		getMyProfileTab().closeCursors();
		getFriendFeedsTab().closeCursors();
		getLendMeTab().closeCursors();

		// Cursors and observers are released before the superclass tears down.
		super.onDestroy();
	}

	public void onClick(View v) {
		// Close the keyboard if it's open for any view that was clicked.
		SocialUtil.hideKeyboard(this);

		final int id = v.getId();
		switch (id) {
		case R.id.tab_feeds:
			setVisibilityForWidget(id, R.id.feeds);
			// Skipped during onCreate. The first load comes through MSG_FETCH_FEEDS.
			if (!mJustLaunched) {
				getFriendFeedsTab().updateFeeds();
			}
			break;
		case R.id.tab_profile:
			setVisibilityForWidget(id, R.id.my_profile);
			IBnCloudRequestHandler handler = getCloudRequestHandler();
			// The profile refreshes only once the cloud handler exists and the first resume has
			// passed.
			if (handler != null && !mJustLaunched) {
				getMyProfileTab().updateAllData();
			}

			break;
		case R.id.tab_lend_me:
			setVisibilityForWidget(id, R.id.lend_me);
			getLendMeTab().refreshAllShelvesAsync(true);
			break;

		case R.id.tab_nook_friends:
			SocialUtil.launchNookFriendsActivity(this);
			break;

		case R.id.add_friend:
			CommunityUtil.launchAddNookFriendsMenuActivity(this);
			break;

		}
	}

	/**
	 * Redraws the existing rows without requerying, so they pick up the refreshed cache.
	 */
	private void updateFeedViews() {
		// Update feeds views.
		FriendFeeds feeds = getFriendFeedsTab();
		if (null != feeds) {
			feeds.getListView().invalidateViews();
		}

		// Update user feeds views.
		MyProfile myProfile = getMyProfileTab();
		if (null != myProfile) {
			UserFeeds userFeeds = myProfile.getUserFeeds();
			if (null != userFeeds) {
				userFeeds.getListView().invalidateViews();
			}
		}
	}

	/**
	 * Returns a reference to the profile tab.
	 */
	private MyProfile getMyProfileTab() {
		return (MyProfile) findViewById(R.id.my_profile);
	}

	/**
	 * Returns a reference to the feeds tab.
	 */
	private FriendFeeds getFriendFeedsTab() {
		return (FriendFeeds) findViewById(R.id.feeds);
	}

	/**
	 * Returns a reference to the lend/me tab.
	 */
	private LendMe getLendMeTab() {
		return (LendMe) findViewById(R.id.lend_me);
	}

	/**
	 * Utility method that checks to see if the passed in view is being
	 * displayed.
	 * 
	 * @param v
	 *            The view in question.
	 * @return Returns true if the visibility of the view == View.VISIBLE.
	 */
	private boolean isTabShown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/**
	 * Content observer for handling when contacts have been added and removed.
	 */
	private class ContactObserver extends ContentObserver {
		public ContactObserver() {
			// Change callbacks are delivered on mHandler's thread.
			super(mHandler);
		}

		public void onChange(boolean selfChange) {
			// Queue up the update request on the handler.
			Message msg = Message.obtain(mHandler, MSG_UPDATE_CONTACT_CURSOR);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Content observer for handling when new media has been added and deleted.
	 */
	private class MediaObserver extends ContentObserver {
		public MediaObserver() {
			super(mHandler);
		}

		public void onChange(boolean selfChange) {
			// We're only concerned with changes not caused by ourselves.
			if (!selfChange) {
				LendMe lendMe = getLendMeTab();
				// We only need to update media cursors
				// if the lend me tab is visible.
				if (isTabShown(lendMe)) {
					// Queue up the update request on the handler.
					Message msg = Message.obtain(mHandler,
							MSG_UPDATE_MEDIA_CURSORS);
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Broadcast receiver for when products need updated.
	 */
	private final class ProductReceiver extends BroadcastReceiver {
		/**
		 * Receives intents.
		 * 
		 * @param context
		 *            The intent's context.
		 * @param intent
		 *            The intent being received.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A null action logs as "null".
			Log.d(TAG, action + " intent received.");

			// We will listen for a broadcast that indicates that the cache has
			// been refreshed in order for us to update our views.
			if ("com.bn.nook.locker.ean.cache.refreshed".equals(action)) {
				updateFeedViews();
			} else if (sPlatformIface.DownloadConsts.ACTION_POST_DOWNLOAD_BROADCAST
					.equals(action)) {
				MyProfile profile = getMyProfileTab();
				if (profile != null) {
					profile.updateBookOwnedCount();
				}
			}
			// A separate if, not an else branch, so lend results are handled independently of the
			// checks above.
			if ("com.bn.nook.intent.action.lend.accept.completed".equals(action)
					|| "com.bn.nook.intent.action.lend.reject.completed".equals(action)) {
				Message msg = new Message();
				msg.what = MSG_UPDATE_LEND_REQUESTS_CURSOR;
				mHandler.sendMessage(msg);
			}
		}
	}

}
