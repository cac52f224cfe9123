/*
 * Lists contacts the user can befriend. A suggested section always appears, and a second section
 * appears unless the FACEBOOK_CONTACTS filter is active; each comes from its own query sorted by
 * name. onCreate registers a content observer, starts LocalContactsSuggestService and hands the
 * launch intent to onNewIntent, which picks the filter and title from an intent extra. On the
 * first intent, DataLoader finds in the background the contact ids whose email equals the
 * signed-in account's email, and init then builds cursors that exclude those ids. Invite and add
 * buttons pass the tagged contact id to FriendManager.EmailSelector, and contact changes refresh
 * the list through the observer.
 */
package com.bn.nook.community;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.IAuthenticationRequestHandler;
import com.bn.nook.community.adapter.MakeFriendsListAdapter;
import com.bn.nook.community.adapter.MergeCursorAdapter;
import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.community.service.LocalContactsSuggestService;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.social.common.core.SocialActivity;

import java.util.ArrayList;
import java.util.List;

public class MakeFriendsActivity extends SocialActivity implements View.OnClickListener,
    CommunityConstants {

    private static final String TAG = MakeFriendsActivity.class.getSimpleName();

    private static final String[] PROJECTION_FRIENDS = {
        "_id",
        "bn_account_id",
        "friend_status",
        "display_name",
        "photo",
        "social_flag"
    };

    /**
     * Suggested rows are not yet friends, are eligible and have an account. The trailing AND
     * expects mSelectionFilter to be appended.
     */
    private static String SELECTION_SUGGESTED_PREFIX = NOT_NOOK_FRIENDS
        + " AND " + IS_ELIGIBLE
        + " AND " + HAS_BN_ACCOUNT + " AND ";

    /**
     * Same conditions as the suggested prefix, but for contacts without an account.
     */
    private static String SELECTION_OTHER_PREFIX = NOT_NOOK_FRIENDS
        + " AND " + IS_ELIGIBLE
        + " AND " + NO_BN_ACCOUNT + " AND ";

    private final ContactObserver mContactObserver = new ContactObserver();

    private ListView mListView;
    private TextView mMakeFriendsTitle;
    /**
     * Owned by this activity and closed in onDestroy. Index 0 is the suggested section, and index
     * 1 is the other section when present.
     */
    private Cursor[] mCursors;
    /**
     * Contact ids carrying the signed-in account's own email, kept so later intents can rebuild
     * the list without querying again.
     */
    private List<Long> mUserContactIds;
    /**
     * Stops repeated taps from launching account settings twice before the window regains focus.
     */
    private boolean mIsStartingActivity;
    private DataLoader mDataLoader;
    private String mSelectionFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_friends);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setEmptyView(findViewById(R.id.generic_no_results));
        mMakeFriendsTitle = (TextView) findViewById(R.id.make_friends_title);

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.setup_account_btn).setOnClickListener(this);

        // true also observes descendant URIs, so a change to any single contact refreshes the
        // list.
        getContentResolver().registerContentObserver(ContactsProviderUtil.CONTENT_URI_CLIENT, true, mContactObserver);

        Intent serviceIntent = new Intent(this, LocalContactsSuggestService.class);
        startService(serviceIntent);
        
        // Sends the launch intent through the same path as later intents, so the filter and title
        // are set before data loads.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        setIntent(intent);

        if (intent == null) {
            finish();
        }

        // A missing extra falls back to LIST_FILTER_MY_CONTACTS; an unknown value changes neither
        // the filter nor the title.
        int mode = intent.getIntExtra(KEY_MAKE_FRIENDS_LIST_FILTER, LIST_FILTER_MY_CONTACTS);

        switch (mode) {
            case LIST_FILTER_MY_CONTACTS:
                mSelectionFilter = NOT_EXCLUSIVELY_FACEBOOK_CONTACT + " AND " + NOT_EXCLUSIVELY_FACEBOOK_BN_CONTACT;
                mMakeFriendsTitle.setText(getString(R.string.make_friends_title,
                    getString(R.string.my_contacts)));
                ((TextView) mListView.getEmptyView()).setText(R.string.no_contacts_to_invite);
                break;
            case LIST_FILTER_FACEBOOK_CONTACTS:
                mSelectionFilter = FACEBOOK_CONTACTS;
                mMakeFriendsTitle.setText(getString(R.string.make_friends_title,
                    getString(R.string.facebook)));
                ((TextView) mListView.getEmptyView()).setText(R.string.no_facebook_contacts_to_invite);
                break;
            default:
                break;
        }

        // Only the first intent starts DataLoader; later intents rebuild the list with the ids it
        // already returned.
        if (mDataLoader == null) {
            mDataLoader = new DataLoader();
            mDataLoader.execute(this);
        } else {
            init(mUserContactIds);
        }
    }

    @Override
    protected void onDestroy() {
        if (mContactObserver != null) {
            getContentResolver().unregisterContentObserver(mContactObserver);
        }

        // The activity owns every cursor it queried, so each one is closed here.
        if (mCursors != null) {
            for (Cursor c : mCursors) {
                if (c != null) {
                    c.close();
                }
            }
        }
        super.onDestroy();
    }

    private void init(List<Long> userContactIds) {
        mUserContactIds = userContactIds;
        MakeFriendsListAdapter adapter = getContactAdapter(userContactIds);
        mListView.setAdapter(adapter);
    }

    private MakeFriendsListAdapter getContactAdapter(List<Long> userContactIds) {
        // For ids [3, 7] this builds _id<>'3' AND _id<>'7', and ignoreContactSql becomes " AND "
        // followed by that. With no ids it stays empty, so the selection remains valid.
        StringBuffer sb = new StringBuffer();
        int count = userContactIds != null ? userContactIds.size() : 0;
        for (int i = 0; i < count; i++) {
            sb.append("_id" + "<>" + "'" + userContactIds.get(i) + "'");
            if (i < count - 1) {
                sb.append(" AND ");
            }
        }
        final String ignoreContactSql = count > 0 ? " AND " + sb.toString() : "";

        // The Facebook list has no "other" section
        if (!mSelectionFilter.equals(FACEBOOK_CONTACTS)) {
            // The array size must match the number of sections, because the adapter receives the
            // whole array.
            mCursors = new Cursor[2];
        } else {
            mCursors = new Cursor[1];
        }

        String suggestedSelection = SELECTION_SUGGESTED_PREFIX + mSelectionFilter + ignoreContactSql;
        // Both sections sort by display_name with COLLATE LOCALIZED.
        mCursors[0] = getContentResolver().query(ContactsProviderUtil.CONTENT_URI_CLIENT, PROJECTION_FRIENDS,
            suggestedSelection, null, "display_name" + " COLLATE LOCALIZED ASC");
        
        if (!mSelectionFilter.equals(FACEBOOK_CONTACTS)) {
            String otherSelection = SELECTION_OTHER_PREFIX + mSelectionFilter + ignoreContactSql;
            mCursors[1] = getContentResolver().query(ContactsProviderUtil.CONTENT_URI_CLIENT,
                PROJECTION_FRIENDS, otherSelection, null, "display_name" + " COLLATE LOCALIZED ASC");
        }
        
        return new MakeFriendsListAdapter(this, mCursors, this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.close:
                finish();
                break;
            // Invite and add buttons use these string resource ids as their view ids and carry the
            // contact id as a Long tag.
            case R.string.invite:
            case R.string.add:
                final long contactId = (Long) v.getTag();

                // A null email makes EmailSelector look up the contact's stored addresses itself.
                new FriendManager.EmailSelector(this, contactId, null).execute();
                break;
            case R.id.setup_account_btn:
                if (!mIsStartingActivity) {
                    mIsStartingActivity = true;
                    SocialUtil.launchAccountsSettings(this);
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining focus, for example after returning from settings, lets the setup button
            // launch again.
            mIsStartingActivity = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes this screen when the child started with NEW_FRIEND_RESULT reports success.
        if (RESULT_OK == resultCode && NEW_FRIEND_RESULT == requestCode) {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        boolean result = false;
        // A press that lands outside R.id.root closes the screen and consumes the event.
        if (action == MotionEvent.ACTION_DOWN && isOutOfBounds(event)) {
            finish();
            result = true;
        }
        return result;
    }

    private boolean isOutOfBounds(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        final Rect bounds = new Rect();
        findViewById(R.id.root).getHitRect(bounds);

        // Compares the event coordinates with the root's hit rectangle; points exactly on an edge
        // count as inside.
        return x < bounds.left || x > bounds.right || y < bounds.top || y > bounds.bottom;
    }

    private class DataLoader extends AsyncTask<Context, Void, List<Long>> {
        public DataLoader() {
        }

        @Override
        protected List<Long> doInBackground(Context... arg) {
            Context ctx = arg[0];
            // Gets the user contact ids to exclude them from the make friend list.
            IAuthenticationRequestHandler auth = AuthenticationManager.getAuthenticationManager(ctx);
            // The signed-in account's email is what identifies the user's own contacts.
            String accountEmail = auth.getUserData().getEmail();

            List<Long> userContactIds = new ArrayList<Long>();
            // String.valueOf turns a null email into the string "null" instead of passing a null
            // argument.
            Cursor c = ctx.getContentResolver().query(ContactsProviderUtil.EMAILS_CONTENT_URI,
                        new String[] { "contact_id" }, "email" + "=?",
                        new String[] { String.valueOf(accountEmail) },
                        null);

            while (c.moveToNext()) {
                userContactIds.add(c.getLong(c.getColumnIndexOrThrow("contact_id")));
            }
            c.close();

            return userContactIds;
        }

        @Override
        protected void onPostExecute(List<Long> result) {
            // Runs on the UI thread, so init can query and set the adapter directly.
            init(result);
        }
    }

    private class ContactObserver extends ContentObserver {
        public ContactObserver() {
            // The Handler is created on the thread that builds the observer (the UI thread in
            // onCreate), so onChange runs there and can touch the list.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            MergeCursorAdapter adapter = (MergeCursorAdapter) mListView.getAdapter();
            if (adapter != null) {
                // Lets the adapter reload its cursors before the visible rows are redrawn.
                adapter.onContentChanged();
            }
            mListView.invalidateViews();
        }
    }
}
