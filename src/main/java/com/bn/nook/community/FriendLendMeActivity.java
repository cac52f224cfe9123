/*
 * Shows one friend's picture, name and lendable books, and lets the user open a book's details or
 * ask to borrow it. An AsyncTask loads the friend and then checks the local friend-books table:
 * when it has no rows for this friend, or the first row is older than the cache expiration, the
 * rows are deleted and the first page is requested from the cloud. The cloud handler writes each
 * page to the table and posts a Handler message that rebinds the list on the main thread, while a
 * content observer requeries the list's cursor when the table changes. mIsLoadingData skips new
 * page requests while one is pending, and the adapter's load-more callback asks for further pages.
 */
package com.bn.nook.community;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.community.DiscoverLendable;
import com.bn.nook.app.PopupActivity;
import com.bn.nook.community.adapter.FriendBookListAdapter;
import com.bn.nook.community.core.CommunityApplication;
import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.community.model.FriendInfo;
import com.bn.nook.community.provider.CommunityProvider;
import com.bn.nook.community.util.CommunityUtil;
import com.bn.nook.model.ContactInfo;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.Usage;
import com.bn.nook.widget.ContactView;

import java.util.List;

/**
 * Displays details of your friend (books list, picture, name)
 */
public class FriendLendMeActivity extends PopupActivity implements View.OnClickListener {
    private static final String TAG = FriendLendMeActivity.class.getSimpleName();
    /**
     * Number of books requested per page.
     */
    private static final int MAX_PAGE_SIZE = 50;

    /**
     * Set by init once the friend is found; onFetchDone, the click handler, the cloud handler and
     * load-more all read it.
     */
    private FriendInfo mFriendInfo;
    private TextView mEmptyView;
    private FriendBookListAdapter mFriendBookListAdapter;
    private FetchFriendInfoTask mFetchFriendInfoTask;
    private FriendBooksObserver mFriendBooksObserver;
    private ListView mListView;
    private ProgressBar mProgress;
    /**
     * True from a submitted page request until its handler runs; fetchFriendBooks returns early
     * while it is set, and GetFriendBooksHandler stores books only while it is set.
     */
    private boolean mIsLoadingData;

    /**
     * Columns for the friend's books; total_count carries the friend's full book count, and
     * record_added_timestamp is compared with the current time to expire the cache.
     */
    private static final String[] FRIEND_BOOKS_PROJECTION = new String[] {
            "_id",
            "friend_account_id",
            "ean",
            "cover_url",
            "title",
            "author",
            "total_count",
            "record_added_timestamp" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.friend_activity);

        View closeButton = findViewById(R.id.close);
        if (closeButton != null){
            closeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        //Get parameters passed in from previous activity
        Bundle extras = getIntent().getExtras();
        // The contact id passed in selects the friend; FetchFriendInfoTask turns it into the
        // account id that keys the books table.
        long friendId = extras.getLong("contact_id");
        mFriendBooksObserver = new FriendBooksObserver();
        mListView = (ListView) findViewById(android.R.id.list);
        mEmptyView = (TextView) findViewById(R.id.empty_view);

        // Registered before the fetch starts, with descendant URIs included, so rows written by
        // the first cloud reply can trigger a requery.
        getContentResolver().registerContentObserver(CommunityProvider.FRIEND_BOOKS_CONTENT_URI, true, mFriendBooksObserver);
        mFetchFriendInfoTask = new FetchFriendInfoTask();
        mFetchFriendInfoTask.execute(friendId);

        Usage.log(this, Usage.Social__lendme_view_friend_borrowable_items, getIntent().getStringExtra("component_name"));
    }

    /**
     * Cancels the loader, stops observing the table and closes the adapter's cursor, which was
     * opened without startManagingCursor.
     */
    @Override
    protected void onDestroy() {
        if (mFetchFriendInfoTask != null) {
            // Cancelling also makes GetFriendBooksHandler skip storing books, since it checks
            // isCancelled.
            mFetchFriendInfoTask.cancel(true);
        }

        if (mFriendBooksObserver != null) {
            getContentResolver().unregisterContentObserver(mFriendBooksObserver);
        }

        if (mFriendBookListAdapter != null) {
            mFriendBookListAdapter.getCursor().close();
        }

        super.onDestroy();
    }

    /**
     * Does the friend lookup and the cache check off the main thread and hands the friend, or null
     * when not found, to init on the main thread.
     */
    private class FetchFriendInfoTask extends AsyncTask<Long, Void, FriendInfo> {
        protected void onPreExecute () {
        }

