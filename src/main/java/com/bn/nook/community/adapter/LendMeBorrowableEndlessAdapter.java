/*
 * Wraps a LendMeListAdapter as an endless list of borrowable books, loading further pages from the
 * cloud service when the list reaches its end. onFetchMoreData asks for the page starting at the
 * wrapped adapter's current count; fetchBooks sends the request, GetBooksHandler writes results to
 * the local database, builds a fresh BORROW cursor and posts it to mHandler, and postFetch passes
 * it to the listener and clears the loading flag. mTotal, seeded from shared preferences and
 * updated by every successful result, decides whether more data exists, and mError turns the
 * trailing row into a tappable retry row. setRequestHandler must be called before fetching, or
 * fetchBooks only sets the error flag.
 */
package com.bn.nook.community.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.community.v2.DiscoverLendable;
import com.bn.nook.community.CommunityHelper;
import com.bn.nook.community.R;
import com.bn.nook.community.SharedPreferencesHelper;
import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.community.util.CommunityUtil;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.widget.EndlessAdapter;

import java.util.List;

public class LendMeBorrowableEndlessAdapter extends EndlessAdapter implements LendMeAdapter {
    private static final String TAG = LendMeBorrowableEndlessAdapter.class.getSimpleName();

    /**
     * Ten minutes in milliseconds (1000 × 60 × 10 = 600000); a first-page fetch is skipped while
     * the last update is younger than this.
     */
    private static final int BOOK_UPDATE_PERIOD = 1000 * 60 * 10;

    /**
     * The list and gallery pending rows are each inflated once and reused as both the loading row
     * and the error row.
     */
    private View mPendingViewList;

    private View mPendingViewGallery;

    private IBnCloudRequestHandler mRequestHandler;

    private boolean mError;

    /**
     * Server-reported book total; hasMoreData compares the loaded count against it.
     */
    private int mTotal;

    /**
     * True from sending a request until postFetch runs, which blocks overlapping requests.
     */
    private boolean mIsLoading;

    private static final int MSG_POST_FETCH = 1;

    public interface LendMeBorrowableEndlessAdapterListener {
        void onDataFetchedAndQueried(boolean isSuccess, Cursor cursor);
    }

    private LendMeBorrowableEndlessAdapterListener mListener;

    private LayoutInflater mInflater;

