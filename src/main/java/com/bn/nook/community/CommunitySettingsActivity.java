/*
 * Shows the user's lendable books with one global "visible to others" switch and a visibility
 * switch per book, backed by a local content provider table and a cached shared-preferences flag.
 * On create, with no connection it opens the Wi-Fi dialog and closes; otherwise it reads the
 * cached flag and queries the local table. Only when that table is empty does it ask the cloud for
 * book status on a worker thread, filling the table and preferences before binding the list on the
 * UI thread. Each toggle changes local state first and then submits a cloud request whose handler
 * reverts the local change when the request fails or is refused, so mIsVisibleToOthers is shared
 * between UI clicks and those callbacks.
 */
package com.bn.nook.community;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.community.DiscoverLendable;
import com.bn.nook.community.adapter.SettingsBookListAdapter;
import com.bn.nook.community.core.CommunityApplication;
import com.bn.nook.community.provider.CommunityProvider;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.social.common.core.SocialActivity;
import com.bn.nook.util.StyleUtilities;

import java.util.List;

/**
 * Community privacy settings screen
 */
public class CommunitySettingsActivity extends SocialActivity implements View.OnClickListener {
    private static final String TAG = CommunitySettingsActivity.class.getSimpleName();
    private static final String SHARED_PREF_SETTINGS = "settings";
    private static final String PREF_PRIVACY_SETTINGS_KEY = "is_visible_to_others";
    /**
     * Columns the settings list adapter reads; the query using them sorts rows by localized title.
     */
    private static final String[] DATA_PROJECTION = new String[] {
            "_id",
            "title", "author", "cover_url", "privacy_status" };

    /**
     * Created lazily by getPrivacySettingsAdapter and reused afterwards, so the settings table is
     * queried once per adapter.
     */
    private SettingsBookListAdapter mListAdapter;
    private ListView mListView;
    private SharedPreferences mPrefs;
    /**
     * Global visibility as last set by the user or reported by the cloud; it gates the per-book
     * switches in onClick, and the privacy handlers revert by writing its inverse, so it must hold
     * the value that was last requested.
     */
    private boolean mIsVisibleToOthers;
    /**
     * Id of the pending status fetch, assigned from the worker thread; GetBookStatusHandler only
     * stores data while it is non-negative, and onDestroy cancels it and sets -1.
     */
    private long mFetchBookRequestId;

    /**
     * Returns the cached adapter, or queries the local settings table, wraps the cursor in a new
     * adapter and routes the adapter's item clicks to this activity's onClick.
     */
    private SettingsBookListAdapter getPrivacySettingsAdapter() {
        if (mListAdapter == null) {
            Cursor c = getContentResolver().query(CommunityProvider.SETTINGS_CONTENT_URI, DATA_PROJECTION, null, null,
                    "title COLLATE LOCALIZED ASC");
            // Hands the cursor to the activity's lifecycle management, so it is not closed
            // explicitly anywhere in this class.
            startManagingCursor(c);
            mListAdapter = new SettingsBookListAdapter(this, R.layout.settings_book_item, c);
            mListAdapter.setOnClickListener(this);
        }
        return mListAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme and pixel format are set before super.onCreate so they apply to the window and
        // views created from then on.
        setTheme(StyleUtilities.getThemeResource(getIntent(), 4));
        getWindow().setFormat(PixelFormat.RGBA_8888);
        super.onCreate(savedInstanceState);

        // Without a network connection the screen cannot sync, so it opens the Wi-Fi dialog and
        // closes itself without inflating the layout.
        if (!SocialUtil.isConnected(this)) {
            startActivity(new Intent("com.android.settings.WIFI_DIALOG"));
            finish();
        } else {
            setContentView(R.layout.lending_settings);

            mPrefs = getSharedPreferences(SHARED_PREF_SETTINGS, MODE_PRIVATE);
            // Defaults to not visible when no value has been cached yet.
            mIsVisibleToOthers = mPrefs.getBoolean(PREF_PRIVACY_SETTINGS_KEY, false);

            mListAdapter = getPrivacySettingsAdapter();
            mListView = (ListView) findViewById(android.R.id.list);

            TextView textView = (TextView) findViewById(R.id.generic_no_results);
            textView.setText(getString(R.string.no_lendable_books));

            // Need to query server to see if they have any published books
            if (mListAdapter.getCursor().getCount() == 0) {
                // The fetch runs on a worker thread, so the list stays unbound here until
                // GetBookStatusHandler binds it.
                fetchBookStatus();
            } else {
                mListView.setAdapter(mListAdapter);
                // Local rows exist, so the cached flag alone drives the switch and the dim overlay
                // and the cloud is not contacted.
                resultMessage(true, mIsVisibleToOthers);
            }

            findViewById(R.id.close).setOnClickListener(this);
            findViewById(R.id.privacy_setting).setOnClickListener(this);
        }
    }

