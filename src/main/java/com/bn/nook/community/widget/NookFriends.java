/*
 * Hosts the friends screen, where one ListView is switched between accepted friends and pending
 * requests or invites, plus a mode that lists only newly found friends by contact id. Each
 * category switch closes the cursors behind the previous adapter, marks the chosen tab selected,
 * sets the empty-view text and installs a fresh adapter backed by a contacts provider query sorted
 * by display name. Clicks from the tabs, the app button and the adapters' item buttons all go
 * through onClick, which dispatches on view id. Accept and reject run on new background threads,
 * and launches of other activities are debounced by a flag that is reset when the window regains
 * focus.
 */
package com.bn.nook.community.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.community.FriendManager;
import com.bn.nook.community.R;
import com.bn.nook.community.adapter.FriendListAdapter;
import com.bn.nook.community.adapter.MergeCursorAdapter;
import com.bn.nook.community.adapter.PendingFriendListAdapter;
import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.community.util.CommunityUtil;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;

import java.util.ArrayList;

/**
 * This is the main friends UI, and hosts the list view and category selectors for that list view.
 */
public class NookFriends extends CommunityLayout implements View.OnClickListener
{
    private static final String TAG = NookFriends.class.getSimpleName();

    private ListView mListView;
    /**
     * Set when a lend, remove or activity-feed launch starts, and cleared in onWindowFocusChanged
     * once focus returns, so repeated taps before the new screen appears launch only one activity.
     */
    private boolean mIsStartingActivity;
    /**
     * Every query in this class uses this same projection and sorts by localized display name.
     */
    private static final String[] PROJECTION_FRIENDS = {
        "_id",
        "bn_account_id",
        "friend_status",
        "display_name",
        "photo",
        "social_flag",
    };

    // this is the friend/contact conditionals.
    public final static String SELECTION_CRITERIA_FRIENDS =
                    "social_flag & 128 = 128"
                    +" AND friend_email IS NOT NULL"
                    
                    +" AND (friend_status = "+ ContactsProviderUtil.FriendStatus.FRIEND
                    +" OR friend_status = "+ ContactsProviderUtil.FriendStatus.FRIEND_ACCEPT
                    +")";

    // this is the invited/not_eligible conditionals.
    public final static String SELECTION_CRITERIA_PENDING_INVITE =
                 CommunityConstants.NOT_NOOK_FRIENDS
                 +" AND"
                 +" (friend_status = "+ ContactsProviderUtil.FriendStatus.FRIEND_INVITE
                 +" OR friend_status = "+ ContactsProviderUtil.FriendStatus.NOT_ELIGIBLE
                 +")";

    // this is the friend request pending conditions
    public final static String SELECTION_CRITERIA_PENDING_REQUEST =
                    CommunityConstants.NOT_NOOK_FRIENDS
                    +" AND "
                    +"friend_status = "+ ContactsProviderUtil.FriendStatus.FRIEND_REQ;

	/**
	 * Slot 0 holds the incoming friend-request query and slot 1 the invited or not-eligible query;
	 * both are handed to the pending adapter and closed by closeCursors.
	 */
	private Cursor[] mPendingCursors = new Cursor[2];

	/**
	 * No adapter is set here, so the list stays empty until setTabsMode, jumpToPending or
	 * setNewNookFriendsMode picks a mode.
	 */
	public NookFriends(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		ViewGroup friendsView = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.layout_nook_friends, this, true);

		ViewGroup categories = (ViewGroup) friendsView.findViewById(R.id.categories);
		for (int i = 0; i < categories.getChildCount(); ++i)
		{
			// Every child of the category bar is wired to onClick, which then dispatches on the
			// child's id.
			categories.getChildAt(i).setOnClickListener(this);
		}

