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

/**
 * Multiple Cursor adapter for presenting contacts with actions available from
 * user presented search. Contacts in the first cursor can be added directly,
 * contacts in the second cursor can be invited.
 */
public class MakeFriendsListAdapter extends MergeCursorAdapter {

    /**
     * Used by getHeaderText when a section holds exactly one row. Index 0 is the cursor of
     * existing friends and index 1 is the invite cursor.
     */
    private static final String[] HEADERS_SINGULAR =
            new String[] { "You found a NOOK Friend", "Invite a Friend" };
    
    /**
     * Passed to the superclass, but getHeaderText below chooses between this and the singular
     * array, so both arrays must stay in section order.
     */
    private static final String[] HEADERS =
            new String[] { "You found NOOK Friends", "Invite More Friends" };

    private View.OnClickListener mListener;

    public MakeFriendsListAdapter(Context ctx, Cursor[] cursors, View.OnClickListener listener) {
        super(ctx, cursors, HEADERS);
        mListener = listener;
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

        // only the primary button is used here, so hide the default one
        v.findViewById(R.id.button_default).setVisibility(View.GONE);
        holder.buttons.add(v.findViewById(R.id.button_primary));
        // Views built for one section are reused for the other, and bindView reads every section
        // through these same holder indices, so both cursors need matching columns.
        holder.setIndex(cursor);
        v.setTag(holder);
        return v;
    }

    /**
     * Bind the values from the cursor into the friend_pending_item layout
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

        
        // Section 0 rows get an Add button and section 1 rows an Invite button. The label and tags
        // are reset on every bind because recycled views move between sections.
        switch (currentCursorIndex()) {
        case 0:
            holder.desc.setText(R.string.contact_is_on_nook_friends);
            setButton((Button) holder.buttons.get(0), R.string.add, id, accountId);
            break;
        case 1:
            // Clears the section 0 description that a recycled view may still show.
            holder.desc.setText(" ");
            setButton((Button) holder.buttons.get(0), R.string.invite, id, accountId);
            break;
        }
    }

    /**
     * Set the button ID, text resource, id tag, and account tag, and
     * onclickListener
     * 
     * @param btn
     * @param resId
     * @param id
     *            id associated with contact.
     * @param account
     *            account number associated with the friend.
     */
    private void setButton(Button btn, int resId, long id, long account) {
        // The id becomes the label's string resource, so the id tells which action (add or invite)
        // the button stands for. The default tag carries the contact id and R.id.friend the
        // account id.
        btn.setId(resId);
        btn.setText(resId);
        btn.setTag(id);
        btn.setTag(R.id.friend, account);
        btn.setOnClickListener(mListener);
    }

    @Override
    protected String getHeaderText(int index, int numItems) {
        return numItems == 1 ? HEADERS_SINGULAR[index] : HEADERS[index];
    }

    @Override
    protected boolean showHeaderCount(int index, int cursorSize) {
        // A single row gets no count because the singular header already says it. For example, 3
        // rows give "You found NOOK Friends (3)" and 1 row gives "You found a NOOK Friend".
        if(cursorSize != 1){
            return true;
        } else {
            return false;
        }
    }
}
