/*
 * Binds a cursor of books to either list rows or gallery covers for lending, borrowing, lend
 * requests or lend offers. The list type given at construction decides which cursor columns
 * ViewHolder.setIndex reads and which text the action button shows; the view type decides which
 * layout newView inflates. Each item view keeps its ViewHolder under the lend_book tag, and
 * bindView also tags the action wrapper and the cover with the holder, list type and EAN so the
 * shared click listener can act on the pressed book. Set the view type and listener before rows
 * are created, since views keep the layout and listener they were built with.
 */
package com.bn.nook.community.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bn.nook.community.R;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.widget.ProductView;

public class LendMeListAdapter extends CursorAdapter implements LendMeAdapter {
    public enum LendListType {
        LEND, BORROW, LEND_REQUEST, LEND_OFFER
    }

    /**
     * Starts as gallery; setViewType switches layouts for rows created afterwards.
     */
    private int mViewType = VIEW_TYPE_GALLERY;

    private LendListType mListType = LendListType.LEND;

    private View.OnClickListener mOnClickListener;

    private LayoutInflater mInflater;

    public LendMeListAdapter(Context context, Cursor c, LendListType listType) {
        // Passing false turns off auto-requery, so the data changes only through changeCursor.
        super(context, c, false);
        mListType = listType;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        return mViewType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public void setViewType(int viewType) {
        mViewType = viewType;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * VIEW_TYPE_LIST inflates the list row; any other value inflates the cover layout.
     */
    private View createView(ViewGroup parent) {
        int resId;
        if (mViewType == VIEW_TYPE_LIST) {
            resId = R.layout.lend_book_list_item;
        } else {
            resId = R.layout.lend_me_book_cover;
        }
        return mInflater.inflate(resId, parent, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = createView(parent);

        final ViewHolder holder = new ViewHolder();
        holder.cover = (ProductView)v.findViewById(R.id.cover);

        if (mViewType == VIEW_TYPE_GALLERY) {
            holder.cover.setShadowType(2);
        }

        holder.title = (TextView)v.findViewById(R.id.title);
        holder.author = (TextView)v.findViewById(R.id.author);
        holder.friendCount = (TextView)v.findViewById(R.id.friend_count);
        holder.entireView = v.findViewById(R.id.lend_book);

        // bindView uses this wrapper's presence to choose between binding title, author and
        // button, or binding only the cover.
        holder.actionButtonWrapper = (ViewGroup)v.findViewById(R.id.lend_action);
        if (holder.actionButtonWrapper != null) {
            holder.actionButtonWrapper.setOnClickListener(mOnClickListener);
            holder.actionButtonWrapper.setTag(R.id.lend_book, holder);
        }

        if (holder.entireView != null) {
            holder.entireView.setOnClickListener(mOnClickListener);
        }

        // Column indices are fixed by the list type at creation and reused on each bind.
        holder.setIndex(cursor, mListType);
        v.setTag(R.id.lend_book, holder);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)v.getTag(R.id.lend_book);
        // Records the bound position, which click handlers can read through getPosition.
        holder.position = cursor.getPosition();

        String ean = cursor.getString(holder.eanIndex);
        String coverUrl = cursor.getString(holder.coverUrlIndex);
        String title = cursor.getString(holder.titleIndex);
        String author = cursor.getString(holder.authorIndex);

        BadgeInfo.Builder badgeInfoBuilder = new BadgeInfo.Builder();

        Product product;
        // LEND and LEND_OFFER rows come from the locker, so the product is built from the whole
        // cursor row and the badge shows lending info; other types build a minimal product from
        // four columns.
        if (holder.isLockerProduct) {
            product = Products.newLockerProductFromCursorAtPosition(cursor, cursor.getPosition());
            badgeInfoBuilder.showLendingInfo().showStandardBadgeInfo();
        } else {
            product = new ParcelableProduct.ManualBuilder()
                    .setEan(ean).setThumbImageUri(coverUrl).setTitle(title).setAuthor(author).create();
        }

        holder.product = product;
        if (holder.actionButtonWrapper != null) {
            holder.title.setText(title);
            holder.author.setText(String.format(context.getString(R.string.by_author_), author));

            holder.actionButtonWrapper.setTag(R.id.lend_book, holder);
            holder.actionButtonWrapper.setTag(R.id.lend_action, mListType);
            holder.actionButtonWrapper.setTag(ean);

            // The wrapper's first child is taken as the action button.
            Button button = (Button)holder.actionButtonWrapper.getChildAt(0);
            // For LEND, a lent book shows View details and any other shows Share/Lend.
            if (mListType == LendListType.LEND) {
                button.setText(product.isLent() ? R.string.view_details : R.string.share_lend);
            } else if (mListType == LendListType.BORROW) {
                button.setText(R.string.borrow);
            }

            if (mListType == LendListType.LEND_REQUEST) {
                button.setText(R.string.view_request);
            } else if (mListType == LendListType.LEND_OFFER) {
                button.setText(R.string.view_offer);
            }

            // A friends count of 0 or 1 picks the singular string, 3 the plural; other list types
            // hide the field with INVISIBLE, which keeps its space.
            if (mListType == LendListType.BORROW) {
                holder.friendCount.setText(String.format(context.getString(cursor
                        .getInt(holder.friendsCountIndex) <= 1 ? R.string.count_friend
                        : R.string.count_friends), cursor.getInt(holder.friendsCountIndex)));
            } else {
                holder.friendCount.setVisibility(View.INVISIBLE);
            }
        } else {
            // This is only set for gallery view
            holder.cover.setTag(R.id.lend_action, mListType);
            // When lend/borrow image does not load, use title/authors for
            // fallback.
            badgeInfoBuilder.showTitleAuthorIfImageIsUnavailable();
        }
        // The badge is built after the branch so both the locker options and the title/author
        // fallback apply.
        holder.cover.setBadgeInfo(badgeInfoBuilder.create(product));

        // The EAN is stored on the cover's plain tag and on the item view under the cover key.
        holder.cover.setTag(ean);
        v.setTag(R.id.cover, ean);
    }

    /**
     * Public so click handlers reading it from the lend_book tag can get the bound product and
     * position.
     */
    public static class ViewHolder {

        ProductView cover;

        TextView title;

        TextView author;

        TextView friendCount;

        ViewGroup actionButtonWrapper;

        View entireView;

        /**
         * the real product
         */
        Product product;

        /**
         * The cursor position this holder was last bound to.
         */
        int position;

        int eanIndex;

        int coverUrlIndex;

        int titleIndex;

        int authorIndex;

        /**
         * Stays -1 except for BORROW, the only type that reads it.
         */
        int friendsCountIndex = -1;

        boolean isLockerProduct;

        /**
         * Column names differ by list type; BORROW, for example, reads its EAN from _id. A missing
         * column throws, and only LEND and LEND_OFFER mark rows as locker products.
         */
        public void setIndex(Cursor cursor, LendListType listType) {
            if (listType == LendListType.LEND || listType == LendListType.LEND_OFFER) {
                eanIndex = cursor.getColumnIndexOrThrow("ean");
                titleIndex = cursor.getColumnIndexOrThrow("title");
                authorIndex = cursor.getColumnIndexOrThrow("authors");
                coverUrlIndex = cursor.getColumnIndexOrThrow("thumb_image");
                isLockerProduct = true;
            } else if (listType == LendListType.BORROW) {
                eanIndex = cursor.getColumnIndexOrThrow("_id");
                friendsCountIndex = cursor
                        .getColumnIndexOrThrow("friends_count");
                coverUrlIndex = cursor.getColumnIndexOrThrow("cover_url");
                titleIndex = cursor.getColumnIndexOrThrow("title");
                authorIndex = cursor.getColumnIndexOrThrow("author");
            } else if (listType == LendListType.LEND_REQUEST) {
                eanIndex = cursor.getColumnIndexOrThrow("product_ean");
                titleIndex = cursor.getColumnIndexOrThrow("product_title");
                authorIndex = cursor.getColumnIndexOrThrow("product_author");
                coverUrlIndex = cursor
                        .getColumnIndexOrThrow("product_thumb_image_url");
            }
        }

        public Product getProduct() {
            return product;
        }

        public int getPosition() {
            return position;
        }
    }
}