        protected FriendInfo doInBackground(Long... params) {
            long friendId = params[0];
            FriendInfo friendInfo = FriendManager.getFriendInfo(FriendLendMeActivity.this, friendId);
            if (friendInfo == null) {
                // init() reports the missing friend and closes the screen
                return null;
            }
            long bnAccountId = friendInfo.getBnAccountId();

            // check if books are already loaded into our CommunityProvider
            Cursor c = getCursorOnFriend(bnAccountId);
            // Only the first row's timestamp, in title order, decides whether this friend's whole
            // cached list has expired.
            if (c.moveToFirst()) {
                long timeCreated = c.getLong(c.getColumnIndexOrThrow("record_added_timestamp"));
                long currentTime = System.currentTimeMillis();
                // Example: a row cached longer ago than CACHE_EXPIRATION milliseconds causes a
                // delete and a refetch of page one, while a fresher row is used as it is with no
                // request.
                if (currentTime - timeCreated > CommunityConstants.CACHE_EXPIRATION) {
                    // delete this friend's records; they are fetched again from offset 0
                    getContentResolver().delete(CommunityProvider.FRIEND_BOOKS_CONTENT_URI,
                            "friend_account_id" + "=?", new String[] { String.valueOf(bnAccountId) });
                    fetchFriendBooks(bnAccountId, 0, MAX_PAGE_SIZE);
                }
            } else {
                fetchFriendBooks(bnAccountId, 0, MAX_PAGE_SIZE);
            }
            c.close();
            return friendInfo;
        }

        protected void onPostExecute (FriendInfo result) {
            init(result);
        }
    }

    /**
     * Fills in the picture and name, then binds the list from whatever is cached; passing false
     * leaves the empty-state text unchanged when no rows exist yet.
     */
    private void init(FriendInfo friendInfo) {
        if (friendInfo == null) {
            Log.e(TAG, "Friend not found!");
            finish();
            return;
        }
        mFriendInfo = friendInfo;

        // Setup ContactView status icon
        ContactInfo.Builder contactBuilder = new ContactInfo.Builder()
                .pictureUrl(friendInfo.getPhotoUrl());
        ContactView picture = (ContactView) findViewById(R.id.picture);
        picture.setContactInfo(contactBuilder.create());

        TextView friendName = (TextView) findViewById(R.id.friend_name);
        friendName.setText(friendInfo.getDisplayName());
        onFetchDone(false);
    }

