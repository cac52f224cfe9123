/*
 * Checks that pausing and stopping NookCommunityActivity starts FeedCacheService, and that the
 * service trims the local feed cache. After the trim, the cache keeps the newest 50 of the user's
 * items and the newest 50 of other accounts' items. Rows are inserted through the client content
 * URI, and the service intent is taken from the activity's shadow. handleIntent then runs the
 * service on the test thread, and aggregate queries read the counts back.
 */
package com.bn.nook.community.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.bn.cloud.StandInWorld;
import com.bn.nook.community.NookCommunityActivity;
import com.bn.nook.db.SocialFeed;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FeedCacheServiceTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Count and oldest time of the cached items the selection picks. */
    private long[] countAndOldest(String selection) {
        Cursor c = ctx.getContentResolver().query(SocialFeed.CONTENT_URI_CLIENT,
                new String[] { "count(*)", "min(feed_post_timestamp)" }, selection, null, null);
        c.moveToFirst();
        long[] result = { c.getLong(0), c.getLong(1) };
        c.close();
        return result;
    }

    @Test
    public void leavingTheCommunityScreenKeepsTheNewestFiftyOfTheUsersAndOfFriendsItems() throws Exception {
        StandInWorld.get().put("feed", new JSONArray()); // the cloud adds no items of its own
        ActivityController<NookCommunityActivity> app = Robolectric.buildActivity(NookCommunityActivity.class).setup();
        // the device's cache holds 60 of the user's (1001) items and 55 of friends' items
        for (int i = 1; i <= 115; i++) {
            ContentValues v = new ContentValues();
            // Rows 1 to 60 belong to account 1001; rows 61 to 115 get 1002 + i % 3, which spreads
            // them over 1002, 1003 and 1004.
            v.put("feed_account_id", i <= 60 ? 1001 : 1002 + i % 3);
            // The user's timestamps run 1 to 60 and the others' run 1 to 55. After the newest 50
            // of each are kept, the oldest kept are 60 - 49 = 11 and 55 - 49 = 6.
            v.put("feed_post_timestamp", i <= 60 ? i : i - 60);
            ctx.getContentResolver().insert(SocialFeed.CONTENT_URI_CLIENT, v);
        }
        // Leaving the screen starts the service; Robolectric records the intent but does not run
        // the service.
        app.pause().stop();
        Intent started = shadowOf(app.get()).getNextStartedService();
        assertEquals(FeedCacheService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the trim on this thread, so the queries below see its result.
        Robolectric.buildIntentService(FeedCacheService.class, started).create().handleIntent();

        long[] mine = countAndOldest("feed_account_id=1001");
        long[] friends = countAndOldest("feed_account_id<>1001");
        assertEquals(50, mine[0]);
        assertEquals(11, mine[1]);
        assertEquals(50, friends[0]);
        assertEquals(6, friends[1]);
    }
}