    /**
     * Switches between the no-results text and the list and always hides the progress spinner;
     * with results it also shows the global switch checked to the given value and dims the list
     * with a grey foreground when the user is not visible. Example: (true, false) shows the list
     * under the grey overlay with the switch unchecked, while (false, x) shows only the no-results
     * text.
     */
    private void resultMessage(boolean hasResults, boolean isVisibleToOthers) {
        findViewById(R.id.generic_no_results).setVisibility(hasResults ? View.GONE : View.VISIBLE);
        findViewById(R.id.list_container).setVisibility(hasResults ? View.VISIBLE : View.GONE);
        findViewById(R.id.loading_progress).setVisibility(View.GONE);
        if (hasResults) {
            CheckedTextView checkedTextView = (CheckedTextView) findViewById(R.id.privacy_setting);
            checkedTextView.setChecked(isVisibleToOthers);
            checkedTextView.setVisibility(View.VISIBLE);
            FrameLayout vg = (FrameLayout) findViewById(R.id.list_container);
            vg.setVisibility(View.VISIBLE);
            vg.setForeground(isVisibleToOthers ? null : getResources().getDrawable(R.drawable.grey_dim));
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the pending status fetch so its handler does not work on a destroyed screen; -1
        // also sends a late handleResults into its no-data branch.
        if (mFetchBookRequestId >= 0) {
            CommunityApplication.getGPBRequestHelper().cancel(mFetchBookRequestId);
            mFetchBookRequestId = -1;
        }
        super.onDestroy();
    }

    /**
     * Handles three sources: the global privacy switch, a per-book switch from the adapter, and
     * any other view, such as the close button, which finishes the screen.
     */
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
        case R.id.privacy_setting:
            if (!SocialUtil.isConnected(this)) {
                startActivity(new Intent("com.android.settings.WIFI_DIALOG"));
            } else {
                CheckedTextView checkedTextView = (CheckedTextView) view;
                // The new value is the opposite of the current check state; it is stored before
                // the request so the failure handlers can revert by inverting it.
                boolean newValue = checkedTextView.isChecked() ? false : true;
                mIsVisibleToOthers = newValue;
                // Preferences and the cloud are updated on a worker thread while the switch and
                // overlay change right away.
                updatePrivacySetting(newValue);
                updatePrivacySettingUI(newValue);
            }
            break;
        case R.id.book_visibility:
            // Per-book switches do nothing while the user is hidden from others, the state the
            // grey overlay marks.
            if (mIsVisibleToOthers) {
                if (!SocialUtil.isConnected(this)) {
                    startActivity(new Intent("com.android.settings.WIFI_DIALOG"));
                } else {
                    // The book's ean is the view's plain tag and its current visibility is tagged
                    // under the book_visibility key.
                    String ean = (String) view.getTag();
                    boolean isBookVisible = (Boolean) view.getTag(R.id.book_visibility);
                    Button switchOnOff = (Button) view;
                    // The button image flips before the request is sent; a failure reverts the
                    // local change and shows an error.
                    switchOnOff.setBackgroundResource(isBookVisible ? R.drawable.a_off_btn : R.drawable.a_on_btn);
                    updateBookVisibility(ean, !isBookVisible);
                }
            }
            break;
        default:
            finish();
        }
    }

    /**
     * Applies one global visibility value to the field, the switch and the grey overlay; it serves
     * both the user's toggle and the revert after a failed update.
     */
    private void updatePrivacySettingUI(boolean isVisibleToOthers) {
        mIsVisibleToOthers = isVisibleToOthers;
        CheckedTextView privacySetting = (CheckedTextView) findViewById(R.id.privacy_setting);
        privacySetting.setChecked(isVisibleToOthers);
        FrameLayout vg = (FrameLayout) findViewById(R.id.list_container);
        vg.setForeground(isVisibleToOthers ? null : getResources().getDrawable(R.drawable.grey_dim));
    }

    /**
     * Receives the cloud's book-status reply. An error shows the error screen and closes. Results
     * are kept only if the request was not cancelled and at least one book came back: the flag is
     * cached, the books are written to the local table, and the list is bound on the UI thread.
     */
    private class GetBookStatusHandler extends CommunityHelper.GetBookStatusCallbackHandler {
        @Override
        public void handleError(BnCloudRequestStatus status) {
            Log.w(TAG, "handleError");
            SocialUtil.showErrorActivity(CommunitySettingsActivity.this, status);
            finish();
        }

        @Override
        public void handleResults(final boolean isVisibleToOthers, List<DiscoverLendable.LenderDiscoverableBookV1> books) {
            // A cancelled request (id -1), a null list and an empty list all take the no-results
            // branch below.
            if (mFetchBookRequestId >= 0 && books != null && books.size() > 0) {
                mIsVisibleToOthers = isVisibleToOthers;

                // Store privacy setting in local cache
                updateLocalPrivacySettings(PREF_PRIVACY_SETTINGS_KEY, isVisibleToOthers);

                // Populate local db with cloud book information
                CommunityHelper.populatePrivacySettingsDatabase(CommunitySettingsActivity.this, books);

                // Populate ListView from db
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The adapter created in onCreate is returned again here, and its count
                        // decides between the list and the no-results text.
                        mListAdapter = getPrivacySettingsAdapter();
                        mListView.setAdapter(mListAdapter);
                        resultMessage(mListAdapter.getCount() != 0, isVisibleToOthers);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        findViewById(R.id.loading_progress).setVisibility(View.GONE);
                        findViewById(R.id.list_container).setVisibility(View.GONE);
                        findViewById(R.id.generic_no_results).setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Keeps the book's ean and the visibility that was requested, so a failure can write the
     * opposite value back to the local table.
     */
    private class UpdateBookVisibilityHandler extends CommunityHelper.UpdateBookStatusCallbackHandler {
        private final String mEan;
        private final boolean mIsBookVisible;

        UpdateBookVisibilityHandler(String ean, boolean isBookVisible) {
            mEan = ean;
            mIsBookVisible = isBookVisible;
        }

        @Override
        public void handleError(BnCloudRequestStatus status) {
            // Revert the local change the cloud did not take
            CommunityHelper.updatePrivacySettings(CommunitySettingsActivity.this, mEan, !mIsBookVisible);
            SocialUtil.showErrorActivity(CommunitySettingsActivity.this, status);
        }

        @Override
        public void handleResults(boolean isSuccess) {
            // A refusal reverts the row and shows a short toast rather than the error screen used
            // for request errors.
            if (!isSuccess) {
                // Revert the local change the cloud did not take
                CommunityHelper.updatePrivacySettings(CommunitySettingsActivity.this, mEan, !mIsBookVisible);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(CommunitySettingsActivity.this, R.string.error_conn_message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Reverts the global flag when the cloud does not apply it, writing the inverse of
     * mIsVisibleToOthers to preferences and the UI. Example: the user turns visibility on (true),
     * the update fails, and preferences, the switch and the field all go back to false.
     */
    private class UpdatePrivacyCallbackHandler extends CommunityHelper.SetPrivacyCallbackHandler {
        @Override
        public void handleError(BnCloudRequestStatus status) {
            SocialUtil.showErrorActivity(CommunitySettingsActivity.this, status);
            // Revert the local setting and the UI, as for a refused update
            updateLocalPrivacySettings(PREF_PRIVACY_SETTINGS_KEY, !mIsVisibleToOthers);
            runOnUiThread(new Runnable() {
                public void run() {
                    updatePrivacySettingUI(!mIsVisibleToOthers);
                }
            });
        }

        @Override
        public void handleResults(boolean isSuccess) {
            if (!isSuccess) {
                // Revert the local setting when the cloud update fails
                updateLocalPrivacySettings(PREF_PRIVACY_SETTINGS_KEY, !mIsVisibleToOthers);

                // Revert UI changes on error
                runOnUiThread(new Runnable() {
                    public void run() {
                        updatePrivacySettingUI(!mIsVisibleToOthers);
                        Toast.makeText(CommunitySettingsActivity.this, R.string.error_conn_message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Submits the request on a new thread so onCreate returns at once; the returned id is kept for
     * the handler's cancel check and for onDestroy.
     */
    private void fetchBookStatus() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    mFetchBookRequestId = CommunityApplication.getGPBRequestHelper().submit(
                            CommunityHelper.createBookStatusRequest(), new GetBookStatusHandler());
                } catch (ServiceUnavailableException ex) {
                    Log.e(TAG, "Service not available", ex);
                    // Shows the error and closes, as a failed fetch does
                    new GetBookStatusHandler().handleError(null);
                }
            }
        }).start();
    }

    /**
     * commit writes synchronously and returns once stored, which suits the worker threads and
     * callbacks that call this.
     */
    private void updateLocalPrivacySettings(String key, boolean isVisibleToOthers) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, isVisibleToOthers);
        editor.commit();
    }

    /**
     * One worker thread does the local database write and the submission; when the service is
     * unavailable the same revert path as a refused request runs.
     */
    private void updateBookVisibility(final String ean, final boolean isVisibleToOthers) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The local database is updated before the cloud request and is reverted if
                    // the request fails.
                    CommunityHelper.updatePrivacySettings(CommunitySettingsActivity.this, ean, isVisibleToOthers);
                    CommunityApplication.getGPBRequestHelper().submit(
                            CommunityHelper.createUpdateBookStatusRequest(ean, isVisibleToOthers), new UpdateBookVisibilityHandler(ean, isVisibleToOthers));
                } catch (ServiceUnavailableException ex) {
                    Log.e(TAG, "Service not available", ex);
                    new UpdateBookVisibilityHandler(ean, isVisibleToOthers).handleResults(false);
                }
            }
        }).start();
    }

    /**
     * The flag is stored before the request so the cached value matches the switch while the
     * request is pending; UpdatePrivacyCallbackHandler undoes it on failure.
     */
    private void updatePrivacySetting(final boolean isVisibleToOthers) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Update settings locally
                    updateLocalPrivacySettings(PREF_PRIVACY_SETTINGS_KEY, isVisibleToOthers);

                    // Update settings on cloud now
                    CommunityApplication.getGPBRequestHelper().submit(
                            CommunityHelper.createUpdatePrivacyRequest(isVisibleToOthers), new UpdatePrivacyCallbackHandler());
                } catch (ServiceUnavailableException ex) {
                    Log.e(TAG, "Service not available", ex);
                    // Reverted as for a refused update
                    new UpdatePrivacyCallbackHandler().handleResults(false);
                }
            }
        }).start();
    }

    /**
     * A touch-down outside the root view closes the screen like a dismissed dialog; all other
     * events are reported as unhandled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Out of window bounds detected?
            if (isOutOfBounds(event)) {
                finish();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Compares the touch point with the root view's hit rectangle, edges counting as inside.
     * Example: bounds (0,0)-(400,600) and a touch at y=650 is outside, so the screen closes.
     */
    private boolean isOutOfBounds(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        Rect bounds = new Rect();
        findViewById(R.id.root).getHitRect(bounds);
        return (x < bounds.left || x > bounds.right || y < bounds.top || y > bounds.bottom);
    }
}