    /**
     * A Handler built without a Looper binds to the thread that creates the adapter, so postFetch
     * and the listener run on that thread whatever thread delivers the cloud callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_POST_FETCH:
                // arg1 carries success as 1 or 0 and obj the freshly queried cursor.
                boolean isSuccess = msg.arg1 == 1;
                Cursor cursor = (Cursor) msg.obj;
                postFetch(isSuccess, cursor);
                break;
            }
        }
    };

    /**
     * Retries from the error row only when the device is connected, a request handler is set and
     * rows remain to load; it shows a loading toast and then requests the next page.
     */
    private View.OnClickListener mErrorViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (SystemUtils.isConnectedHandleReconnect(getContext()) &&
                    mRequestHandler != null && hasMoreData()) {
                Toast.makeText(getContext(), R.string.loading, Toast.LENGTH_SHORT).show();
                onFetchMoreData();
            }
        }
    };

    public LendMeBorrowableEndlessAdapter(Context context, LendMeListAdapter wrapped,
            LendMeBorrowableEndlessAdapterListener listener) {
        super(context, wrapped, -1, -1);

        mTotal = SharedPreferencesHelper.getBookTotalItem(context);
        mListener = listener;
        mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the progress bar and label in keyed tags so later calls skip findViewById, and resets
     * the shared view to its loading state each time.
     */
    @Override
    protected View getPendingView(ViewGroup parent) {
        View view;
        if (getWrappedAdapter().getViewType() == VIEW_TYPE_LIST) {
            if (mPendingViewList == null) {
                mPendingViewList = mInflater.inflate(R.layout.loading_list_item, parent, false);
                mPendingViewList.setTag(R.id.progress, mPendingViewList.findViewById(R.id.progress));
                mPendingViewList.setTag(R.id.loading, mPendingViewList.findViewById(R.id.loading));
            }
            view = mPendingViewList;
        } else {
            if (mPendingViewGallery == null) {
                mPendingViewGallery = mInflater.inflate(
                        R.layout.loading_gallery_item, parent, false);
                mPendingViewGallery.setTag(R.id.progress,
                        mPendingViewGallery.findViewById(R.id.progress));
                mPendingViewGallery.setTag(R.id.loading,
                        mPendingViewGallery.findViewById(R.id.loading));
            }
            view = mPendingViewGallery;
        }

        ((ProgressBar)view.getTag(R.id.progress)).setVisibility(View.VISIBLE);
        ((TextView)view.getTag(R.id.loading)).setText(R.string.loading);
        // Clears the retry listener that getErrorView may have put on this same view.
        view.setOnClickListener(null);
        return view;
    }

    /**
     * Reuses the pending view for the current view type, hiding the progress bar, showing the
     * error text and making the row tappable to retry.
     */
    @Override
    protected View getErrorView(ViewGroup parent) {
        View view = getPendingView(parent);
        ((ProgressBar)view.getTag(R.id.progress)).setVisibility(View.GONE);
        ((TextView)view.getTag(R.id.loading)).setText(R.string.loading_error);
        view.setOnClickListener(mErrorViewListener);
        return view;
    }

    /**
     * View type, cursor and click listener all live in the wrapped adapter; these overrides only
     * delegate.
     */
    @Override
    public void setViewType(int viewType) {
        getWrappedAdapter().setViewType(viewType);

    }

    @Override
    public int getViewType() {
        return getWrappedAdapter().getViewType();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        getWrappedAdapter().changeCursor(cursor);
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        getWrappedAdapter().setOnClickListener(onClickListener);
    }

    public void setRequestHandler(IBnCloudRequestHandler requestHandler) {
        mRequestHandler = requestHandler;
    }

    @Override
    public LendMeListAdapter getWrappedAdapter() {
        return (LendMeListAdapter) super.getWrappedAdapter();
    }

    /**
     * With 20 rows loaded and mTotal 45 this is true; once the count reaches 45 it turns false.
     */
    @Override
    protected boolean hasMoreData() {
        return getWrappedAdapter().getCount() < mTotal;
    }

    @Override
    protected boolean hasError() {
        return mError;
    }

    /**
     * The offset is the number of rows already loaded: with 20 loaded, the request starts at 20
     * for ITEM_PER_REQUEST books.
     */
    @Override
    protected void onFetchMoreData() {
        int bookLastItem = getWrappedAdapter().getCount();
        fetchBooks(bookLastItem, CommunityConstants.ITEM_PER_REQUEST);
    }

    public int getTotal() {
        return mTotal;
    }

    /**
     * Returns true only when a request was actually sent. A missing handler, no connection or an
     * unavailable service sets the error flag, so the error row appears. A first-page request
     * with a fresh cache and no earlier error is skipped.
     */
    public boolean fetchBooks(int offset, int limit) {

        // A request already in flight makes this a no-op that reports nothing sent.
        if (mIsLoading) {
            return false;
        }

        if (mRequestHandler == null) {
            mError = true;
            return false;
        }

        if (!SocialUtil.isConnected(getContext())) {
            mError = true;
            return false;
        }

        // query server only when:
        // 1. a further page is requested (offset not 0)
        // 2. the last update happened for too long ago
        // 3. book update failed previously
        if (offset == 0 && !isCacheExpired() && !mError) {
            return false;
        }

        try {
            // Setting the loading flag before execute blocks duplicate requests until postFetch
            // clears it. If the service is unavailable the loading flag is reset and mError is
            // set, so the error row appears.
            mIsLoading = true;
            // Clearing the error here makes hasError false while the request runs.
            mError = false;

            mRequestHandler.execute(CommunityHelper.createFetchBooksRequest("", offset, limit),
                    new GetBooksHandler(offset));
            return true;
        } catch (ServiceUnavailableException ex) {
            Log.e(TAG, "Service not available", ex);
            mIsLoading = false;
            mError = true;
            return false;
        }
    }

    /**
     * Compares the time since the stored last-update stamp with BOOK_UPDATE_PERIOD.
     */
    private boolean isCacheExpired() {
        return CommunityUtil.timeElapsed(SharedPreferencesHelper.getLastUpdate(getContext())) > BOOK_UPDATE_PERIOD;
    }

    /**
     * Clears paging state and cached books, then stamps the update time, so a new first page
     * starts from empty storage and restarts the expiry clock.
     */
    private void resetCache() {
        SharedPreferencesHelper.removePagingSharedPref(getContext());
        CommunityHelper.destroyCache(getContext());
        SharedPreferencesHelper.setLastUpdate(getContext());
    }

    /**
     * The listener runs before the loading flag clears, so a fetchBooks call made from inside the
     * listener returns false at the mIsLoading check.
     */
    private void postFetch(boolean isSuccess, Cursor cursor) {
        mError = !isSuccess;
        if (mListener != null) {
            mListener.onDataFetchedAndQueried(isSuccess, cursor);
        }
        mIsLoading = false;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Remembers the request's offset so results can tell a first page from a later one.
     */
    private class GetBooksHandler extends CommunityHelper.GetBooksCallbackHandler {

        private int mRequestOffset;

        public GetBooksHandler(int requestOffset) {
            mRequestOffset = requestOffset;
        }

        @Override
        public void handleError(BnCloudRequestStatus status) {
            // Even on error a cursor over the books already stored is built, so the listener can
            // still show cached rows.
            Cursor cursor = CommunityUtil.getLendMeCursor(LendMeBorrowableEndlessAdapter.this.getContext(),
                    LendMeListAdapter.LendListType.BORROW);
            notifyPostFetch(false, cursor);
        }

        @Override
        public void handleResults(List<DiscoverLendable.DiscoverLendableBookListV2> books, int totalBookCount) {
            // Only a first-page result wipes the cache; later pages add to the rows already
            // stored.
            if (mRequestOffset == 0) {
                resetCache();
            }

            CommunityHelper.populateBooksViewDatabase(LendMeBorrowableEndlessAdapter.this.getContext(), books);
            SharedPreferencesHelper.updateBookTotalItem(LendMeBorrowableEndlessAdapter.this.getContext(),
                    totalBookCount);
            // The total is kept both in preferences and in memory, so an adapter created later
            // starts from the same value.
            mTotal = totalBookCount;

            Cursor cursor = CommunityUtil.getLendMeCursor(LendMeBorrowableEndlessAdapter.this.getContext(),
                    LendMeListAdapter.LendListType.BORROW);
            notifyPostFetch(true, cursor);
        }

        /**
         * Routes the outcome through mHandler so postFetch runs on the adapter's thread, not on
         * the thread that called back.
         */
        private void notifyPostFetch(boolean isSuccess, Cursor cursor) {
            int successInt = isSuccess ? 1 : 0;
            Message msg = mHandler.obtainMessage(MSG_POST_FETCH, successInt, 0, cursor);
            mHandler.sendMessage(msg);
        }
    }
}
