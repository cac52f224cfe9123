/*
 * Hosts the lending screen, which flips between four book shelves (lendable, borrowable, lend
 * offers, lend requests) and one full-height list that shows a single shelf's adapter or the
 * results of a borrowable-book search. Tapping a shelf's See All, or touching the search field,
 * moves to the list. The back button returns to the shelves and re-attaches their adapters. Shelf
 * cursors are loaded on a background thread by GetCursorsTask, and the owner must call
 * closeCursors when leaving. Search text is debounced through mHandler: the request runs one
 * second after the last edit, or at once on an editor action, and cloud callbacks post results
 * back through the same handler.
 */
package com.bn.nook.community.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableBookInfoV2;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableBookListV2;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableContactInfoV2;
import com.bn.nook.community.CommunityHelper;
import com.bn.nook.community.R;
import com.bn.nook.community.adapter.LendMeAdapter;
import com.bn.nook.community.adapter.LendMeBorrowableEndlessAdapter;
import com.bn.nook.community.adapter.LendMeListAdapter;
import com.bn.nook.community.adapter.LendMeListAdapter.LendListType;
import com.bn.nook.community.adapter.SearchResultsAdapter;
import com.bn.nook.community.core.CommunityApplication;
import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.community.util.CommunityUtil;
import com.bn.nook.model.product.Product;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.Usage;
import com.bn.nook.widget.LearnMorePopup;

import java.util.ArrayList;
import java.util.List;

/**
 * The LendMe widget contains standalone lendme feature.
 */
