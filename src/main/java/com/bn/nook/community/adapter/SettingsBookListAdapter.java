/*
 * Binds a cursor of books to rows that each show a cover, a title, an author line and an on/off
 * button for the book's privacy status. newView inflates the given layout, caches the child views
 * and the cursor column indices in a ViewHolder, and attaches the click listener. bindView reads
 * the current row and fills the cached views. It tags the button with the EAN and the current
 * privacy flag so the listener knows which book to change.
 */
package com.bn.nook.community.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.bn.nook.community.R;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.widget.ProductView;

public class SettingsBookListAdapter extends ResourceCursorAdapter {

    private View.OnClickListener mOnClickListener;

    public SettingsBookListAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
    }

    static class ViewHolder {
        ProductView cover;
        TextView title;
        TextView author;
        Button onOff;

        int titleIndex;
        int authorIndex;
        int eanIndex;
        int coverUrlIndex;
        int privacyIndex;

        public void setIndex(Cursor c) {
            // The EAN is read from the _id column.
            eanIndex = c.getColumnIndexOrThrow("_id");
            titleIndex = c.getColumnIndexOrThrow("title");
            authorIndex = c.getColumnIndexOrThrow("author");
            coverUrlIndex = c.getColumnIndexOrThrow("cover_url");
            privacyIndex = c.getColumnIndexOrThrow("privacy_status");
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);

        ViewHolder holder = new ViewHolder();
        holder.cover = (ProductView) v.findViewById(R.id.cover);
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.author = (TextView) v.findViewById(R.id.author);
        holder.onOff = (Button) v.findViewById(R.id.book_visibility);
        // The listener is captured at inflation, so setOnClickListener has to run before the first
        // rows are created.
        holder.onOff.setOnClickListener(mOnClickListener);

        holder.setIndex(cursor);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // A null or closed cursor leaves the row unchanged instead of failing on a column read.
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        ViewHolder holder = (ViewHolder) v.getTag();

        String ean = cursor.getString(holder.eanIndex);
        String coverUrl = cursor.getString(holder.coverUrlIndex);
        String title = cursor.getString(holder.titleIndex);
        String author = cursor.getString(holder.authorIndex);
        
        // Only a stored value of 1 counts as on, and any other value, such as 0 or 2, is treated
        // as off.
        boolean privacy = cursor.getInt(holder.privacyIndex) == 1? true : false;
        Product product = new ParcelableProduct.ManualBuilder()
                .setEan(ean)
                .setThumbImageUri(coverUrl)
                .setTitle(title)
                .setAuthor(author)
                .create();
        holder.cover.setBadgeInfo(new BadgeInfo.Builder().create(product));
        holder.title.setText(title);
        holder.author.setText(String.format(context.getString(R.string.by_author_), author));

        // The listener reads the current flag from this keyed tag and the book's EAN from the
        // plain tag.
        holder.onOff.setTag(R.id.book_visibility, Boolean.valueOf(privacy));
        holder.onOff.setTag(ean);
        holder.onOff.setBackgroundResource(privacy ? R.drawable.a_on_btn : R.drawable.a_off_btn);

        // Odd positions get light blue and even positions get white, so position 3 is blue and 0
        // is white. Both branches set a colour so a recycled row never keeps its old background.
        if (cursor.getPosition() % 2 == 1) {
            v.setBackgroundResource(R.color.light_blue);
        } else {
            v.setBackgroundResource(android.R.color.white);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }
}
