/*
 * Binds a cursor of contact rows to list items whose action buttons depend on the chosen list
 * type. newView inflates the row, adds the buttons for the current type to the button panel, and
 * stores a ViewHolder with cached column indices as the row's tag. bindView reads that holder,
 * fills in the photo and name, and tags every button with the row id plus the account id, name and
 * photo URL, so the shared click listener can tell which contact and which action was pressed. The
 * list type and listener are read when rows are created, so set them before the list fills; rows
 * built earlier keep their buttons.
 */
package com.bn.nook.community.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.bn.nook.community.R;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.model.ContactInfo;
import com.bn.nook.widget.ContactView;

import java.util.ArrayList;

public class FriendListAdapter extends ResourceCursorAdapter {

    public static enum FriendListType {
        FRIENDS, PENDING_INVITE, PENDING_REQUEST, SUGGESTED, CONTACT, NEW_FB_NOOK_FRIENDS, NEW_NONFB_NOOK_FRIENDS
    }

    /**
     * Per-row cache of child views, the buttons added for the list type, and cursor column indices
     * resolved once in newView so bindView skips name lookups.
     */
    static class ViewHolder {

        ContactView photo;

        TextView friendName;

        TextView desc;

        ViewGroup buttonPanel;

        /**
         * Filled by addButton and addRemoveButton; bindView tags each entry with the bound
         * contact's ids.
         */
        ArrayList<View> buttons = new ArrayList<View>();

        int idIndex;

        int accountIdIndex;

        int displayNameIndex;

        int photoIndex;

        int socialFlagIndex;

        /**
         * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the
         * cursor must carry _id, bn_account_id, display_name, photo and social_flag.
         */
        public void setIndex(Cursor cursor) {
            idIndex = cursor.getColumnIndexOrThrow("_id");
            accountIdIndex = cursor.getColumnIndexOrThrow("bn_account_id");
            displayNameIndex = cursor.getColumnIndexOrThrow("display_name");
            photoIndex = cursor.getColumnIndexOrThrow("photo");
            socialFlagIndex = cursor.getColumnIndexOrThrow("social_flag");
        }
    }

    /**
     * Defaults to FRIENDS and is read each time a row is created or bound.
     */
    private FriendListType mListType = FriendListType.FRIENDS;

    /**
     * Handed to each button, and to FRIENDS rows, at creation, so a listener set later does not
     * reach rows that already exist.
     */
    private View.OnClickListener mOnClickListener;

    public FriendListAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setListType(FriendListType listType) {
        mListType = listType;
    }

    public FriendListType getListType() {
        return mListType;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);
        final ViewHolder holder = new ViewHolder();
        holder.photo = (ContactView)v.findViewById(R.id.picture);
        holder.friendName = (TextView)v.findViewById(R.id.friend_name);
        holder.desc = (TextView)v.findViewById(R.id.desc);
        holder.buttonPanel = (ViewGroup)v.findViewById(R.id.button_panel);

        // The button set is fixed when the row is created: PENDING_REQUEST gets Decline then
        // Accept, and FRIENDS gets Lend, an image remove button and a clickable row.
        switch (mListType) {
            case SUGGESTED:
                addButton(context, R.string.add_friend, true, holder, true);
                break;
            case PENDING_REQUEST:
                addButton(context, R.string.decline, false, holder, true);
                addButton(context, R.string.accept, true, holder, true);
                break;
            case PENDING_INVITE:
                addButton(context, R.string.cancel, true, holder, true);
                break;
            case FRIENDS:
                // A string resource id doubles as the row's view id, the same scheme the buttons
                // use with their text ids, so the listener can tell a row click from a button
                // click.
                v.setId(R.string.activities);
                v.setOnClickListener(mOnClickListener);
                // Lend is added with no right margin, unlike the other text buttons.
                addButton(context, R.string.lend, false, holder, false);
                addRemoveButton(context, holder);
                break;
            case CONTACT:
                addButton(context, R.string.invite, true, holder, true);
                break;
            case NEW_FB_NOOK_FRIENDS:
            case NEW_NONFB_NOOK_FRIENDS:
                // no button to show
                break;
        }