public class LendMe extends CommunityLayout implements View.OnClickListener, TextWatcher,
        View.OnTouchListener, View.OnKeyListener, LendMeShelfLayout.OnSeeAllClickListener {

    /**
     * Log tag used by onClick, the search runnable and the lend-action error path.
     */
    private static final String TAG = LendMe.class.getSimpleName();

    /**
     * Message codes sent to mHandler by SearchBooksHandler and by the search runnable when the
     * service is unavailable.
     */
    private static final int MSG_FETCH_SEARCH_BOOK_RESULTS_SUCCESS = 11;
    private static final int MSG_FETCH_SEARCH_BOOK_RESULTS_FAILED = 12;
    
    /**
     * Width handed to the LearnMorePopup constructor; the two offsets below position the popup
     * under the learn-more button in showAsDropDown.
     */
    private static final int POPUP_WIDTH      = 480;
    private static final int POPUP_X_OFFSET   = -40;
    private static final int POPUP_Y_OFFSET   = -5;
    
    private Button mSettingsButton;
    private View mLearnMoreButton;
    private EditText mSearchField;
    private ListView mLendMeList;
    private TextView mLendMeListTitle;
    private ProgressBar mLendMeListProgress;
    private LearnMorePopup mLearnMore;
    private LendMeShelfLayout mLendableBookShelf;
    private LendMeShelfLayout mLendRequestShelf;
    private LendMeShelfLayout mLendOfferShelf;
    private LendMeShelfLayout mBorrowableBookShelf;
    private View mSearchBar;

    /**
     * Child 0 holds the shelves and child 1 holds the list; the move methods compare
     * getDisplayedChild against these indexes.
     */
    private ViewFlipper mFlipper;
    
    /**
     * Paired so that going to the list slides in from the right and out to the left, and going
     * back does the reverse.
     */
    private Animation mRightIn;
    private Animation mRightOut;
    private Animation mLeftIn;
    private Animation mLeftOut;

    /**
     * Set by ACTION_DOWN inside the search field and checked on ACTION_UP, so only a press that
     * starts inside the field opens the list; cleared on a move outside and on a full refresh.
     */
    private boolean mIsDownTouch;

    /**
     * Checked in GetCursorsTask.onPreExecute to skip a query group already in progress, and
     * cleared in onPostExecute once that group's cursor arrives.
     */
    private boolean mQueryingMediaCursors;

    private boolean mQueryingBorrowCursor;

    private boolean mQueryingLendRequestCursor;

    /**
     * Reused on every touch event so onTouch does not allocate a Rect per event.
     */
    private final Rect mDrawingRect = new Rect();

    /**
     * Set before launching settings, details or a lend or borrow action so repeated taps start
     * only one activity; cleared when the window regains focus.
     */
    private boolean mIsStartingActivity;

    /**
     * Inflates the layout into this view and wires every clickable child to onClick. Each shelf's
     * init gets its list type, title and empty text, plus this view as its See All listener, which
     * is how shelves reach moveToListView.
     */
    public LendMe(Context context, AttributeSet attrs) {
        super(context, attrs);

        ViewGroup v = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.layout_lend_me, this, true);
        v.findViewById(R.id.back_button).setOnClickListener(this);

        mFlipper = (ViewFlipper) v.findViewById(R.id.lend_me_flipper);
        
        mSettingsButton = (Button) findViewById(R.id.settings);
        mSettingsButton.setOnClickListener(this);

        mLearnMore = new LearnMorePopup(context, POPUP_WIDTH, true);
        mLearnMore.setTitleText(R.string.learn_more_title);
        mLearnMore.setDescriptionText(R.string.learn_more_desc);

        mLearnMoreButton = findViewById(R.id.learn_more_button);
        mLearnMoreButton.setOnClickListener(this);
        
        mLendMeList = (ListView)v.findViewById(android.R.id.list);
        mLendMeList.setEmptyView(findViewById(R.id.generic_no_results));

        mLendMeListTitle = (TextView) findViewById(R.id.lend_me_title);
        mLendMeListProgress = (ProgressBar) findViewById(R.id.progress);
        
        mLendableBookShelf = ((LendMeShelfLayout) findViewById(R.id.lendable_book_gallery_item)).init(LendListType.LEND, R.string.category_lend,
                R.string.category_lend_empty, this);
        mBorrowableBookShelf = ((LendMeShelfLayout) findViewById(R.id.borrowable_book_gallery_item)).init(LendListType.BORROW, R.string.category_borrow,
                R.string.category_borrow_empty, this);
        mLendOfferShelf = ((LendMeShelfLayout) findViewById(R.id.lend_offer_gallery_item)).init(LendListType.LEND_OFFER, R.string.category_offer,
                R.string.category_offer_empty, this);
        mLendRequestShelf = ((LendMeShelfLayout) findViewById(R.id.lend_request_gallery_item)).init(LendListType.LEND_REQUEST, R.string.category_request,
                R.string.category_request_empty, this);

        mRightIn  = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        mRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
        mLeftIn   = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        mLeftOut  = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);

        mSearchBar = findViewById(R.id.search_bar);
        
        mSearchField = (EditText) findViewById(R.id.search_field);
        mSearchField.addTextChangedListener(this);
        mSearchField.setOnTouchListener(this);
        mSearchField.setOnKeyListener(this);

        findViewById(R.id.clear_search_field).setOnClickListener(this);
    }

    /**
     * Open the list view and see all items.
     */
    @Override
    public void onSeeAllClick(LendMeAdapter adapter, int titleResId, int emptyTextResId, LendListType lendListType) {
        // The shelf passes its own adapter, so the list shows the same data the shelf was showing.
        moveToListView(adapter, emptyTextResId, titleResId, lendListType);
    }

    /**
     * Tell the lendme view which adapter to show in the list, and show the list view.
     * @param adapter adapter to show in the list view
     * @param emptyTextResId resource ID for message to show when adapter is empty
     * @param titleResId resource ID for message to show when showing list view
     * @param lendListType type of list view 
     */
    private void moveToListView(LendMeAdapter adapter, int emptyTextResId, int titleResId, LendListType lendListType) {
        // The empty text and title are set even when the list is already showing, so a second call
        // only swaps content without flipping.
        attachAdapterToList(adapter);
        ((TextView) mLendMeList.getEmptyView()).setText(emptyTextResId);
        mLendMeListTitle.setText(titleResId);
        // Search bar visibility changes only on the flip, so it stays visible for the borrow list
        // that search results replace, and hidden for the other lists.
        if (mFlipper.getDisplayedChild() != 1) {
            if(lendListType == LendListType.BORROW) {
                mSearchBar.setVisibility(View.VISIBLE);                
            } else {
                mSearchBar.setVisibility(View.GONE);
            }
            mFlipper.setInAnimation(mRightIn);
            mFlipper.setOutAnimation(mLeftOut);
            mFlipper.showNext();
        }
    }

    /**
     * Reset the lend me view to the status when it is just opened.
     * Re-attach the shelf adapters when needed.
     */
    private void moveToGalleriesView() {
        // Doing nothing while already on the shelves avoids an extra showPrevious and re-attaching
        // adapters for no reason.
        if (mFlipper.getDisplayedChild() != 0) {
            mSearchBar.setVisibility(View.VISIBLE);            

            mFlipper.setInAnimation(mLeftIn);
            mFlipper.setOutAnimation(mRightOut);
            // The list adapter is removed before the shelves re-attach, since a shelf adapter may
            // have been moved into the list by See All.
            detachAdapterFromList();
            mLendableBookShelf.attachAdapterIfNeeded();
            mBorrowableBookShelf.attachAdapterIfNeeded();
            mLendOfferShelf.attachAdapterIfNeeded();
            mLendRequestShelf.attachAdapterIfNeeded();
            
            mFlipper.showPrevious();
        }
    }

    /**
     * Show the given adapter in the list view, using list items and this widget as click listener.
     */
    private void attachAdapterToList(ListAdapter adapter) {
        // A LendMeAdapter is switched to its list row layout before attaching; search result
        // adapters only need the click listener, because their button tags are read in onClick's
        // lend_action branch.
        if (adapter instanceof LendMeAdapter) {
            final LendMeAdapter lendMeAdapter = (LendMeAdapter) adapter;
            lendMeAdapter.setViewType(LendMeAdapter.VIEW_TYPE_LIST);
            lendMeAdapter.setOnClickListener(this);
        } else if (adapter instanceof SearchResultsAdapter) {
        	final SearchResultsAdapter searchResultsAdapter = (SearchResultsAdapter) adapter;
        	searchResultsAdapter.setOnClickListener(this);
        }
        
        mLendMeList.setAdapter(adapter);
    }

    /**
     * Clears the list so a shelf adapter is not bound to the list and a shelf at the same time.
     */
    private void detachAdapterFromList() {
        mLendMeList.setAdapter(null);
    }

    /**
     * Cursors are requested asynchronously. Fetches books in background if specified.
     */
    public void refreshAllShelvesAsync(boolean shouldFetchBorrowableBooksIfNeeded) {
        // Starts a borrowable-book fetch when asked, and only queries the borrow cursor if no
        // fetch started. For example, when fetchBorrowableBooksIfNecessaryAsync returns true,
        // queryBorrowCursor becomes false and only the media and lend-request cursors load. The
        // task itself may drop more flags in onPreExecute.
        mIsDownTouch = false;
        LendMeQueryCursorRequest queryCursorRequest = new LendMeQueryCursorRequest();
        if (shouldFetchBorrowableBooksIfNeeded) {
            queryCursorRequest.queryBorrowCursor = !fetchBorrowableBooksIfNecessaryAsync();
        } else {
            queryCursorRequest.queryBorrowCursor = true;
        }
        queryCursorRequest.queryMediaCursors = true;
        queryCursorRequest.queryLendRequestCursor = true;
        
        new GetCursorsTask(queryCursorRequest).execute();
    }

    /**
     * Query the lend request cursor.
     */
    public void refreshLendRequestShelfAsync() {
        // Only the lend-request flag is set; the other two stay false, so the task queries just
        // that shelf.
        LendMeQueryCursorRequest queryCursorRequest = new LendMeQueryCursorRequest();
        queryCursorRequest.queryLendRequestCursor = true;
        new GetCursorsTask(queryCursorRequest).execute();
    }

    /**
     * Query the media cursors.
     */
    public void refreshMediaShelvesAsync() {
        // Reloads the lendable and lend-offer shelves together, since both come from the media
        // query flag.
        LendMeQueryCursorRequest queryCursorRequest = new LendMeQueryCursorRequest();
        queryCursorRequest.queryMediaCursors = true;
        new GetCursorsTask(queryCursorRequest).execute();
    }

    /**
     * Set the IBnCloudRequestHandler to handle your own request.
     * @param iBnCloudRequestHandler handler used by the borrowable books adapter
     */
    public void setRequestHandler(IBnCloudRequestHandler iBnCloudRequestHandler) {
        ((LendMeBorrowableEndlessAdapter)mBorrowableBookShelf.getAdapter()).setRequestHandler(iBnCloudRequestHandler);
    }

    /**
     * Fetch borrowable books unless the adapter is already loading.
     * @return true if a fetch request was started
     */
    private boolean fetchBorrowableBooksIfNecessaryAsync() {
        LendMeBorrowableEndlessAdapter borrowableAdapter = getLendMeBorrowableEndlessAdapter();

        boolean startedRequestAsync = false;
        // A running load is left alone so two overlapping first-page requests are not issued; the
        // fetch always asks for offset 0 and ITEM_PER_REQUEST items.
        if (!borrowableAdapter.isLoading()) {
            startedRequestAsync = borrowableAdapter.fetchBooks(0, CommunityConstants.ITEM_PER_REQUEST);
        }

        if (startedRequestAsync) {
            mBorrowableBookShelf.showProgress();
        }

        return startedRequestAsync;
    }

    /**
     * Assumes the borrowable shelf was given a LendMeBorrowableEndlessAdapter; a different adapter
     * type would throw ClassCastException here and in setRequestHandler.
     */
    private LendMeBorrowableEndlessAdapter getLendMeBorrowableEndlessAdapter() {
        return (LendMeBorrowableEndlessAdapter)mBorrowableBookShelf.getAdapter();
    }

    /**
     * Hides the soft keyboard before any action, then branches on the clicked view's ID. Each
     * activity launch is guarded by mIsStartingActivity, and settings also needs a working
     * connection.
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, "+onClick");
        
        if (getActivity() != null) {
            SocialUtil.hideKeyboard(getActivity());
        }

        Context context = getContext();
        switch (v.getId()) {
            case R.id.learn_more_button:
                mLearnMore.showAsDropDown(mLearnMoreButton, POPUP_X_OFFSET, POPUP_Y_OFFSET);
                break;
            case R.id.settings:
                // The connectivity check runs first, so an offline tap leaves mIsStartingActivity
                // unset and a later tap can still launch.
                if (SystemUtils.isConnectedHandleReconnect(getActivity()) && !mIsStartingActivity) {
                    mIsStartingActivity = true;
                    CommunityUtil.launchCommunitySettings(getActivity());
                }
                break;
            case R.id.back_button:
                moveToGalleriesView();
                mSearchField.getText().clear();
                break;
            case R.id.lend_book:
                // The tag under R.id.cover carries the book's EAN, which opens its details page.
                if (!mIsStartingActivity){
                    mIsStartingActivity = true;
                    String ean = (String) v.getTag(R.id.cover);
                    LaunchUtils.launchDetailsActivity(getContext(), ean, 0, 4);
                }
                break;
            case R.id.lend_action:
                if (!mIsStartingActivity) {
                    mIsStartingActivity = true;

                    // If the user taps a "Borrow" button from SearchResultsAdapter
                    if (mLendMeList.getAdapter() instanceof SearchResultsAdapter) {
                        // Search result rows tag their button with the book, and with the row
                        // position under R.string.borrow.
                        final DiscoverLendableBookListV2 book = (DiscoverLendableBookListV2) v.getTag();
                        Integer position = (Integer) v.getTag(R.string.borrow);
                        // The usage payload is EAN, position and query joined by semicolons; a
                        // book at position 3 found with "dune" logs "EAN;3;dune".
                        Usage.log(context, Usage.Social__lendme_borrow_from_search_list, book.getBookInfo().getEan()
                                + ";"
                                + position
                                + ";"
                                + mSearchField.getText());
                        
                        CommunityUtil.launchBorrowActivity(context, prepareBookLendRequestExtras(book));
                    } 
                    // Else, if the user taps a "Borrow" or "Lend" single-tap button.
                    else {
                        // Shelf list rows tag the button with their ViewHolder under
                        // R.id.lend_book and the list type under R.id.lend_action, which selects
                        // lending or borrowing in performLendAction.
                        LendMeListAdapter.ViewHolder vh = (LendMeListAdapter.ViewHolder) v.getTag(R.id.lend_book);
                        Product product = vh.getProduct();
                        LendListType lendListType = (LendListType) v.getTag(R.id.lend_action);
                        if (product.isValid()) {
                            mBorrowableBookShelf.usageLogIfBorrow(product.getEan(), vh.getPosition());
                            CommunityUtil.performLendAction(getContext(), product, lendListType);
                        } else {
                            Log.e(TAG, "lend_action -- product is not valid: " + product);
                        }
                    }

                }
                break;
            case R.id.clear_search_field:
                mSearchField.getText().clear();
                break;
            default:
                break;
        }
    }

    /**
     * Regaining focus means a launched activity has closed, so the next tap may launch again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            mIsStartingActivity = false;
        }
    }

    /**
     * Watches raw touches on the search field so a tap inside it opens the full borrowable list
     * through the shelf's See All button, with the search bar shown.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mSearchField.getDrawingRect(mDrawingRect);

        // getDrawingRect yields the field's own coordinates, which match the event's coordinates
        // since this listener is attached to the field.
        if (mDrawingRect.contains((int) event.getX(), (int) event.getY())) {
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mIsDownTouch = true;
            } else if (action == MotionEvent.ACTION_UP) {
                // Only a release that follows a press inside the field counts, so a drag that ends
                // inside does not open the list.
                if (mIsDownTouch) {
                    mIsDownTouch = false;
                    // When offline, the release is consumed and the list is not opened.
                    if (!SystemUtils.isConnectedHandleReconnect(getContext())) {
                        return true;
                    }
                    /*
                     * mBorrowableBookShelf.seeAll is a reference to the See
                     * All button in the Borrow section.
                     */
                    mBorrowableBookShelf.seeAll.performClick();
                }
            }
        } else {
            // Leaving the field's bounds cancels the pending tap.
            mIsDownTouch = false;
        }
        // Returning false lets the EditText still handle the touch for focus and cursor placement.
        return false;
    }

    /**
     * Each edit cancels any pending search, so only the last keystroke schedules one. Typing "abc"
     * quickly posts three times, but only the run for "abc" survives, one second after the final
     * key. Clearing the field instead clicks See All, which brings back the full borrowable list.
     */
    @Override
    public void afterTextChanged(Editable s) {
        mHandler.removeCallbacks(mSearchRequestFetcher);
        // An empty field means no query, so the list returns to the borrowable shelf's own data.
        if (s.toString().length() == 0) {
            if (mBorrowableBookShelf != null && mBorrowableBookShelf.seeAll != null) {
                mBorrowableBookShelf.seeAll.performClick();
            }
        } else {
            // The one-second delay is the debounce window before the request goes out.
            mHandler.postDelayed(mSearchRequestFetcher, 1000L);
        }
        
    }

    /**
     * Required by TextWatcher; all work happens in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Handle the results of search request.
     */
    private class SearchBooksHandler extends CommunityHelper.GetBooksCallbackHandler {

        /**
         * Shows the error screen for the status, then posts the failure so the list updates on
         * mHandler's thread.
         */
        @Override
        public void handleError(BnCloudRequestStatus status) {
            SocialUtil.showErrorActivity(getActivity(), status);
            Message msg = Message.obtain(mHandler, MSG_FETCH_SEARCH_BOOK_RESULTS_FAILED);
            mHandler.sendMessage(msg);
        }

        /**
         * The book list travels in msg.obj; the total count is not used, and the title shows the
         * size of the received list instead.
         */
        @Override
        public void handleResults(List<DiscoverLendableBookListV2> books, int totalBookCount) {
            Message msg = Message.obtain(mHandler, MSG_FETCH_SEARCH_BOOK_RESULTS_SUCCESS);
            msg.obj = books;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Handler for the results of search requests.
     */
    private Handler mHandler = new Handler(){

        // Runs on the looper the handler was created on, so the list and progress bar change there
        // instead of on the callback's thread.
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_FETCH_SEARCH_BOOK_RESULTS_SUCCESS:
                // A fresh adapter is built for each result set, so earlier results are dropped
                // when the new ones attach.
                List<DiscoverLendableBookListV2> searchResultBooks = (List<DiscoverLendableBookListV2>) msg.obj;
                
                SearchResultsAdapter resultAdapter = new SearchResultsAdapter(getActivity(), R.layout.lend_book_list_item, searchResultBooks);
                resultAdapter.setOnClickListener(LendMe.this);
                ((TextView)mLendMeList.getEmptyView()).setText(R.string.generic_no_results);
    
                attachAdapterToList(resultAdapter);
                mLendMeListTitle.setText(R.string.category_borrow);
                // The title becomes the borrow heading plus the result count, so 7 books show as
                // the heading followed by " (7)".
                mLendMeListTitle.append(" (" + resultAdapter.getCount() + ")");
                mLendMeListProgress.setVisibility(View.INVISIBLE);
                mLendMeListProgress.invalidate();
                break;
                
            // Any existing adapter stays attached; only the empty-view text and the progress bar
            // change.
            case MSG_FETCH_SEARCH_BOOK_RESULTS_FAILED:
                ((TextView)mLendMeList.getEmptyView()).setText(R.string.error_default);
                mLendMeListProgress.setVisibility(View.INVISIBLE);
                mLendMeListProgress.invalidate();
                break;

            default:
                super.handleMessage(msg);
                break;
            }
        }
    };

    /**
     * Request search keyword
     */
    private Runnable mSearchRequestFetcher = new Runnable() {
        // Reads the field when it runs, not when it was posted, so the query is the text current
        // at that moment.
        @Override
        public void run() {
            String text = mSearchField.getText().toString();
            // An empty field sends no request and leaves the progress bar untouched.
            if (!TextUtils.isEmpty(text)) {
                try {

                    // The progress bar stays visible until mHandler handles success or failure.
                    mLendMeListProgress.setVisibility(View.VISIBLE);
                    mLendMeListProgress.invalidate();
                    // Asks for at most MAX_SEARCH_RESULTS matches from offset 0; the answer
                    // arrives through SearchBooksHandler.
                    CommunityApplication.getGPBRequestHelper().submit(
                            CommunityHelper.createFetchBooksRequest(text, 0, CommunityConstants.MAX_SEARCH_RESULTS),
                            new SearchBooksHandler());

                } catch (ServiceUnavailableException e) {
                    // Sends the same failure message as a failed request, so the progress bar is
                    // hidden and the error text shown.
                    Log.e(TAG, "Service not available", e);
                    mHandler.sendEmptyMessage(MSG_FETCH_SEARCH_BOOK_RESULTS_FAILED);
                }
            }
        }
    };

    /**
     * AsyncTask to load the cursors of the LendMe shelves.
     * Be sure to close all cursors when moving view out of LendMe.
     */
    private class GetCursorsTask extends AsyncTask<Void, Void, GetCursorsTask.LendMeCursors> {

        /**
         * Holds the flags chosen by the caller, narrowed in onPreExecute before the background
         * work reads them.
         */
        private LendMeQueryCursorRequest queryCursorRequest;

        /**
         * Carries the results from the background thread to onPostExecute; a null field means that
         * cursor was not queried.
         */
        public class LendMeCursors {
            private Cursor lendableBooksCursor;
            private Cursor lendOfferCursor;
            private Cursor borrowableBooksCursor;
            private Cursor lendRequestCursor;
        }

        public GetCursorsTask(LendMeQueryCursorRequest queryCursorRequest) {
            this.queryCursorRequest = queryCursorRequest;
        }

        /**
         * Runs on the UI thread before doInBackground, dropping any query group whose mQuerying
         * flag is set.
         */
        @Override
        protected void onPreExecute() {
            queryCursorRequest.queryMediaCursors = (!mQueryingMediaCursors) && queryCursorRequest.queryMediaCursors;
            queryCursorRequest.queryBorrowCursor = (!mQueryingBorrowCursor) && queryCursorRequest.queryBorrowCursor;
            // The borrow cursor is also skipped while the borrowable adapter is loading, so the
            // shelf is not reloaded during a fetch.
            if (queryCursorRequest.queryBorrowCursor && getLendMeBorrowableEndlessAdapter().isLoading()) {
                queryCursorRequest.queryBorrowCursor = false;
            }
            queryCursorRequest.queryLendRequestCursor = (!mQueryingLendRequestCursor) && queryCursorRequest.queryLendRequestCursor;
        }

        /**
         * Runs on a worker thread, so shelf query calls must not touch views; lendable and
         * lend-offer share the media flag.
         */
        @Override
        protected LendMeCursors doInBackground(Void... params) {
            LendMeCursors lendMeCursors = new LendMeCursors();
            
            // query media data
            if(queryCursorRequest.queryMediaCursors) {
                lendMeCursors.lendableBooksCursor = mLendableBookShelf.query();
                lendMeCursors.lendOfferCursor = mLendOfferShelf.query();
            }
            
            // query borrowable items
            if (queryCursorRequest.queryBorrowCursor) {
                lendMeCursors.borrowableBooksCursor = mBorrowableBookShelf.query();
            }
            
            // query lend request items
            if (queryCursorRequest.queryLendRequestCursor) {
                lendMeCursors.lendRequestCursor = mLendRequestShelf.query();
            }

            return lendMeCursors;
        }

        /**
         * Back on the UI thread, each non-null cursor goes to its shelf, and that group's
         * mQuerying flag is cleared.
         */
        @Override
        protected void onPostExecute(LendMeCursors lendMeCursors) {
            if (lendMeCursors.lendableBooksCursor != null) {
                mLendableBookShelf.queryDone(lendMeCursors.lendableBooksCursor);
                mQueryingMediaCursors = false;
            }

            if (lendMeCursors.lendOfferCursor != null) {
                mLendOfferShelf.queryDone(lendMeCursors.lendOfferCursor);
                mQueryingMediaCursors = false;
            }

            if (lendMeCursors.borrowableBooksCursor != null) {
                mBorrowableBookShelf.queryDone(lendMeCursors.borrowableBooksCursor);
                mQueryingBorrowCursor = false;
            }

            if (lendMeCursors.lendRequestCursor != null) {
                mLendRequestShelf.queryDone(lendMeCursors.lendRequestCursor);
                mQueryingLendRequestCursor = false;
            }
        }
    }
    
    /**
     * One flag per cursor group, all false by default, so callers set only what they want
     * reloaded.
     */
    private static class LendMeQueryCursorRequest {
        private boolean queryMediaCursors;
        private boolean queryBorrowCursor;
        private boolean queryLendRequestCursor;
    }

    /**
     * Overridden with no work; cursors are released only through closeCursors.
     */
    @Override
    public void cleanupTree() {
    }

    /**
     * Closes each shelf's cursor; to be called when the screen is left, as the task's doc
     * requires.
     */
    public void closeCursors() {
        mLendableBookShelf.closeCursor();
        mLendOfferShelf.closeCursor();
        mBorrowableBookShelf.closeCursor();
        mLendRequestShelf.closeCursor();
    }

    /**
     * Extract the Extra data from the parsed book, and return a bundle containing all extra data.
     */
    private static Bundle prepareBookLendRequestExtras(DiscoverLendableBookListV2 book) {
        // Builds the extras for the borrow flow from a search result: book fields plus three
        // parallel lists where index i always describes the same contact.
        final DiscoverLendableBookInfoV2 bookInfo = book.getBookInfo();
        final Bundle extras = new Bundle();
        // Marks the request as coming from search results, unlike the shelf path that goes through
        // performLendAction.
        extras.putBoolean(CommunityConstants.LENDME_SEARCH_RESULTS, true);
        extras.putString(CommunityConstants.LENDME_EAN, bookInfo.getEan());
        extras.putString(CommunityConstants.LENDME_BOOK_THUMB, bookInfo.getImageUrl());
        extras.putString(CommunityConstants.LENDME_TITLE, bookInfo.getTitle());
        extras.putString(CommunityConstants.LENDME_AUTHOR, bookInfo.getAuthor());
        // The count comes from getContactsCount, which is the size of the contact list read just
        // below.
        extras.putInt(CommunityConstants.LENDME_FRIEND_COUNT, book.getContactsCount());
        
        final List<DiscoverLendableContactInfoV2> friendList = book.getContactsList();
        final int friendCount = friendList.size();
        ArrayList<String> fullNameArray = new ArrayList<String>();
        ArrayList<String> friendPhotoArray = new ArrayList<String>();
        ArrayList<String> emailArray = new ArrayList<String>();
        for (int i = 0; i < friendCount; i++) {
            final DiscoverLendableContactInfoV2 friend = friendList.get(i);
            // Joins first and last name with one space, so a contact with an empty last name gets
            // a trailing space.
            fullNameArray.add(friend.getFirstName() + " " + friend.getLastName());
            friendPhotoArray.add(friend.getProfileUrl());
            emailArray.add(friend.getEmail());
        }
        extras.putStringArrayList(CommunityConstants.LENDME_FULL_NAME, fullNameArray);
        extras.putStringArrayList(CommunityConstants.LENDME_FRIEND_PHOTO, friendPhotoArray);
        extras.putStringArrayList(CommunityConstants.LENDME_EMAIL, emailArray);
        
        return extras;
    }

    /**
     * Handles the editor action key (such as Search or Done on the soft keyboard) to search at
     * once instead of waiting for the debounce.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Only the key release with FLAG_EDITOR_ACTION counts, so one press sends one search.
        if (event.getAction() == KeyEvent.ACTION_UP && (event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0) {
            mHandler.removeCallbacks(mSearchRequestFetcher);
            // Removing first drops any delayed run from afterTextChanged, so the query is not sent
            // twice.
            mHandler.post(mSearchRequestFetcher);
            consumed = true;
        }
        return consumed;
    }
}
