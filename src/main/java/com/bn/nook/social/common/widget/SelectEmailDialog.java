/*
 * Shows a non-cancelable single-choice list of email addresses and reports the user's pick through
 * an OnEmailItemClick callback. The constructor only stores the list. onCreate applies the theme
 * from mColorType, fills the list through EmailAdapter, preselects the first primary entry and
 * enables Done. Tapping a row stores the EmailData tagged on that row's view. Done or Cancel calls
 * the callback and then dismisses. setColorType and setFriendEmailMessage are read only in
 * onCreate, so they take effect only when called before the dialog is created.
 */
package com.bn.nook.social.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.social.common.R;
import com.bn.nook.social.common.model.EmailData;
import com.bn.nook.util.StyleUtilities;

import java.util.List;

public class SelectEmailDialog extends Dialog implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public interface OnEmailItemClick {
        void onDone(EmailData emailData);

        void onCancel();
    }

    private List<EmailData> mEmails;

    private OnEmailItemClick mOnEmailItemClick;

    /**
     * Starts null and is set either by the primary-entry preselect in onCreate or by a row tap;
     * Done passes it to onDone as it stands.
     */
    private EmailData mSelectedEmailData;

    private Button mDoneButton;

    private boolean mIsFriendEmailMode;

    /**
     * Style index passed to StyleUtilities.getThemeResource in onCreate; stays 0 unless
     * setColorType is called first.
     */
    private int mColorType = 0;

    public SelectEmailDialog(Context context, List<EmailData> emails) {
        super(context);
        init(emails, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set on the context before super.onCreate and setContentView, so it is
        // already in place when the layout is inflated.
        getContext().setTheme(StyleUtilities.getThemeResource(mColorType));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_email);
        // The back key and outside taps cannot close the dialog, so the user leaves it through
        // Done or Cancel.
        setCancelable(false);

        ListView list = (ListView) findViewById(R.id.list);
        // Single choice mode keeps at most one row checked, both for taps and for the
        // setItemChecked call below.
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(this);

        EmailAdapter emailAdapter = new EmailAdapter(getContext(), mEmails);

        list.setAdapter(emailAdapter);

        mDoneButton = (Button) findViewById(R.id.done);
        mDoneButton.setOnClickListener(this);

        // Only the first entry with isPrimary set is preselected. For example, with [a(false),
        // b(true), c(true)], b at index 1 is checked and Done is enabled. With no primary entry,
        // nothing is selected and Done keeps its state from the layout.
        for (int i = 0; i < mEmails.size(); i++) {
            if (mEmails.get(i).isPrimary) {
                mSelectedEmailData = mEmails.get(i);
                list.setItemChecked(i, true);
                setDoneEnable(true);
                break;
            }
        }

        findViewById(R.id.cancel).setOnClickListener(this);

        if (mIsFriendEmailMode) {
            ((TextView) findViewById(R.id.title)).setText(R.string.select_friend_email);
        }
    }

    public void setFriendEmailMessage() {
        mIsFriendEmailMode = true;
    }

    @Override
    public void onClick(View v) {
        // Both buttons call the listener before dismissing; clicks on any other id are ignored.
        switch (v.getId()) {
            case R.id.done:
                mOnEmailItemClick.onDone(mSelectedEmailData);
                dismiss();
                break;
            case R.id.cancel:
                mOnEmailItemClick.onCancel();
                dismiss();
                break;
        }
    }

    /**
     * Stores the list and callback by reference; the adapter reads the same list directly.
     */
    protected void init(List<EmailData> emails, OnEmailItemClick onEmailItemClick) {
        mEmails = emails;
        mOnEmailItemClick = onEmailItemClick;
    }

    public void setOnItemClick(OnEmailItemClick onEmailItemClick) {
        mOnEmailItemClick = onEmailItemClick;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row view is the CheckedTextView itself, and EmailAdapter.getView tags it with its
        // EmailData, so the tag rather than the position identifies the choice.
        CheckedTextView checkedTextView = (CheckedTextView) view;
        mSelectedEmailData = (EmailData) checkedTextView.getTag();
        setDoneEnable(true);
    }

    /**
     * Requires onCreate to have run, since mDoneButton is assigned there.
     */
    public void setDoneEnable(boolean isEnabled) {
        mDoneButton.setEnabled(isEnabled);
    }

    public void setColorType(int colorType) {
        mColorType = colorType;
    }

    /**
     * Maps the shared email list to radio-style CheckedTextView rows; item ids are simply list
     * positions.
     */
    private static class EmailAdapter extends BaseAdapter {
        private List<EmailData> mEmails;

        private LayoutInflater mInflater;

        public EmailAdapter(Context context, List<EmailData> emails) {
            this.mEmails = emails;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mEmails.size();
        }

        @Override
        public EmailData getItem(int position) {
            return mEmails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused as it is. Its text, check mark and tag are set again below
            // on every call, so it never shows the previous item.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.contextual_checkbox_menu_item, parent, false);
            } else {
                view = convertView;
            }

            EmailData emailData = getItem(position);

            CheckedTextView checkedTextView = (CheckedTextView) view;

            checkedTextView.setCheckMarkDrawable(android.R.drawable.btn_radio);
            checkedTextView.setText(emailData.email);
            // The tag carries the EmailData back to onItemClick.
            checkedTextView.setTag(emailData);

            return view;
        }
    }
}
