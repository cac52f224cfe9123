/*
 * Follows removing a friend from start to end. The test clears the static feed cache so that
 * launching the app fetches the feed, adds a feed item for each of two friend accounts, and opens
 * the first friend's lendable books so that friend book rows get stored. It then goes through
 * RemoveFriendActivity twice, once cancelled and once confirmed. count returns the number of rows
 * for a content URI and selection. The test uses it to check that only the removed friend's books
 * and feed items are deleted, while the other friend's feed is kept.
 */
package com.bn.nook.community;

import static com.bn.nook.community.AppTestSupport.lastStarted;
import static com.bn.nook.community.AppTestSupport.row;
import static com.bn.nook.community.AppTestSupport.rows;
import static com.bn.nook.community.AppTestSupport.startApp;
import static com.bn.nook.community.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.community.provider.CommunityProvider;
import com.bn.nook.community.widget.Feeds;
import com.bn.nook.db.SocialFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RemoveFriendActivityTest {

    private final Application ctx = RuntimeEnvironment.getApplication();

    /**
     * Passes a null projection and no selection arguments, so the selection must be a complete
     * literal clause such as friend_account_id=1002. The cursor is closed even if getCount throws.
     */
    private int count(Uri uri, String selection) {
        Cursor c = ctx.getContentResolver().query(uri, null, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void removeAsksThenDropsFriendWithCachedBooksAndFeed() throws Exception {
        ReflectionHelpers.<Map<?, ?>>getStaticField(Feeds.class, "mFeedCacheMap").clear(); // the launcher fetches the feed
        NookCommunityActivity app = startApp();
        waitFor(() -> count(SocialFeed.CONTENT_URI_CLIENT, null) > 0); // the friends' feed is in
        // Inserts one feed row per account id, so both the friend to remove (1002) and the one
        // kept (1003) have feed data, whatever the fetch returned.
        for (long account : new long[] { 1002, 1003 }) {
            ContentValues feedItem = new ContentValues();
            feedItem.put("feed_account_id", account);
            ctx.getContentResolver().insert(SocialFeed.CONTENT_URI_CLIENT, feedItem);
        }
        app.findViewById(R.id.tab_nook_friends).performClick();
        NookFriendsActivity friends = Robolectric.buildActivity(NookFriendsActivity.class, lastStarted(app))
                .setup().get();
        ListView list = friends.findViewById(android.R.id.list);
        row(list, "Blake Turner").findViewById(R.string.lend).performClick();
        // Builds the lend screen for that friend. The wait below polls until book rows for account
        // 1002 exist.
        Robolectric.buildActivity(FriendLendMeActivity.class, lastStarted(friends)).setup();
        waitFor(() -> count(CommunityProvider.FRIEND_BOOKS_CONTENT_URI, "friend_account_id=1002") > 0);
        friends.getWindow().getDecorView().dispatchWindowFocusChanged(true);

        // Recorded before the removal, so the later check proves that the other friend's feed
        // count did not change.
        int otherFriendsFeed = count(SocialFeed.CONTENT_URI_CLIENT, "feed_account_id=1003");
        row(list, "Blake Turner").findViewById(R.string.remove_friend).performClick();
        Intent ask = lastStarted(friends);
        // The same ask intent builds two instances in turn: the first is cancelled, and the second
        // confirms the removal.
        RemoveFriendActivity cancelled = Robolectric.buildActivity(RemoveFriendActivity.class, ask).setup().get();
        assertEquals("Blake Turner", ((TextView) cancelled.findViewById(R.id.name)).getText().toString());
        // Cancel finishes the activity. The removal itself is only checked after the second
        // instance.
        cancelled.findViewById(R.id.button_cancel).performClick();
        assertTrue(cancelled.isFinishing());

        RemoveFriendActivity remove = Robolectric.buildActivity(RemoveFriendActivity.class, ask).setup().get();
        remove.findViewById(R.id.button_remove).performClick();
        assertTrue(remove.isFinishing());
        // The friends list updates asynchronously, so the test waits for the row to disappear
        // before checking the provider.
        waitFor(() -> !rows(list).contains("Blake Turner"));
        // Both the stored books and the feed rows for account 1002 are gone, while account 1003's
        // feed count and the other friend's row remain.
        assertEquals(0, count(CommunityProvider.FRIEND_BOOKS_CONTENT_URI, "friend_account_id=1002"));
        assertEquals(0, count(SocialFeed.CONTENT_URI_CLIENT, "feed_account_id=1002"));
        assertEquals(otherFriendsFeed, count(SocialFeed.CONTENT_URI_CLIENT, "feed_account_id=1003"));
        assertTrue(rows(list).contains("Casey Morgan"));
    }
}
