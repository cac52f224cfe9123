package com.bn.nook.community.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.bn.nook.db.SocialFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    public void keepsTheNewestFiftyOfTheUsersAndOfFriendsItems() {
        // the device's cache holds 60 of the user's (1001) items and 55 of friends' items
        for (int i = 1; i <= 115; i++) {
            ContentValues v = new ContentValues();
            v.put("feed_account_id", i <= 60 ? 1001 : 1002 + i % 3);
            v.put("feed_post_timestamp", i <= 60 ? i : i - 60);
            ctx.getContentResolver().insert(SocialFeed.CONTENT_URI_CLIENT, v);
        }
        Intent intent = new Intent(ctx, FeedCacheService.class);
        Robolectric.buildIntentService(FeedCacheService.class, intent).create().handleIntent();

        long[] mine = countAndOldest("feed_account_id=1001");
        long[] friends = countAndOldest("feed_account_id<>1001");
        assertEquals(50, mine[0]);
        assertEquals(11, mine[1]);
        assertEquals(50, friends[0]);
        assertEquals(6, friends[1]);
    }
}
