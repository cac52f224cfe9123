/*
 * Shows pending friend requests in two sections on top of MergeCursorAdapter: rows from the first
 * cursor get decline and accept buttons, and rows from the second cursor get only a cancel button.
 * newView builds a row with two buttons, and bindView fills it from the current MergeCursor row.
 * Each button carries the contact id, the account id and the shared click listener. Header text
 * switches to the singular form when a section has exactly one item, and the count suffix is left
 * off in that case.
 */
package com.bn.nook.community.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bn.nook.community.R;
import com.bn.nook.model.ContactInfo;
import com.bn.nook.widget.ContactView;

public class PendingFriendListAdapter extends MergeCursorAdapter {

    private static final String[] HEADERS_SINGULAR = 
            new String[] { "Awaiting confirmation", "Sent invitation" };
    
    private static final String[] HEADERS = 
    	    new String[] { "Awaiting confirmation", "Sent invitations" };
    private View.OnClickListener mListener;

    /**
     * 
     * @param ctx
     * @param cursors
     * @param listener
     *            an onclick listener that handles the decline, accept and
     *            cancel buttons.
     */
    public PendingFriendListAdapter(Context ctx, Cursor[] cursors, View.OnClickListener listener) {
        super(ctx, cursors, HEADERS);
        mListener = listener;
    }

    /***
     * Bind the values from the cursor into the displayed view
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        FriendListAdapter.ViewHolder holder = (FriendListAdapter.ViewHolder) view.getTag();
        long id = cursor.getLong(holder.idIndex);
        long accountId = cursor.getLong(holder.accountIdIndex);
        String photo = cursor.getString(holder.photoIndex);
        String displayName = cursor.getString(holder.displayNameIndex);

        ContactInfo.Builder builder = new ContactInfo.Builder().pictureUrl(photo);
        holder.photo.setContactInfo(builder.create());
        holder.friendName.setText(displayName);

        // getView has already moved the merged cursor to this row, so this returns the section (0
        // or 1) the row came from.
        int index = currentCursorIndex();
        
        
        switch (index) {
        case 0: 
            // Rows are recycled across both sections, so the default button must be shown again
            // here after a cancel row hid it.
            holder.buttons.get(0).setVisibility(View.VISIBLE);
            setButton((Button) holder.buttons.get(0), R.string.decline, id, accountId);
            // Index 0 is button_default and index 1 is button_primary, following the order in
            // which newView adds them.
            setButton((Button) holder.buttons.get(1), R.string.accept, id, accountId);
            break;
        case 1:
            holder.buttons.get(0).setVisibility(View.GONE);
            setButton((Button) holder.buttons.get(1), R.string.cancel, id, accountId);
            break;
        }

    }

    /**
     * Set the button ID, text resource, id tag, and account tag, and onclickListener
     * 
     * @param btn
     * @param resId
     * @param id
     *            the id used to identify the friend cursor entry
     * @param account
     *            account number associated with the friend
     */
    private void setButton(Button btn, int resId, long id, long account) {
        // The string resource id doubles as the view id, so the shared listener can tell decline,
        // accept and cancel apart by getId().
        btn.setId(resId);
        btn.setText(resId);
        // The plain tag holds the contact id, and the keyed tag under R.id.friend holds the
        // account id, both read back by the listener.
        btn.setTag(id);
        btn.setTag(R.id.friend, account);
        btn.setOnClickListener(mListener);
    }

    /**
     * Create a display view based on the R.layout.friend_pending_item layout.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.friend_pending_item, null);
        FriendListAdapter.ViewHolder holder = new FriendListAdapter.ViewHolder();
        holder.photo = (ContactView) v.findViewById(R.id.picture);
        holder.friendName = (TextView) v.findViewById(R.id.friend_name);
        holder.desc = (TextView) v.findViewById(R.id.desc);
        holder.buttons.add(v.findViewById(R.id.button_default));
        holder.buttons.add(v.findViewById(R.id.button_primary));
        holder.setIndex(cursor);
        v.setTag(holder);
        return v;
    }

    @Override
    protected String getHeaderText(int index, int numItems) {
        // For example, the second section with one item reads "Sent invitation", and with three
        // items it reads "Sent invitations".
        return numItems == 1 ? HEADERS_SINGULAR[index] : HEADERS[index];
    }

    @Override
    protected boolean showHeaderCount(int index, int cursorSize) {
        // A count is appended only when the size is not 1, giving "Sent invitations (3)" but no
        // "(1)" for a single item.
        if(cursorSize != 1){
            return true;
        } else {
            return false;
        }
    }
}
