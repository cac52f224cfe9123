package com.bn.nook.social.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bn.nook.model.ContactData;
import com.bn.nook.social.common.R;

import java.util.List;

/**
 * Adapter over the recipient list as passed in; the list is stored, not copied, so later changes
 * to it show after notifyDataSetChanged.
 */
public class EmailRequestAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    private List<ContactData> mRecipients;

    public EmailRequestAdapter(Context context, List<ContactData> recipients) {
        mInflater = LayoutInflater.from(context);
        mRecipients = recipients;
    }

    public int getCount() {
        return mRecipients.size();
    }

    public ContactData getItem(int position) {
        return mRecipients.get(position);
    }

    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay with a contact when the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout is a single TextView.
        TextView holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row the parent's layout params;
            // ListView attaches it itself.
            convertView = mInflater.inflate(R.layout.recipient_item, parent, false);

            holder = (TextView) convertView;
        } else {
            holder = (TextView) convertView;
        }

        ContactData data = getItem(position);

        holder.setText(data.getFullName());
        holder.setBackgroundResource(R.drawable.a_contact_name);
        // The tag carries the contact, so code holding only the row view can get back its
        // ContactData.
        holder.setTag(data);

        return convertView;
    }
}
