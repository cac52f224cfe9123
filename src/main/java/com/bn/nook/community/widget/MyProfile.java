/*
 * Shows the signed-in user's profile header (picture, display name, account email, and counts of
 * recommended books, friends and owned books) above a UserFeeds list. GetDataTask builds the
 * header from local sources: account details from the authentication manager, counts from content
 * providers, and picture URL and recommend count from shared preferences. When the feed reloads
 * from offset 0 while connected, a server profile request supplies a fresh picture URL and
 * recommend count and stores both for later local reads. Both paths end in initViews on the UI
 * thread, which stores mProfileData. After that, friend and owned-book counts can be refreshed one
 * at a time on background threads that post back through mHandler.
 */
package com.bn.nook.community.widget;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore$Docs;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.IAuthenticationRequestHandler;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.community.SocialActivity;
import com.bn.nook.community.CommunityHelper;
import com.bn.nook.community.R;
import com.bn.nook.community.SharedPreferencesHelper;
import com.bn.nook.community.core.CommunityApplication;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.model.ContactInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.widget.ContactView;

import java.util.Map;

/**
 * Shows the user's profile data and feeds.
 */

public class MyProfile extends CommunityLayout {

    private static final String TAG = MyProfile.class.getSimpleName();

    /**
     * Only row counts are needed from these queries, so both project just the _id column.
     */
    private static final String[] CONTACTS_PROJECTION = new String[] { "_id", };

    private static final String[] MEDIA_PROJECTION = new String[] { "_id", };

    /**
     * What codes for mHandler; the three values only need to be distinct.
     */
    private static final int MSG_UPDATE_PRODUCT_COUNT = 100;

    private static final int MSG_UPDATE_FRIEND_COUNT = 110;

    private static final int MSG_FETCH_RESPONSE_DONE = 120;

    /**
     * Null until the first initViews; the count-update methods and both count handler cases do
     * nothing while it is null.
     */
    private ProfileData mProfileData;

    private UserFeeds mFeeds;

    /**
     * Set by fetchProfileData and cleared when MSG_FETCH_RESPONSE_DONE is handled, including after
     * a request error.
     */
    private boolean mIsLoadingData;

    /**
     * Created with no Looper argument, so messages are handled on the thread that constructs the
     * view, where results computed elsewhere are applied.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {

            case MSG_UPDATE_PRODUCT_COUNT: {
                if (mProfileData != null) {
                    // arg1 holds the count computed on the thread started by updateBookOwnedCount;
                    // both the stored value and the text are updated.
                    mProfileData.ownedBookCount = msg.arg1;
                    updateBookOwnedDisplay(mProfileData.ownedBookCount);
                }
                break;
            }

            case MSG_UPDATE_FRIEND_COUNT: {
                if (mProfileData != null) {
                    // arg1 holds the count computed on the thread started by updateFriendCount.
                    mProfileData.friendCount = msg.arg1;
                    updateFriendCountDisplay(mProfileData.friendCount);
                }
                break;
            }

            case MSG_FETCH_RESPONSE_DONE: {
                // A null obj comes from handleError, whose own GetDataTask fills the views; the
                // flag is still cleared so a later offset-0 change can fetch again.
                if (msg.obj != null) {
                    initViews((ProfileData) msg.obj);
                }
                mIsLoadingData = false;
                break;
            }

            }
        };
    };

    /**
     * Basic Constructor.
     */
    public MyProfile(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.layout_my_profile, this,
                true);
        
        // Clear cached profile pic
        clearProfilePictureCache();

