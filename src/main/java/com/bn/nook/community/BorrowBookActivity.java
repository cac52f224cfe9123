/*
 * Shows a popup with one book and the friends who own it, so the user can ask one of them to lend
 * it. The LENDME_SEARCH_RESULTS extra chooses between two data paths. From search results, the
 * book details and parallel lists of names, photos and emails all come from extras and feed
 * LenderListAdapter. Otherwise the EAN extra drives a background FetchBookInfoTask lookup in the
 * books provider plus a query of the book's friends that is bound to BookFriendListAdapter. Either
 * way, init fills in the cover, title, author and friend count; a row's request button starts a
 * lend request, and the close button or a touch outside the root view finishes.
 */
package com.bn.nook.community;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.nook.community.adapter.BookFriendListAdapter;
import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.community.model.BookInfo;
import com.bn.nook.community.provider.CommunityProvider;
import com.bn.nook.community.util.CommunityUtil;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.ContactInfo;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.social.common.core.CloudRequestActivity;
import com.bn.nook.widget.ContactView;
import com.bn.nook.widget.ProductView;

import java.util.ArrayList;
import java.util.List;

public class BorrowBookActivity extends CloudRequestActivity implements View.OnClickListener {
    private static final String TAG = BorrowBookActivity.class.getSimpleName();