		mListView = (ListView)friendsView.findViewById(android.R.id.list);
		// The generic no-results view doubles as the empty view; the category methods later cast
		// it to TextView to change its text, so it must stay a TextView.
		mListView.setEmptyView(findViewById(R.id.generic_no_results));
	}

    /**
     * Refreshes the visible list in place. A merged adapter re-reads its own cursors through
     * onContentChanged, while a single-cursor adapter requeries its cursor. Nothing happens if no
     * adapter has been set yet.
     */
    public void updateCursor()
    {
        CursorAdapter currentAdapter = (CursorAdapter) mListView.getAdapter();
        if(currentAdapter != null)
        {
        	if(currentAdapter instanceof MergeCursorAdapter)
        	{
        		((MergeCursorAdapter)currentAdapter).onContentChanged();
        	}
            else if (currentAdapter.getCursor() != null)
            {
                currentAdapter.getCursor().requery();
            }
            // Forces the visible rows to rebind so they show the refreshed data.
            mListView.invalidateViews();
        }
    }

    /**
     * This is used to switch the view to the pending tab.
     */
    public void jumpToPending()
    {
    	// Routed through onClick so the switch gets the same keyboard hiding, cursor closing and
    	// tab selection as a real tap.
    	onClick(findViewById(R.id.category_pending));
    }

	@Override
	public void cleanupTree() 
	{
	}

	public void onClick(View v) 
	{
		// getActivity may return null, and then the keyboard hiding is skipped.
		if(getActivity() != null)
		{
			SocialUtil.hideKeyboard(getActivity());
		}
		switch(v.getId())
		{
		case R.id.category_friends:
		case R.id.category_pending:
			int id = v.getId();
			if(id == R.id.category_friends)
			{
				initFriendsCategory(id);
			}
			else
			{
				initPendingCategory(id);
			}
			break;
        case R.id.go_to_nook_friends_app:
            // Opens the feeds screen through an intent action and finishes the current activity,
            // so pressing back does not return to this list.
            getContext().startActivity(new Intent("com.encore.intent.action.community.feeds"));
            getActivity().finish();
            break;
		// List-item buttons are matched by ids equal to string resource values, and they carry the
		// contact id as a Long tag. Add friend and invite both open the email selector for that
		// contact.
		case R.string.add_friend:
            new FriendManager.EmailSelector(getContext(), (Long)v.getTag(), null).execute();
            break;
		case R.string.invite:
			new FriendManager.EmailSelector(getContext(), (Long)v.getTag(), null).execute();
			break;
		case R.string.lend:
            // Lend and activities require connectivity first, and the flag blocks a second launch
            // until focus returns.
            if (SystemUtils.isConnectedHandleReconnect(getContext()) && !mIsStartingActivity )
            {
                mIsStartingActivity = true;
                CommunityUtil.startFriendLendMeActivity(getActivity(), (Long)v.getTag(), "nook_friends");
            }
			break;
		case R.string.remove_friend:
            // Remove friend needs no connectivity check, only the launch flag.
            if (!mIsStartingActivity )
            {
                mIsStartingActivity = true;
                CommunityUtil.startRemoveFriendActivity(getActivity(), (Long)v.getTag(),
                        (String)v.getTag(R.id.friend_name), (String)v.getTag(R.id.picture));
            }
			break;
		case R.string.activities:
            if (SystemUtils.isConnectedHandleReconnect(getContext()) && !mIsStartingActivity )
            {
                mIsStartingActivity = true;
            // For this action the friend id is read from the R.id.friend tag rather than from the
            // plain tag.
            LaunchUtils.launchSingleFriendFeedActivity(getActivity(), (Long)v.getTag(R.id.friend),
                    (String)v.getTag(R.id.friend_name), (String)v.getTag(R.id.picture), "nook_friends");
            }
			break;
		case R.string.accept:
			acceptFriendRequest((Long)v.getTag());
			break;
		case R.string.decline:
		// Decline and cancel both reject the entry for the tagged id.
		case R.string.cancel:
			rejectFriendRequest((Long)v.getTag());
			break;
		}
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            // Regaining focus re-enables launches that were blocked by the flag.
            mIsStartingActivity = false;
        }
    }

    private void removeFriend(final long friendId)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				FriendManager.removeFriend(getContext(), friendId);
			}
		}).start();
	}

	private void hideContact(final long contactId)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				FriendManager.hideContact(getContext(), contactId);
			}
		}).start();
	}
	
	/**
	 * Runs the provider update on a new thread to keep it off the UI thread. Nothing here
	 * refreshes the list afterwards.
	 */
	private void rejectFriendRequest(final long friendId)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				FriendManager.rejectFriendRequest(getContext(), friendId);
			}
		}).start();
	}

	private void acceptFriendRequest(final long friendId)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				FriendManager.acceptFriendRequest(getContext(), friendId);
			}
		}).start();
	}

	/**
	 * Selects only the child whose id matches and clears the selection on all others. The
	 * activities hint shows only on the friends tab; INVISIBLE keeps its space reserved.
	 */
	private void setSelectedSubTab(int id)
	{
		ViewGroup subTabBar = (ViewGroup) findViewById(R.id.categories);
		for (int i = 0; i < subTabBar.getChildCount(); ++i)
		{
			View child = subTabBar.getChildAt(i);
			child.setSelected(child.getId() == id);
		}

        int visibility = (id == R.id.category_friends) ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.nook_friends_tap_for_activities).setVisibility(visibility);
	}

	private void initFriendsCategory(int id)
	{
		// The cursors of the adapter being replaced are closed first.
		closeCursors();
		setSelectedSubTab(id);
		TextView emptyView = (TextView)mListView.getEmptyView();
		emptyView.setText(R.string.no_nook_friends);
		FriendListAdapter adapter = getFriendAdapterInstance();
		// The adapter gets this view as its click listener so its item buttons reach onClick.
		adapter.setOnClickListener(this);
		mListView.setAdapter(adapter);
	}

	/**
	 * Follows the same sequence as the friends tab, but two cursors are merged into one pending
	 * adapter, which receives the listener through its constructor.
	 */
	private void initPendingCategory(int id)
	{
		closeCursors();
		setSelectedSubTab(id);
		TextView emptyView = (TextView)mListView.getEmptyView();
		emptyView.setText(R.string.no_pending_nook_friends);
		PendingFriendListAdapter adapter = getMergeAdapterInstance();
		mListView.setAdapter(adapter);
	}

    /**
     * Restores the tabbed layout and opens on the friends tab by simulating a tap, which also
     * installs that tab's adapter.
     */
    public void setTabsMode()
    {
        ((TextView) findViewById(R.id.nook_friends_desc)).setText(R.string.nook_friends_desc);
        findViewById(R.id.categories).setVisibility(View.VISIBLE);
        findViewById(R.id.go_to_nook_friends_app).setVisibility(View.GONE);
        onClick(findViewById(R.id.category_friends));
    }

    /**
     * Lists only the given contact ids, with a description chosen by list type. Any type other
     * than the two new-friend types throws before any view changes.
     */
    public void setNewNookFriendsMode(FriendListAdapter.FriendListType listType, ArrayList<Long> newNookFriendContactIds)
    {
        TextView desc = ((TextView) findViewById(R.id.nook_friends_desc));

        if (listType == FriendListAdapter.FriendListType.NEW_FB_NOOK_FRIENDS)
        {
            desc.setText(R.string.new_fb_nook_friends_desc);
        }
        else if (listType == FriendListAdapter.FriendListType.NEW_NONFB_NOOK_FRIENDS)
        {
            desc.setText(R.string.new_nook_friends_desc);
        }
        else
        {
            throw new IllegalArgumentException("Unknown list type: " + listType);
        }

        // Set listview to contact list of new Nook friends, and add listener
        final String where = SocialUtil.getContactIdsCriteria(newNookFriendContactIds);

        // If no criteria are produced, no adapter is set, so the list keeps whatever adapter it
        // already had and only an error is logged.
        if (!TextUtils.isEmpty(where))
        {
            FriendListAdapter contactAdapter =
                    getContactAdapterInstance(where, -1, listType);
            contactAdapter.setOnClickListener(this);
            mListView.setAdapter(contactAdapter);
        }
        else
        {
            Log.e(TAG, "setNewNookFriendsMode() - no contacts!");
        }

        // The tabs are hidden, and the button leading to the full friends app is shown and wired
        // to onClick instead.
        findViewById(R.id.categories).setVisibility(View.GONE);
        findViewById(R.id.nook_friends_tap_for_activities).setVisibility(View.INVISIBLE);
        Button goToNookFriendsButton = (Button) findViewById(R.id.go_to_nook_friends_app);
        goToNookFriendsButton.setVisibility(View.VISIBLE);
        goToNookFriendsButton.setOnClickListener(this);

    }

	private PendingFriendListAdapter getMergeAdapterInstance()
	{
	    // Both pending queries are opened up front, and the array is shared with the adapter so
	    // closeCursors can close both later.
	    mPendingCursors[0] = getContext().getContentResolver().query(
	                ContactsProviderUtil.CONTENT_URI_CLIENT, 
	                PROJECTION_FRIENDS, 
	                SELECTION_CRITERIA_PENDING_REQUEST, 
	                null, 
	                "display_name COLLATE LOCALIZED ASC");

	    mPendingCursors[1] = getContext().getContentResolver().query(
	                ContactsProviderUtil.CONTENT_URI_CLIENT, 
	                PROJECTION_FRIENDS, 
	                SELECTION_CRITERIA_PENDING_INVITE, 
	                null, 
	                "display_name COLLATE LOCALIZED ASC");
		
	    return new PendingFriendListAdapter(getContext(), mPendingCursors, this);
	}

	private FriendListAdapter getContactAdapterInstance(String whereCriteria, int statusColumnId, final FriendListAdapter.FriendListType listType)
	{
		// Runs the same query pattern with caller-supplied criteria. The cursor belongs to the
		// returned adapter and is closed through closeCursors when that adapter is replaced.
		Cursor c = getContext().getContentResolver().query(
				ContactsProviderUtil.CONTENT_URI_CLIENT, 
				PROJECTION_FRIENDS, 
				whereCriteria, 
				null, 
				"display_name COLLATE LOCALIZED ASC");

		FriendListAdapter adapter = new FriendListAdapter(getContext(), R.layout.friend_option_item, c);
		adapter.setListType(listType);

		return adapter;
	}

	private FriendListAdapter getFriendAdapterInstance()
	{
		// Friends are rows with bit 128 of social_flag set, a non-null friend email, and status
		// FRIEND or FRIEND_ACCEPT.
		Cursor c = getContext().getContentResolver().query(
				ContactsProviderUtil.CONTENT_URI_CLIENT, 
				PROJECTION_FRIENDS, 
				SELECTION_CRITERIA_FRIENDS, 
				null,
				"display_name COLLATE LOCALIZED ASC");

		FriendListAdapter adapter = new FriendListAdapter(getContext(), R.layout.friend_option_item, c);
		adapter.setListType(FriendListAdapter.FriendListType.FRIENDS);

		return adapter;
	}
	
	/**
	 * Closes both pending cursors, skipping empty slots, then the cursor of the adapter currently
	 * set on the list, if one is set.
	 */
	public void closeCursors()
	{
	    // Slots stay null until the pending tab is first opened, hence the null check.
	    for(Cursor c : mPendingCursors)
	    {
	        if(c != null)
	        {
            c.close();	            
	        }
	    }
	    if(mListView.getAdapter() != null)
	    {
	        ((CursorAdapter)mListView.getAdapter()).getCursor().close();
	    }
	}
}
