/*
 * Shows one lend-list shelf: a titled horizontal gallery of books with an item count, a see-all
 * button and an empty-state view, all inflated in the constructor. init must run first, because it
 * sets the title and see-all handler, records the list type and builds the adapter with no cursor.
 * Data then arrives through queryDone, called either directly with a cursor from query or through
 * the borrow adapter's fetch callback. queryDone swaps the cursor into the adapter and re-attaches
 * it when in gallery mode, and refresh rewrites the count in the title and toggles the gallery and
 * the empty state.
 */
package com.bn.nook.community.widget;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bn.nook.community.R;
import com.bn.nook.community.adapter.LendMeAdapter;
import com.bn.nook.community.adapter.LendMeBorrowableEndlessAdapter;
import com.bn.nook.community.adapter.LendMeListAdapter;
import com.bn.nook.community.util.CommunityUtil;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.Usage;

/**
 * Listens to its own gallery for taps and, for the borrow list, to the endless adapter that
 * reports when a fetch and query finish.
 */
public class LendMeShelfLayout extends RelativeLayout implements AdapterView.OnItemClickListener, LendMeBorrowableEndlessAdapter.LendMeBorrowableEndlessAdapterListener {
	
	private static final String TAG = LendMeShelfLayout.class.getSimpleName();
	
	/**
	 * Set by init; decides which adapter createAdapter builds, how getTotal counts and whether
	 * taps are usage-logged.
	 */
	public LendMeListAdapter.LendListType mListType;
	public TextView title;
	public ProgressBar progress;
	public ImageView seeAll;
	public Gallery gallery;
	public View emptyState;
	public TextView emptyText;
	
	/**
	 * Built once per init and handed to the see-all listener after being detached from this
	 * gallery.
	 */
	private LendMeAdapter mAdapter = null;
	/**
	 * Title without the count; refresh appends the count to it on every call.
	 */
	private String baseTitle;
	
	/**
	 * Last cursor given to queryDone, kept so closeCursor can close it; the adapter holds the same
	 * cursor.
	 */
	private Cursor mCursor;
	
