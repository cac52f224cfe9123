/*
 * Binds a cursor of a friend's books into rows with a cover, title, "by" author line and a borrow
 * button, storing each book's ean in view tags so a shared click listener can tell which book was
 * tapped. While setTotal reports more books than the cursor holds, getCount adds one loading row.
 * Each time getView serves that row it calls the load-more listener and inflates a fresh loading
 * view. The click listener must be set before rows are created, and the load-more listener before
 * the loading row appears.
 */
package com.bn.nook.community.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.bn.nook.community.R;
import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.widget.ProductView;

public class FriendBookListAdapter extends ResourceCursorAdapter {

    private View.OnClickListener mOnClickListener;
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * Total number of books expected; the loading row exists only while this exceeds the cursor's
     * row count.
     */
    private int mTotal;

    private Context mContext;
    private LayoutInflater mInflater;

    public FriendBookListAdapter(Context context, int layout, Cursor c) {
	super(context, layout, c);
	mContext = context;
	mInflater = LayoutInflater.from(context);
    }

    static class ViewHolder {
	ProductView cover;
	TextView title;
	TextView author;

	ViewGroup buttonWrapper;

	// cursor index caches
	int totalBookIndex;
	int eanIndex;
	int coverUrlIndex;
	int titleIndex;
	int authorIndex;

	/**
	 * Throws IllegalArgumentException if any listed column, total_count included, is missing.
	 */
	public void setIndex(Cursor cursor) {
	    // cache index values
	    eanIndex = cursor.getColumnIndexOrThrow("ean");
	    coverUrlIndex = cursor
		    .getColumnIndexOrThrow("cover_url");
	    titleIndex = cursor.getColumnIndexOrThrow("title");
	    authorIndex = cursor.getColumnIndexOrThrow("author");
	    totalBookIndex = cursor
		    .getColumnIndexOrThrow("total_count");
	}
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
	mOnLoadMoreListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	Cursor c = getCursor();

	if (c == null || c.isClosed()) {
	    throw new IllegalStateException(
		    "this should only be called when the cursor is valid");
	}

	View v;

	boolean isLastRow = false;
	// Because getCount adds at most one row, this is reached only at position == cursor count. For
	// example, with 20 rows and a total of 35, position 20 gives 19 < 35, so it is the loading
	// row.
	if (position >= c.getCount() && position - 1 < mTotal) {
	    isLastRow = true;
	}

	if (isLastRow) {
	    // Requires a listener to be set; it is called every time this row is requested, not once
	    // per fetch.
	    mOnLoadMoreListener.onLoadMore();

	    v = mInflater.inflate(R.layout.loading_list_item, parent, false);
	    v.setTag(R.id.loading, CommunityConstants.LOAD_MORE);
	} else {
	    if (!c.moveToPosition(position)) {
		throw new IllegalStateException(
			"couldn't move cursor to position " + position);
	    }

	    // Loading rows carry no ViewHolder, so they are replaced by a newly created row rather
	    // than rebound.
	    if (convertView == null
		    || (convertView.getTag(R.id.loading) == CommunityConstants.LOAD_MORE)) {
		v = newView(mContext, c, parent);
	    } else {
		v = convertView;
	    }
	    v.setTag(R.id.loading, null);
	    bindView(v, mContext, c);
	}

	return v;
    }

    public void setTotal(int total) {
	mTotal = total;
    }

    public int getTotal() {
	return mTotal;
    }

    @Override
    public int getCount() {
	if (getCursor() == null) {
	    return 0;
	}
	int count = getCursor().getCount();
	// For example, 20 cursor rows and a total of 35 give a count of 21, while a total of 20 or
	// less gives 20.
	if (mTotal > count) {
	    count += 1;
	}
	return count;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	View rowView = super.newView(context, cursor, parent);

	// cache a holder, for the view's children
	ViewHolder holder = new ViewHolder();

	holder.cover = (ProductView) rowView.findViewById(R.id.cover);
	// The listener is captured when the row is created, so calling setOnClickListener later does
	// not reach rows that already exist.
	holder.cover.setOnClickListener(mOnClickListener);
	holder.title = (TextView) rowView.findViewById(R.id.title);
	holder.author = (TextView) rowView.findViewById(R.id.author);

	holder.buttonWrapper = (ViewGroup) rowView
		.findViewById(R.id.lend_action);
	// The first child of the lend_action wrapper must be a Button; the click listener is attached
	// to the wrapper, not the button.
	Button button = (Button) (holder.buttonWrapper.getChildAt(0));
	button.setText(R.string.borrow);
	holder.buttonWrapper.setOnClickListener(mOnClickListener);

	// cache the column indexes
	holder.setIndex(cursor);

	// save holder to this view
	rowView.setTag(holder);

	return rowView;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
	if (cursor == null || cursor.isClosed()) {
	    // this is not a vaild cursor
	    return;
	}

	ViewHolder holder = (ViewHolder) v.getTag();
	String ean = cursor.getString(holder.eanIndex);
	String coverUrl = cursor.getString(holder.coverUrlIndex);
	String title = cursor.getString(holder.titleIndex);
	String author = cursor.getString(holder.authorIndex);

	Product product = new ParcelableProduct.ManualBuilder().setEan(ean)
		.setThumbImageUri(coverUrl).setTitle(title).setAuthor(author)
		.create();

	holder.cover.setBadgeInfo(new BadgeInfo.Builder().create(product));

	// The ean is stored under R.id.cover so the shared click listener can identify the tapped
	// book.
	holder.cover.setTag(R.id.cover, ean); // store ean value for future
					      // reference

	holder.title.setText(title);
	holder.author.setText(String.format(
		context.getString(R.string.by_author_), author));

	// button
	holder.buttonWrapper.setTag(R.id.lend_action, ean);
    }

    public void setOnClickListener(View.OnClickListener listener) {
	mOnClickListener = listener;
    }

    public interface OnLoadMoreListener {
	public void onLoadMore();
    }
}
