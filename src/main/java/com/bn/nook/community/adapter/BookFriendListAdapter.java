/*
 * Binds a cursor of contacts to rows, each with a picture, a name and a request button. newView
 * inflates a row and caches its child views and the cursor's column indexes in a ViewHolder, which
 * it stores as the row's tag. bindView reads the photo, display_name and email columns, showing
 * the email when the name is empty. It also stores the email and the name as keyed tags on the
 * button, so the shared click listener can tell which friend was chosen. setOnClickListener should
 * be called before rows are created, because newView copies the listener at creation time.
 */
package com.bn.nook.community.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.bn.nook.community.R;
import com.bn.nook.model.ContactInfo;
import com.bn.nook.widget.ContactView;

/**
 * Adapter for the list of friends a book can be requested from.
 */
public class BookFriendListAdapter extends ResourceCursorAdapter {
    
    private View.OnClickListener mOnClickListener;

    public BookFriendListAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        final ViewHolder holder = new ViewHolder();
        holder.photo = (ContactView) view.findViewById(R.id.picture);
        holder.friendName = (TextView) view.findViewById(R.id.friend_name);
        holder.request = (Button) view.findViewById(R.id.books_friend_request);
        // The listener is captured when the row is created; rows created before setOnClickListener
        // keep the listener in place at that time, possibly null.
        holder.request.setOnClickListener(mOnClickListener);
        // Column indexes are resolved once per row view; getColumnIndexOrThrow throws
        // IllegalArgumentException if "display_name", "photo" or "email" is missing.
        holder.setIndex(cursor);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // With a closed or null cursor the row is left showing whatever it was last bound to.
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        
        final ViewHolder holder = (ViewHolder) view.getTag();
        final String photo = cursor.getString(holder.photoIndex);
        String displayName = cursor.getString(holder.displayNameIndex);
        final String email = cursor.getString(holder.emailIndex);
        
        // For example, a null or empty display name shows the email in its place, and that value
        // is also stored in the button's name tag.
        if (TextUtils.isEmpty(displayName)) {
            displayName = email;
        }

        final ContactInfo.Builder builder = new ContactInfo.Builder().pictureUrl(photo);
        final ContactInfo contactInfo = builder.create();
        holder.photo.setContactInfo(contactInfo);
        holder.friendName.setText(displayName);
        // Two separate keyed tags let the email and the name sit on the same button without
        // overwriting each other.
        holder.request.setTag(R.id.books_friend_request, email);
        holder.request.setTag(R.id.friend, displayName);
    }
    
    /**
     * Per-row cache of child views and column indexes, so bindView avoids repeated view and column
     * lookups.
     */
    static class ViewHolder {
        ContactView photo;
        TextView friendName;
        Button request;
        int displayNameIndex;
        int photoIndex;
        int emailIndex;

        /**
         * Index initialization
         */
        public void setIndex(Cursor cursor) {
            this.displayNameIndex = cursor.getColumnIndexOrThrow("display_name");
            this.photoIndex = cursor.getColumnIndexOrThrow("photo");
            this.emailIndex = cursor.getColumnIndexOrThrow("email");
        }
    }
    
    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }
}