    /**
     * Callback invoked when see all is clicked
     */
    public interface OnSeeAllClickListener {
    	public void onSeeAllClick(LendMeAdapter adapter, int titleResId, int emptyTextResId, LendMeListAdapter.LendListType lendListType); 
    }
    
    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on views that carry no holder under this tag are ignored.
        LendMeListAdapter.ViewHolder holder = (LendMeListAdapter.ViewHolder) view.getTag(R.id.lend_book);
        if (holder != null) {
        	Product product = holder.getProduct();
        	if (product.isValid()) {
        		usageLogIfBorrow(product.getEan(), holder.getPosition());
        		
        		CommunityUtil.performLendAction(getContext(), product, mListType);
        	} else {
        		Log.e(TAG, "onItemClick() product is not valid: " + product);
        	}
        }
    }
    
    public LendMeShelfLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.lend_me_list_gallery_item, this, true);
        title = (TextView) findViewById(R.id.lend_me_gallery_title);
        progress = (ProgressBar) findViewById(R.id.lend_me_gallery_progress);
        seeAll = (ImageView) findViewById(R.id.lend_me_gallery_see_all);
        gallery = (Gallery) findViewById(R.id.lend_me_gallery);
        gallery.setOnItemClickListener(this);
        emptyState = findViewById(R.id.lend_me_gallery_empty_state);
        emptyText = (TextView) findViewById(R.id.lend_me_gallery_empty_text);
    }
    
    /**
     * Initialize the gallery without adding the data.
     * @param type
     * @param titleResId
     * @param emptyTextResId
     * @param listener
     * @return this layout
     */
    public LendMeShelfLayout init(final LendMeListAdapter.LendListType type,	final int titleResId, final int emptyTextResId, final OnSeeAllClickListener listener) {
    	baseTitle = getContext().getString(titleResId);
    	title.setText(baseTitle);
    	seeAll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		// Does nothing before the adapter exists or when no listener was given. Detaching
	    		// first leaves this gallery without an adapter until attachAdapterIfNeeded runs
	    		// again.
	    		if (mAdapter != null && listener != null) {
	    			Usage.log(getContext(), Usage.Social__lendme_view_all_shelf_items, type.name());
	    			detachAdapter();
		    		listener.onSeeAllClick(mAdapter, titleResId, emptyTextResId, mListType);
	    		}
	    	}
		});
    	emptyText.setText(emptyTextResId);
    	mListType = type;
    	// No cursor yet; for BORROW this also registers this layout as the endless adapter's
    	// listener.
    	mAdapter = createAdapter(null);
    	refresh();
    	return this;
    }
    
    /**
     * Attaches the adapter to the gallery if it is not attached yet.
     * @return true if adapter was newly attached, false otherwise
     */
    public boolean attachAdapterIfNeeded() {
    	// True when the adapter was never attached or was detached by see-all; the adapter is
    	// switched to gallery rows before attaching, and refresh runs in both branches.
    	if (gallery.getAdapter() == null) {
    		// gallery view type
    		mAdapter.setViewType(LendMeAdapter.VIEW_TYPE_GALLERY);
    		gallery.setAdapter((SpinnerAdapter) mAdapter);
    		refresh();
    		
    		return true;
    	} else {
    		refresh();
    		return false;
    	}
	}
    
    /**
     * Detach the adapter from the gallery
     */
    private void detachAdapter() {
    	gallery.setAdapter(null);
    }
    
    public Cursor query() {
    	return CommunityUtil.getLendMeCursor(getContext(), mListType);
    }
    
    @Override
    public void onDataFetchedAndQueried(boolean isSuccess, Cursor cursor) {
    	queryDone(cursor);
    }
    
    /**
     * Update the cursor and refresh when query completes
     * @param cursor
     */
    public void queryDone(Cursor cursor) {
    	mAdapter.changeCursor(cursor);
    	mCursor = cursor;
    	// Re-attaches only when the adapter is already in gallery mode, which
    	// attachAdapterIfNeeded sets; in any other view type the gallery is left as it is.
    	if (mAdapter.getViewType() == LendMeAdapter.VIEW_TYPE_GALLERY) {
    		attachAdapterIfNeeded();
    	}
    	refresh();
    }
    
    public void closeCursor() {
    	if (mCursor != null) {
    		mCursor.close();
    	}
    }
    
    public LendMeAdapter createAdapter(Cursor cursor) {
    	LendMeAdapter adapter = new LendMeListAdapter(getContext(), cursor, mListType);
    	// Borrow lists get the endless wrapper, and getTotal relies on that when it casts
    	// mAdapter.
    	if (mListType == LendMeListAdapter.LendListType.BORROW) {
    		adapter = new LendMeBorrowableEndlessAdapter(getContext(), (LendMeListAdapter) adapter, this);
    	}
    	return adapter;
    }
    
    public LendMeAdapter getAdapter() {
		return mAdapter;
	}
    
    private void refresh() {
    	hideProgress();
    	int total = getTotal();
    	// Example: a base title of "Books" with a total of 3 gives "Books (3)"; a total of 0 hides
    	// see-all and the gallery and shows the empty state.
    	StringBuffer sb = new StringBuffer();
    	sb.append(baseTitle);
    	sb.append(" (").append(total).append(")");
    	title.setText(sb.toString());
    	if (total > 0) {
    		seeAll.setVisibility(View.VISIBLE);
    		gallery.setVisibility(View.VISIBLE);
    		emptyState.setVisibility(View.GONE);
    	} else {
    		seeAll.setVisibility(View.GONE);
    		gallery.setVisibility(View.GONE);
    		emptyState.setVisibility(View.VISIBLE);
    	}
    }
    
    private int getTotal() {
    	int total = 0;
    	// Other lists use the gallery's own item count, which follows whatever adapter is attached
    	// to it.
    	if (mListType == LendMeListAdapter.LendListType.BORROW && mAdapter != null) {
    		total = ((LendMeBorrowableEndlessAdapter) mAdapter).getTotal();
    	} else {
    		total = gallery.getCount();
    	}
    	return total;
    }
    
    public void showProgress() {
    	progress.setVisibility(View.VISIBLE);
    }
    
    public void hideProgress() {
		progress.setVisibility(View.GONE);
	}
    
    /**
     * Logs usage only when this is the borrow list
     */
    public void usageLogIfBorrow(String ean, int position) {
    	if (mListType == LendMeListAdapter.LendListType.BORROW) {
    		// Logged detail is the EAN and position joined by a semicolon, so position 4 gives
    		// "<ean>;4".
    		Usage.log(getContext(), Usage.Social__lendme_borrow_from_list, ean + ";" + position);
    	}
    }
}