    /**
     * Set in onCreate before either path attaches an adapter to it.
     */
    private ListView mListView;
    /**
     * Stays null until init receives a book. On the provider path it is filled asynchronously, so
     * the friends list can appear before it is set.
     */
    private BookInfo mBookInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.borrow_book);

        findViewById(R.id.close).setOnClickListener(this);

        mListView = (ListView) findViewById(android.R.id.list);
        // Get our data from the book ean
        final Bundle b = getIntent().getExtras();
        // A missing flag defaults to false and takes the provider path.
        boolean isFromSearchResults = b.getBoolean(CommunityConstants.LENDME_SEARCH_RESULTS, false);
        if(isFromSearchResults){
            initSearchResult();
        }
        else {
            final String bookEan = b.getString(CommunityConstants.LENDME_EAN);
            new FetchBookInfoTask().execute(bookEan);
            // This friends query runs on the UI thread, unlike the book details, which
            // FetchBookInfoTask loads in the background.
            BookFriendListAdapter bookFriendsAdapter = getFriendsForBookAdapter(bookEan);
            bookFriendsAdapter.setOnClickListener(this);
            mListView.setAdapter(bookFriendsAdapter);
        }
    }
    /**
     * Builds everything from the launching extras without querying the provider. LenderListAdapter
     * reads the photo and email lists at the same index as each name.
     */
    private void initSearchResult(){
        Bundle b = getIntent().getExtras();
        final String ean = b.getString(CommunityConstants.LENDME_EAN);
        final String coverUrl = b.getString(CommunityConstants.LENDME_BOOK_THUMB);
        final String title = b.getString(CommunityConstants.LENDME_TITLE);
        final String author = b.getString(CommunityConstants.LENDME_AUTHOR);
        final int friendsCount = b.getInt(CommunityConstants.LENDME_FRIEND_COUNT, 0);

        // friendsCount falls back to 0 when the extra is absent.
        init(new BookInfo(ean, coverUrl, title, author, friendsCount));

        ArrayList<String> names = b.getStringArrayList(CommunityConstants.LENDME_FULL_NAME);
        ArrayList<String> photos = b.getStringArrayList(CommunityConstants.LENDME_FRIEND_PHOTO);
        ArrayList<String> emails = b.getStringArrayList(CommunityConstants.LENDME_EMAIL);
        LenderListAdapter adapter = new LenderListAdapter(this, names, photos, emails);
        mListView.setAdapter(adapter);
    }
    /**
     * A null bookInfo means FetchBookInfoTask found no row for the EAN, so the screen shows a
     * refreshing toast and closes instead of drawing an empty book.
     */
    private void init(BookInfo bookInfo) {
        if (bookInfo == null) {
            Log.i(TAG, "Refreshing info!");

            Toast.makeText(this, R.string.refreshing_results, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mBookInfo = bookInfo;

            // Cover
            ProductView thumbView = (ProductView) findViewById(R.id.cover);
            ParcelableProduct.ManualBuilder b = new ParcelableProduct.ManualBuilder();

            Product product = b.setEan(mBookInfo.ean)
                    .setThumbImageUri(mBookInfo.thumbUrl)
                    .setTitle(mBookInfo.title)
                    .setAuthor(mBookInfo.author).create();
            thumbView.setBadgeInfo(new BadgeInfo.Builder().create(product));

            // Title
            ((TextView) findViewById(R.id.title)).setText(mBookInfo.title);

            // Author
            ((TextView) findViewById(R.id.author)).setText(mBookInfo.author);

            // Number of friends who have this book
            int friendCount = mBookInfo.friendsCount;
            ((TextView) findViewById(R.id.screen_intro)).setText(String.format(
                    getString((friendCount > 1) ? R.string.books_stat : R.string.book_stat),
                    friendCount));
        }
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.close:
                finish();
                break;
            case R.id.books_friend_request:
                // The email and name come from tags that the row adapter sets on its request
                // button under R.id.books_friend_request and R.id.friend. The EAN comes from the
                // extras, since the book's details may still be loading.
                String email = (String)view.getTag(R.id.books_friend_request);
                String fullName=(String)view.getTag(R.id.friend);
                CommunityUtil.launchLendRequest(this, getIntent().getStringExtra(CommunityConstants.LENDME_EAN), fullName, email);
                finish();
                break;
            default:
                break;
        }
    }
    /**
     * Looks up one book row by EAN off the UI thread. onPostExecute passes the result, which is
     * null when no row matched, to init on the UI thread.
     */
    private class FetchBookInfoTask extends AsyncTask<String, Void, BookInfo> {

        @Override
        protected BookInfo doInBackground(String... arg0) {
            final String bookEan = arg0[0];

            // Query the database for the book info.
            final String[] booksProjection = {"_id", "cover_url",
                    "title", "author",
                    "friends_count"};
            Cursor cursor = getContentResolver().query(CommunityProvider.BOOKS_CONTENT_URI,
                    booksProjection, "_id=?", new String[] { bookEan }, null);
            BookInfo bookInfo = null;

            try {
                // Only the first matching row is read, and an empty cursor leaves bookInfo null.
                if (cursor.moveToFirst()) {
                    // Construct the BookInfo.
                    final String ean = cursor
                            .getString(cursor.getColumnIndexOrThrow("_id"));
                    final String coverUrl = cursor.getString(cursor
                            .getColumnIndexOrThrow("cover_url"));
                    final String title = cursor.getString(cursor
                            .getColumnIndexOrThrow("title"));
                    final String author = cursor.getString(cursor
                            .getColumnIndexOrThrow("author"));
                    final int friendsCount = cursor.getInt(cursor
                            .getColumnIndexOrThrow("friends_count"));

                    bookInfo = new BookInfo(ean, coverUrl, title, author, friendsCount);
                }
            } finally {
                // The finally block closes the cursor even when a column lookup throws.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return bookInfo;
        }

        @Override
        protected void onPostExecute(BookInfo result) {
            BorrowBookActivity.this.init(result);
        }
    }
    /**
     * Queries the friends who own the given EAN, sorted by display name with localized collation.
     * startManagingCursor ties the cursor's lifecycle to this activity.
     */
    private BookFriendListAdapter getFriendsForBookAdapter(String ean) {
        String[] bookFriendsProjection = new String[] {
                "_id",
                "photo", "display_name",
                "email"
        };

        Cursor c = getContentResolver().query(CommunityProvider.BOOK_FRIENDS_CONTENT_URI,
                bookFriendsProjection,
                "book_ean" + "=?", new String[] { ean },
                "display_name" + " COLLATE LOCALIZED ASC");
        startManagingCursor(c);

        return new BookFriendListAdapter(this, R.layout.request_lender_item, c);
    }
    /**
     * Stored as the row view's tag so that a recycled row reuses these views without calling
     * findViewById again.
     */
    static class ViewHolder {
        ContactView photo;
        TextView friendName;
        Button request;
    }
    /**
     * Adapts three parallel lists indexed by position, with the names list setting the row count.
     */
    public class LenderListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private List<String> mNames;
        private List<String> mPhotos;
        private List<String> mEmails;

        public LenderListAdapter(Context context, List<String> names, ArrayList<String> photos, ArrayList<String> emails) {
            mInflater = LayoutInflater.from(context);

            mNames = names;
            mPhotos = photos;
            mEmails = emails;
        }

        @Override
        public int getCount() {
            // The count comes from names alone, so photos and emails each need at least as many
            // entries, or getView fails on the last rows.
            return mNames.size();
        }

        @Override
        public String getItem(int i) {
            return mNames.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id because rows have no other key.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup view;
            ViewHolder holder;

            // Only a new row is inflated and given a holder; a recycled convertView already
            // carries the holder set when it was first built.
            if (convertView == null) {
                view = (ViewGroup) mInflater.inflate(R.layout.request_lender_item, parent, false);

                // CREATE A HOLDER
                holder = new ViewHolder();
                holder.photo = (ContactView) view.findViewById(R.id.picture);
                holder.friendName = (TextView) view.findViewById(R.id.friend_name);
                holder.request = (Button) view.findViewById(R.id.books_friend_request);

                view.setTag(holder);
            } else {
                view = (ViewGroup) convertView;
                holder = (ViewHolder) view.getTag();
            }

            // USING HOLDER
            String name = getItem(position);
            String photo = mPhotos.get(position);
            String email = mEmails.get(position);


            ContactInfo.Builder b = new ContactInfo.Builder().pictureUrl(photo);

            holder.photo.setContactInfo(b.create());
            holder.friendName.setText(name);

            // The listener and both tags are set on every bind, because a recycled button still
            // holds the previous row's email and name. onClick reads them back under the same two
            // ids.
            holder.request.setOnClickListener(BorrowBookActivity.this);
            holder.request.setTag(R.id.books_friend_request, email);
            holder.request.setTag(R.id.friend, name);

            return view;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final boolean ret;

        // Only an ACTION_DOWN outside the root view closes the popup. Every other event returns
        // false and is left unhandled here.
        if ((event.getAction() == MotionEvent.ACTION_DOWN) && isOutOfBounds(event)) {
            finish();
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Determines if given points are outside of the root view.
     *
     * @param event The event with the points to check
     * @return true if the event is outside the root view.
     */
    private boolean isOutOfBounds(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final Rect bounds = new Rect();
        final View rootView = findViewById(R.id.root);
        // getHitRect fills bounds with the root view's rectangle in its parent's coordinates.
        rootView.getHitRect(bounds);

        // The edges count as inside. For example, with left=10 and right=310, x=310 is inside and
        // x=311 is outside.
        return (x < bounds.left) || (x > bounds.right) || (y < bounds.top) || (y > bounds.bottom);
    }
}