    /**
     * Binds the single cached adapter both after init and after each cloud reply; it returns early
     * when no friend is loaded or its account id is -1.
     */
    public void onFetchDone(boolean fromCloudRequest) {
        if (mFriendInfo == null || mFriendInfo.getBnAccountId() == -1) {
            return;
        }

        FriendBookListAdapter friendBooksAdapter = getBooksAdapterInstance(mFriendInfo.getBnAccountId());

        // Everything is loaded so plug in the listener for clicks
        friendBooksAdapter.setOnClickListener(this);

        mListView.setAdapter(friendBooksAdapter);

        // Only after we have some entries can we start scrolling controls
        if (friendBooksAdapter.getCount() > 0) {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else if (fromCloudRequest) {
            mEmptyView.setText(R.string.friend_no_lendable_books);
        }
    }

    /**
     * The adapter tags each view with the book's ean under that view's own id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cover:
            String ean = (String) v.getTag(R.id.cover);
            LaunchUtils.launchDetailsActivity(this, ean, 0, 4);
            break;
        case R.id.lend_action:
            ean = (String) v.getTag(R.id.lend_action);
            CommunityUtil.launchLendRequest(this, ean, mFriendInfo.getDisplayName(), mFriendInfo.getFriendEmail());
            break;
        }
    }

    /**
     * Created with the activity, so its messages run onFetchDone on the main thread even when a
     * cloud callback arrives on another thread; the message content is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onFetchDone(true);
        }
    };

    /**
     * Stores a page of the friend's books and then triggers onFetchDone; an error shows the error
     * screen and still rebinds so the empty-state text can appear.
     */
    private class GetFriendBooksHandler extends CommunityHelper.GetFriendBooksCallbackHandler {

        public void handleError(BnCloudRequestStatus status) {
            // This is called if cloud complained. Show the error.
            SocialUtil.showErrorActivity(FriendLendMeActivity.this, status);
            // Cleared so a later fetch or load-more can try again.
            mIsLoadingData = false;
            mHandler.sendEmptyMessage(1);
        }

        public void handleResults(List<DiscoverLendable.DiscoverLendableBookInfoV1> books, int totalBookCount) {
            long bnAccountId = mFriendInfo.getBnAccountId();
            // Books are stored only while a request is marked pending and onDestroy has not
            // cancelled the loader.
            if (mIsLoadingData) {
                if (!mFetchFriendInfoTask.isCancelled()) {
                    CommunityHelper.populateFriendBooksInDatabase(FriendLendMeActivity.this, bnAccountId, books, totalBookCount);
                }
            }
            mIsLoadingData = false;
            mHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Submits one page request for up to limit books starting at offset. Example: the first load
     * asks for offset 0 and limit 50.
     */
    private void fetchFriendBooks(long bnAccountId, int offset, int limit) {
        if (mIsLoadingData) {
            // prevent over-clicking
            return;
        }
        // Without a connection it opens the Wi-Fi dialog and closes the screen instead of
        // requesting.
        if (!SocialUtil.isConnected(FriendLendMeActivity.this)) {
            startActivity(new Intent("com.android.settings.WIFI_DIALOG"));
            finish();
        } else {
            try {
                mIsLoadingData = true;
                CommunityApplication.getGPBRequestHelper().submit(
                        CommunityHelper.createFetchFriendBooksRequest(bnAccountId, offset, limit),
                        new GetFriendBooksHandler());
            } catch (ServiceUnavailableException ex) {
                Log.e(TAG, "Service not available", ex);
                // Nothing was sent, so a later fetch may try again.
                mIsLoadingData = false;
            }
        }
    }

    private class FriendBooksObserver extends ContentObserver {
        public FriendBooksObserver() {
            // The Handler ties onChange to the thread that built the observer, which is the main
            // thread in onCreate.
            super(new Handler());
        }
        @Override
        public void onChange(boolean selfChange) {
            if (mFriendBookListAdapter != null) {
                Cursor c = mFriendBookListAdapter.getCursor();
                // Sometimes we are getting into the state where there's an event on the close cursor.
                // Guard against that!
                if (!c.isClosed()) {
                    // Reloads the adapter's own cursor, rereads the total from the first row's
                    // total_count (0 when the friend has no rows), and refreshes the header count.
                    c.requery();
                    mFriendBookListAdapter.setTotal(c.moveToFirst()? c.getInt(c.getColumnIndexOrThrow("total_count")) : 0);
                    handleResults(c);
                }
            }
        }
    }

    /**
     * The account id is joined into the selection as a number; rows come back in localized title
     * order, which the expiry check and the total read from the first row rely on.
     */
    private Cursor getCursorOnFriend(long friendAccountId) {
        return getContentResolver().query(CommunityProvider.FRIEND_BOOKS_CONTENT_URI, FRIEND_BOOKS_PROJECTION,
                "friend_account_id" + "=" + friendAccountId, null, "title COLLATE LOCALIZED ASC");
    }

    /**
     * Builds the adapter once for this account and reuses it; its total comes from total_count
     * rather than the row count, so the list can tell that more pages exist.
     */
    private FriendBookListAdapter getBooksAdapterInstance(long friendAccountId) {
        if (mFriendBookListAdapter == null) {
            Cursor c = getCursorOnFriend(friendAccountId);

            mFriendBookListAdapter = new FriendBookListAdapter(this, R.layout.lend_book_list_item, c);

            // Set the total count
            mFriendBookListAdapter.setTotal(c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow("total_count")) : 0);

            mFriendBookListAdapter.setOnLoadMoreListener(new FriendBookListAdapter.OnLoadMoreListener() {
                public void onLoadMore() {
                    // Example: 50 rows loaded and a total of 120 give bookLastItem 49, which is
                    // below 120, so another page of up to 50 is requested with offset 49.
                    int bookLastItem = mFriendBookListAdapter.getCount() - 1;
                    int totalItem = mFriendBookListAdapter.getTotal();
                    if (bookLastItem < totalItem) {
                        fetchFriendBooks(mFriendInfo.getBnAccountId(), bookLastItem, MAX_PAGE_SIZE);
                    }
                }
            });

            handleResults(c);
        }

        return mFriendBookListAdapter;
    }

    /**
     * Shows the header with the friend's total book count, using the plural string when the total
     * exceeds 1 and the singular one otherwise; with no rows the header stays as it was. Example:
     * a total of 120 formats friends_stat with 120.
     */
    private void handleResults(Cursor c) {
        TextView bookCountInfo = (TextView) findViewById(R.id.screen_intro);
        if (c != null && c.getCount() > 0) {
            int bookCount = mFriendBookListAdapter.getTotal();
            bookCountInfo.setText(String.format(getString(bookCount > 1 ? R.string.friends_stat : R.string.friend_stat), bookCount));
            bookCountInfo.setVisibility(View.VISIBLE);
        }
    }
}