        mFeeds = (UserFeeds) findViewById(R.id.feeds);
        mFeeds.setOnFeedChangeListener(new Feeds.OnFeedChangeListener() {

            @Override
            public void onChange(int startOffset) {
                Log.v(TAG, "OnFeedChangeListener -- onChange: " + startOffset);
                // Only a reload from the top of the feed while connected triggers a server fetch;
                // nonzero offsets do not.
                if (startOffset == 0 && SocialUtil.isConnected(getContext())) {
                    // force a fetch of the profile data from the server
                    fetchProfileData();
                }
            }
        });
    }

    /**
     * Initialize the display
     */
    public void init(IBnCloudRequestHandler requestHandler) {
        // initialize the data
        updateProfile();
        // initialize the feeds
        mFeeds.init(requestHandler);
    }

    /**
     * Force a refresh of all the data without resetting requestHandler.
     */
    public void updateAllData() {
        // update profile data
        updateProfile();
        // update feed data
        mFeeds.updateFeeds();
    }

    /**
     * Reads only local sources; each call starts a new task, and each task ends in its own
     * initViews.
     */
    private void updateProfile() {
        // update profile data asynchronously
        GetDataTask task = new GetDataTask();
        task.execute();
    }

    private void clearProfilePictureCache() {
        // Offline, the cache is left as it is; otherwise the cache entry for the picture URL
        // stored in preferences is cleared.
        if (SocialUtil.isConnected(getContext())) {
            @SuppressWarnings("unchecked")
            Map<String, String> profileData = (Map<String, String>) SharedPreferencesHelper
                    .getProfileData(getContext());
            if (profileData != null) {
                String profilePictureUrl = profileData.get(SharedPreferencesHelper.ProfilePreferences.PREF_PROFILE_PICTURE);
                ContactView.clearCache(profilePictureUrl);
            }
        }
    }
    
    private void initViews(ProfileData profileData) {
        // Stored first, so later count messages through mHandler have an object to update.
        mProfileData = profileData;
        // init contact (profile) image, name and account
        ContactView view = (ContactView) findViewById(R.id.picture);

        // Initial image
        ContactInfo contactInfo = new ContactInfo.Builder()
                .pictureUrl(profileData.photoUrl)
                .create();
        view.setContactInfo(contactInfo);

        // Name
        TextView name = (TextView) findViewById(R.id.user_name);
        name.setText(profileData.userName);

        // Account
        TextView account = (TextView) findViewById(R.id.user_account);
        account.setText(String.format(this.getResources().getString(
                R.string.user_account), profileData.userAccount));

        // recommended
        TextView recommended = (TextView) findViewById(R.id.books_recommended);

        TextView recommendedCount = (TextView) findViewById(R.id.books_recommended_count);

        int recommendedBookRes = R.string.book_recommended;
        // Plural only above one: a count of 0 or 1 uses the singular string, 2 and up the plural.
        if (profileData.recommendedBookCount > 1) {
            recommendedBookRes = R.string.books_recommended;
        }
        recommended.setText(recommendedBookRes);
        recommendedCount.setText(String.valueOf(profileData.recommendedBookCount));

        updateFriendCountDisplay(profileData.friendCount);
        updateBookOwnedDisplay(profileData.ownedBookCount);
    }

    private void fetchProfileData() {
        // Only one profile request is in flight at a time. The flag is cleared when
        // MSG_FETCH_RESPONSE_DONE is handled, or when the request cannot be submitted.
        if (mIsLoadingData) {
            return;
        }
        try {
            mIsLoadingData = true;
            // GetProfileInfoHandler posts MSG_FETCH_RESPONSE_DONE from both its result and its
            // error path.
            CommunityApplication.getGPBRequestHelper().submit(
                    CommunityHelper.createProfileInfoRequest(),
                    new GetProfileInfoHandler());
        } catch (ServiceUnavailableException e) {
            Log.e(TAG, "Service not available", e);
            mIsLoadingData = false;
        }
    }

    /**
     * Callback for the server profile request; neither path sets views itself, and both finish by
     * posting to mHandler.
     */
    private class GetProfileInfoHandler extends
            CommunityHelper.GetProfileInfoCallbackHandler {

        @Override
        public void handleError(BnCloudRequestStatus status) {
            // fall back to local version
            GetDataTask task = new GetDataTask();
            task.execute();
            Message msg = mHandler.obtainMessage(MSG_FETCH_RESPONSE_DONE, null);
            mHandler.sendMessage(msg);
        }

        @Override
        public void handleResults(SocialActivity.SocialUserActivityResponseV1 responseData) {            
            // get data from local and gpb
            String userName = getUserName(getContext());
            String userAccount = getUserAccount(getContext());
            int ownedBookCount = getOwnedProductCount(getContext());
            int friendCount = getFriendCount(getContext());
            // Account details and local counts come from the same helpers GetDataTask uses; only
            // the picture URL and recommend count come from the response, and both are stored
            // below so later local reads see them.
            String photoUrl = responseData.getProfileUrl();
            
            // Sum of the two recommend counts in the response, for example 2 to friends plus 3
            // public gives 5.
            int recommendedBookCount = responseData.getRecommendFriend() + responseData.getRecommendPublic();

            // save URL to preference
            SharedPreferencesHelper.setProfileData(getContext(), SharedPreferencesHelper.ProfilePreferences.PREF_PROFILE_PICTURE, photoUrl);
            // save recommend count
            SharedPreferencesHelper.setProfileData(getContext(), SharedPreferencesHelper.ProfilePreferences.PREF_RECOMMEND_COUNT, String.valueOf(recommendedBookCount));
            
            // isFetched is true only on this server path; GetDataTask builds its data with false.
            ProfileData profileData = new ProfileData(userName, userAccount,
                    photoUrl, ownedBookCount, recommendedBookCount, friendCount, true);

            Message msg = mHandler.obtainMessage(MSG_FETCH_RESPONSE_DONE,
                    profileData);
            mHandler.sendMessage(msg);
        }
    }
    
    private class GetDataTask extends
            AsyncTask<Void, ProfileData, ProfileData> {

        /**
         * Runs off the UI thread: authentication lookups, two provider queries and a preferences
         * read.
         */
        @Override
        protected ProfileData doInBackground(Void... params) {
            // get data
            String userName = getUserName(getContext());
            String userAccount = getUserAccount(getContext());
            int ownedBookCount = getOwnedProductCount(getContext());
            int friendCount = getFriendCount(getContext());

            // get profile picture and recommended book count from preferences
            @SuppressWarnings("unchecked")
            Map<String, String> profileData = (Map<String, String>) SharedPreferencesHelper
                    .getProfileData(getContext());
            String photoUrl = profileData.get(SharedPreferencesHelper.ProfilePreferences.PREF_PROFILE_PICTURE);
            int recommendedBookCount = 0;
            // When no count has been stored, recommendations show as 0; handleResults stores the
            // count as a decimal string, which Integer.valueOf parses back.
            if (profileData.containsKey(SharedPreferencesHelper.ProfilePreferences.PREF_RECOMMEND_COUNT)) {
                recommendedBookCount = Integer.valueOf(profileData
                        .get(SharedPreferencesHelper.ProfilePreferences.PREF_RECOMMEND_COUNT));
            }
            return new ProfileData(userName, userAccount,
                    photoUrl, ownedBookCount, recommendedBookCount,
                    friendCount, false);
        }

        @Override
        protected void onPostExecute(ProfileData data) {
            // Runs on the UI thread, so views are set directly rather than through mHandler.
            initViews(data);
        }
    }

    /**
     * Snapshot passed from background work to initViews; ownedBookCount and friendCount are later
     * overwritten in place by the handler.
     */
    private static class ProfileData {

        String userName;
        String userAccount;
        String photoUrl;

        int ownedBookCount;
        int recommendedBookCount;
        int friendCount;
        boolean isFetched;
        
        public ProfileData(String userName, String userAccount, String photoUrl, int ownedBooks, int recommendedBooks, 
                 int friendCount, boolean isFetched) {
            this.userName = userName;
            this.userAccount = userAccount;
            this.photoUrl = photoUrl;
            this.ownedBookCount = ownedBooks;
            this.recommendedBookCount = recommendedBooks;
            this.friendCount = friendCount;
            this.isFetched = isFetched;
        }
    }

    /**
     * Counts friend rows in the contacts provider using the selection from NookFriends; a null
     * cursor counts as 0, and the cursor is closed once counted.
     */
    private static int getFriendCount(Context context) {
        Cursor cursor = context.getContentResolver().query(
                ContactsProviderUtil.CONTENT_URI_CLIENT, CONTACTS_PROJECTION,
                NookFriends.SELECTION_CRITERIA_FRIENDS, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public void updateFriendCount() {
        if (mProfileData != null) {
            // Skipped before the first initViews; the provider query runs on a new thread and the
            // result reaches the view through MSG_UPDATE_FRIEND_COUNT.
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    Message msg = Message.obtain(mHandler, MSG_UPDATE_FRIEND_COUNT);
                    msg.arg1 = MyProfile.getFriendCount(getContext());
                    mHandler.sendMessage(msg);
                    }
            }).start();
        }
    }
    
    private void updateFriendCountDisplay(int count) {
        TextView friends = (TextView) findViewById(R.id.friends);
        TextView friendCount = (TextView) findViewById(R.id.friends_count);

        // Plural unless exactly 1: both 0 and 2 friends use friends_count.
        friends.setText(count != 1 ? R.string.friends_count
                : R.string.friend_count);
        friendCount.setText(String.valueOf(count));
    }
    
    private void updateBookOwnedDisplay(int count) {
        TextView bookOwned = (TextView) findViewById(R.id.books_owned);
        TextView bookOwnedCount = (TextView) findViewById(R.id.books_owned_count);

        // Unlike the friend label, this uses the singular for 0 and 1 and the plural from 2 up.
        bookOwned.setText(count > 1 ? R.string.books_owned
                : R.string.book_owned);
        bookOwnedCount.setText(String.valueOf(count));
    }
    
    public static String getUserName(Context context) {
        IAuthenticationRequestHandler auth = AuthenticationManager
                .getAuthenticationManager(context);
        String firstName = auth.getUserData().getFirstName();
        String lastName = auth.getUserData().getLastName();

        return SocialUtil.buildDisplayName(firstName, lastName);
    }

    public static String getUserAccount(Context context) {

        IAuthenticationRequestHandler auth = AuthenticationManager
                .getAuthenticationManager(context);
        return auth.getUserData().getEmail();
    }

    private static int getOwnedProductCount(Context context) {

        // Counts only rows with product_type 1 that are not samples and whose lending_state is
        // none of the six listed states, so books in those lending states are left out.
        String selection = "product_type=1"
                + " AND "
                + "isSample<>1"
                + " AND "
                + "lending_state"
                + "<>"
                + Product.LENDING_STATE_PENDINGBORROW
                + " AND "
                + "lending_state"
                + "<>"
                + Product.LENDING_STATE_PENDINGVIEWED
                + " AND "
                + "lending_state"
                + "<>"
                + Product.LENDING_STATE_BORROWED
                + " AND "
                + "lending_state"
                + "<>"
                + Product.LENDING_STATE_RETURNED
                + " AND "
                + "lending_state"
                + "<>"
                + Product.LENDING_STATE_NULLIFIED
                + " AND "
                + "lending_state"
                + "<>"
                + Product.LENDING_STATE_EXPIRED;

        // Queries the media provider's internal products table; a null cursor counts as 0.
        Cursor cursor = context.getContentResolver().query(
                MediaStore$Docs.Products.INTERNAL_CONTENT_URI, MEDIA_PROJECTION,
                selection, null, null);

        int count = 0;

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public void updateBookOwnedCount() {
        if (mProfileData != null) {
            // Same pattern as updateFriendCount, posting MSG_UPDATE_PRODUCT_COUNT instead.
            new Thread(new Runnable() {
            
                @Override
                public void run() {
                    Message msg = Message.obtain(mHandler, MSG_UPDATE_PRODUCT_COUNT);
                    msg.arg1 = MyProfile.getOwnedProductCount(getContext());
                    mHandler.sendMessage(msg);
                }
            }).start();
        }
    }

    @Override
    public void cleanupTree() {
    }

    public void closeCursors() {
        mFeeds.closeCursors();
    }

    /**
     * Return the user feeds object
     */
    public UserFeeds getUserFeeds() {
        return mFeeds;
    }
}
