/*
 * Lists books that friends can lend, one row per DiscoverLendableBookListV2 item, using the layout
 * id passed to the constructor. getView inflates a row and caches its child views in a ViewHolder
 * on first use, and fills title, author, cover and friend count on every call. Both the
 * lend_action wrapper and the whole lend_book view forward clicks to a single listener. The
 * wrapper is tagged with the row item and its position, and the root view is tagged with the
 * book's EAN, so the listener can find which book was tapped.
 */
package com.bn.nook.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bn.gpb.community.v2.DiscoverLendable;
import com.bn.nook.community.R;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.widget.ProductView;

import java.util.List;

public class SearchResultsAdapter extends ArrayAdapter<DiscoverLendable.DiscoverLendableBookListV2> {
    
    private LayoutInflater inflater;
    private int layout;
    private View.OnClickListener mOnClickListener;
    
    public SearchResultsAdapter(Context context, int textViewResourceId, List<DiscoverLendable.DiscoverLendableBookListV2> objects) {
        super(context, textViewResourceId, objects);
        this.layout = textViewResourceId;
        this.inflater = LayoutInflater.from(context);
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        DiscoverLendable.DiscoverLendableBookListV2 row = getItem(position);
        
        ViewHolder holder;
        
        if (convertView == null) {
            // Passing the parent with attachToRoot false keeps the parent's layout params without
            // adding the view to the list.
            convertView = inflater.inflate(this.layout, parent, false);
            holder = new ViewHolder();
            holder.cover = (ProductView) convertView.findViewById(R.id.cover);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            holder.friendsCount = (TextView) convertView.findViewById(R.id.friend_count);
            holder.actionButtonWrapper = (ViewGroup) convertView.findViewById(R.id.lend_action);
            ((Button) holder.actionButtonWrapper.getChildAt(0)).setText(R.string.borrow);
            // The listener is attached only when a row is inflated, so setOnClickListener must be
            // called before rows are created. Rows inflated earlier keep whatever listener was set
            // at that time.
            holder.actionButtonWrapper.setOnClickListener(mOnClickListener);
            holder.entireView = convertView.findViewById(R.id.lend_book);
            holder.entireView.setOnClickListener(mOnClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        DiscoverLendable.DiscoverLendableBookInfoV2 bookInfo = row.getBookInfo();
        List<DiscoverLendable.DiscoverLendableContactInfoV2> friends = row.getContactsList();
        
        holder.title.setText(bookInfo.getTitle());
        holder.author.setText(bookInfo.getAuthor());
        
        // cover
        String ean = bookInfo.getEan();
        // A product is built only from the listed fields so the cover view can load the thumbnail
        // from the book's image URL.
        Product product = new ParcelableProduct.ManualBuilder()
                .setEan(ean)
                .setThumbImageUri(bookInfo.getImageUrl())
                .setTitle(bookInfo.getTitle())
                .setAuthor(bookInfo.getAuthor())
                .create();   
        holder.cover.setBadgeInfo(new BadgeInfo.Builder().create(product));

        
        // number of friends
        int numFriends = friends.size();
        // Counts of 0 or 1 use the singular string, so 0 gives count_friend formatted with 0, and
        // 2 gives count_friends formatted with 2.
        holder.friendsCount.setText(String.format(getContext().getString(
                numFriends <= 1 ? R.string.count_friend : R.string.count_friends),
                Integer.valueOf(numFriends)));
        
        // The plain tag holds the row item, and the keyed tag under R.string.borrow holds the list
        // position.
        holder.actionButtonWrapper.setTag(row);
        holder.actionButtonWrapper.setTag(R.string.borrow, position);
        
        // A keyed tag is used here so the ViewHolder stored as the root's plain tag is not
        // overwritten.
        convertView.setTag(R.id.cover, row.getBookInfo().getEan());
        
        return convertView;
    }
    
    static class ViewHolder {
        ProductView cover;
        TextView title;
        TextView author;
        TextView friendsCount;
        ViewGroup actionButtonWrapper;
        View entireView;
    }
    
    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

}
