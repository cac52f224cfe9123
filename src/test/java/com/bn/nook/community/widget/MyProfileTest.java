/*
 * Checks the profile tab of NookCommunityActivity. It reads the user's name, the account, the
 * picture address stored in preferences, the counts and the user's own feed. It then checks that
 * the friend and owned-book counts follow later changes to the contacts and media providers. The
 * second test shuts down the application's request helper so the first fetch fails and shows zero.
 * It then sets a new helper by reflection and calls updateAllData to fetch again.
 */
package com.bn.nook.community.widget;

import static com.bn.nook.community.widget.FeedsTest.text;
import static com.bn.nook.community.widget.FeedsTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore$Docs;
import android.widget.ListView;

import com.bn.nook.community.NookCommunityActivity;
import com.bn.nook.community.R;
import com.bn.nook.community.SharedPreferencesHelper;
import com.bn.nook.community.core.CommunityApplication;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.GPBRequestHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A new device process: no feed is cached yet. */
    @Before
    public void freshProcess() {
        // Without this clear, a feed cached by an earlier test would be shown and no fetch would
        // be made.
        Feeds.mFeedCacheMap.clear();
    }

    /**
     * The row is a locker product; sample is 0 for a bought book and 1 for a sample.
     */
    private static ContentValues book(String ean, int sample) {
        ContentValues v = new ContentValues();
        v.put("ean", ean);
        v.put("product_type", 1);
        v.put("lending_state", 0);
        v.put("isSample", sample);
        return v;
    }

    @Test
    public void profileShowsUserCountsAndOwnFeedAndCountsFollowChanges() throws Exception {
        NookCommunityActivity activity = Robolectric.buildActivity(NookCommunityActivity.class).setup().get();
        activity.findViewById(R.id.tab_profile).performClick();
        MyProfile profile = (MyProfile) activity.findViewById(R.id.my_profile);
        ListView feed = profile.getUserFeeds().getListView();
        // Polling until the recommended count reads 2 shows that the profile fetch has finished,
        // not just the layout.
        waitFor(() -> feed.getAdapter() != null && "2".equals(text(profile, R.id.books_recommended_count)));

        assertEquals("Alex Reader", text(profile, R.id.user_name));
        assertEquals("Account: alex.reader@example.com", text(profile, R.id.user_account));
        assertEquals("http://localhost:8080/pictures/1001.jpg", SharedPreferencesHelper.getProfileData(ctx).get("profile_picture"));
        assertEquals("Books Recommended", text(profile, R.id.books_recommended));
        // The user has three friends before the address-book change below.
        assertEquals("3", text(profile, R.id.friends_count));
        assertEquals("5", text(profile, R.id.books_owned_count));
        String[] messages = { "You recommended this - 1 hour ago", "You recommended this privately to Blake Turner",
                "You rated this - 1 day ago", "You are 75% through this - 1 day ago" };
        // Only the user's own items are listed: four, newest first.
        assertEquals(messages.length, feed.getAdapter().getCount());
        for (int i = 0; i < messages.length; i++) {
            assertEquals(messages[i], text(feed.getAdapter().getView(i, null, feed), R.id.feed_message));
        }

        // Evan becomes a friend in the address book
        ContentValues evan = ContactsProviderUtil.prepareEmailValues(Collections.singletonList("evan.park@example.com"));
        evan.put("luid", "abc-new");
        evan.put("social_flag", 129);
        evan.put("friend_status", ContactsProviderUtil.FriendStatus.FRIEND);
        evan.put("friend_email", "evan.park@example.com");
        ctx.getContentResolver().insert(ContactsProviderUtil.CONTACTS_CONTENT_URI, evan);
        // The friend count rises from 3 to 4 with no tap, so the profile follows the contacts
        // provider.
        waitFor(() -> "4".equals(text(profile, R.id.friends_count)));

        // a book and a sample are downloaded into the locker
        ctx.getContentResolver().insert(MediaStore$Docs.Products.INTERNAL_CONTENT_URI, book("9780000000103", 0));
        ctx.getContentResolver().insert(MediaStore$Docs.Products.INTERNAL_CONTENT_URI, book("9780000000110", 1));
        // The post-download broadcast is what makes the owned count be read again.
        ctx.sendBroadcast(new Intent(PlatformIface.getImpl().DownloadConsts.ACTION_POST_DOWNLOAD_BROADCAST));
        // The count goes 5 + 1 = 6: the bought book adds one and the sample does not.
        waitFor(() -> "6".equals(text(profile, R.id.books_owned_count)));
    }

    @Test
    public void profileFetchFailingToSubmitIsTriedAgainOnTheNextRefresh() throws Exception {
        // With the helper shut down, the profile request cannot be submitted.
        CommunityApplication.getGPBRequestHelper().shutdown(); // the cloud request service is unavailable
        NookCommunityActivity activity = Robolectric.buildActivity(NookCommunityActivity.class).setup().get();
        activity.findViewById(R.id.tab_profile).performClick();
        MyProfile profile = (MyProfile) activity.findViewById(R.id.my_profile);
        ListView feed = profile.getUserFeeds().getListView();
        // An adapter set with a recommended count of 0 shows that the failed attempt has finished.
        waitFor(() -> feed.getAdapter() != null && "0".equals(text(profile, R.id.books_recommended_count)));

        // the service is back, and the cached feed has expired
        ReflectionHelpers.setStaticField(CommunityApplication.class, "sGPBRequestHelper", new GPBRequestHelper(ctx));
        Feeds.mFeedCacheMap.clear();
        // updateAllData repeats the fetch that failed, and the count then reaches the 2 seen in
        // the first test.
        profile.updateAllData();
        waitFor(() -> "2".equals(text(profile, R.id.books_recommended_count)));
    }
}