        // Indices are resolved once per row view and reused on every bind.
        holder.setIndex(cursor);
        v.setTag(holder);
        return v;
    }

    /**
     * Inflates the primary or default button layout, labels it with textId and reuses textId as
     * its view id, which is the key both the click listener and the findViewById lookup below rely
     * on. With setMargin the button gets a 15-pixel right gap.
     */
    private void addButton(Context context, int textId, boolean primary, ViewHolder holder, boolean setMargin) {
        int layoutId = primary? R.layout.button_friend_list_primary : R.layout.button_friend_list_default;
        // Inflated with a null parent, so the only layout params are the ones set when setMargin
        // is true.
        Button button = (Button)LayoutInflater.from(context).inflate(layoutId, null);
        if (setMargin) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 15, 0);
            button.setLayoutParams(lp);
        }
        button.setText(textId);
        button.setId(textId);
        button.setPadding(22, 7, 22, 7);
        button.setOnClickListener(mOnClickListener);
        holder.buttonPanel.addView(button);
        // Looks the new button up by the id just assigned and records it for tagging in bindView.
        holder.buttons.add(holder.buttonPanel.findViewById(textId));
    }

    /**
     * Adds a centred, transparent close-icon button with id remove_friend and the shared listener,
     * recorded in the holder like the text buttons.
     */
    private ImageView addRemoveButton(Context context, ViewHolder holder) {
        ImageButton removeButton = new ImageButton(context);
        removeButton.setImageResource(R.drawable.btn_close_circle);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        removeButton.setLayoutParams(lp);
        removeButton.setBackgroundColor(Color.TRANSPARENT);
        removeButton.setPadding(20, 10, 20, 10);
        removeButton.setId(R.string.remove_friend);
        removeButton.setOnClickListener(mOnClickListener);
        holder.buttonPanel.addView(removeButton);
        holder.buttons.add(holder.buttonPanel.findViewById(R.string.remove_friend));

        return removeButton;
    }

    /**
     * Uses resource-id keys so these values sit beside the view's plain tag, which holds the row
     * id on buttons and the ViewHolder on rows.
     */
    private void tagViewToFriendInfo(View v, long accountId, String displayName, String thumbUrl) {
        v.setTag(R.id.friend, accountId);
        v.setTag(R.id.friend_name, displayName);
        v.setTag(R.id.picture, thumbUrl);
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // With a null or closed cursor the row keeps whatever it showed before.
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        ViewHolder holder = (ViewHolder)v.getTag();
        long rowId = cursor.getLong(holder.idIndex);
        long accountId = cursor.getLong(holder.accountIdIndex);
        String thumbUrl = cursor.getString(holder.photoIndex);
        String displayName = cursor.getString(holder.displayNameIndex);
        ContactInfo info = new ContactInfo.Builder().pictureUrl(thumbUrl).create();
        holder.photo.setContactInfo(info);

        holder.friendName.setText(displayName);

        // Each button's plain tag becomes the local _id, while the keyed tags carry account id,
        // name and photo, so a click handler can read both from the clicked view.
        for (View view : holder.buttons) {
            view.setTag(rowId);
            tagViewToFriendInfo(view, accountId, displayName, thumbUrl);
        }

        // Only FRIENDS rows get a click listener in newView, so only they need the keyed tags on
        // the row itself.
        if (mListType == FriendListType.FRIENDS) {
            tagViewToFriendInfo(v, accountId, displayName, thumbUrl);
        }

        // social_flag is a bit set tested through ContactsProviderUtil; which test applies depends
        // on the list type.
        long flag = cursor.getLong(holder.socialFlagIndex);
        // FRIENDS and PENDING_INVITE show a Facebook-match note, or else a single space.
        if (mListType == FriendListType.FRIENDS || mListType == FriendListType.PENDING_INVITE) {
            if (ContactsProviderUtil.isFacebookContact(flag)) {
                holder.desc.setText(R.string.facebook_match);
            } else {
                holder.desc.setText(" ");
            }
        } else if (mListType == FriendListType.CONTACT) {
            if (ContactsProviderUtil.isBNContact(flag)) {
                holder.desc.setText(R.string.contact_with_bn_account);
            } else {
                holder.desc.setText("");
            }
        }
    }

    /**
     * True only when every bit of check is set in flag: flag 0b110 with check 0b010 gives true,
     * with check 0b011 gives false.
     */
    private static boolean containsFlag(long flag, int check) {
        return (flag & check) == check;
    }
}
