/*
 * Runs NookCommunityActivity against the cloud data in StandInWorld and checks the friends' feed
 * tab held by Feeds. It covers the order and wording of rows, the taps that open a friend's feed,
 * product details and the shop, and expanding a long message. It also covers an item with no book
 * and paging through a loading row. Feeds.mFeedCacheMap keeps fetched feeds across activity
 * instances, so it is cleared before each test and again wherever a test needs a fresh fetch. The
 * static waitFor and text helpers are also used by MyProfileTest.
 */
package com.bn.nook.community.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bn.cloud.StandInWorld;
import com.bn.nook.community.NookCommunityActivity;
import com.bn.nook.community.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    /**
     * The application's shadow records the activities that the rows' click handlers start.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * startFeedsTab sets this field and row reads it; each new start replaces it.
     */
    private ListView list;

    /** A new device process: no feed is cached yet. */
    @Before
    public void freshProcess() {
        // Without this clear, a feed stored by an earlier test would be listed without a fetch,
        // and the counts could differ.
        Feeds.mFeedCacheMap.clear();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop polls up to 1000 times, sleeping 20 ms and running main-looper tasks each
        // round, about 20 s in all. It then asserts the condition, so a timeout fails the test
        // rather than passing silently.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // A null convertView gives a freshly inflated row, so clicks on one row object leave rows
        // read later untouched.
        return list.getAdapter().getView(position, null, list);
    }

    private void startFeedsTab(int expectedCount) throws InterruptedException {
        NookCommunityActivity activity = Robolectric.buildActivity(NookCommunityActivity.class).setup().get();
        list = ((Feeds) activity.findViewById(R.id.feeds)).getListView();
        // The count includes a loading row while more pages remain, so 51 means 50 items plus the
        // loading row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == expectedCount);
    }

    @Test
    public void friendsFeedListsNewestFirstAndOpensFriendBookAndShop() throws Exception {
        // Ten rows with no loading row means the whole feed fits on one page.
        startFeedsTab(10);
        String[] messages = { "Blake Turner recommended this - 15 minutes ago",
                "Blake Turner recommended this privately to you", "Casey Morgan rated this - 4 hours ago",
                "Casey Morgan reviewed this - 10 hours ago", "Dana Kim shared a quote - 1 day ago",
                "Blake Turner shared a quote privately with you", "Dana Kim is 42% through this - 2 days ago",
                "Casey Morgan liked this - 3 days ago", "Casey Morgan liked this - 6 days ago",
                "Dana Kim reviewed this - 6 days ago" };
        for (int i = 0; i < messages.length; i++) {
            assertEquals(messages[i], text(row(i), R.id.feed_message));
        }
        View first = row(0);
        assertEquals("A quiet, lovely book. Recommended to everyone.", text(first, R.id.friend_message));
        assertEquals("The Glass Garden", text(first, R.id.title));
        assertEquals("$10.99", text(first, R.id.purchase_button));
        // The third row is a rating of 4 stars, and a delta of 0 demands the exact value.
        assertEquals(4f, ((RatingBar) row(2).findViewById(R.id.rating)).getRating(), 0f);

        first.findViewById(R.id.picture).performClick();
        Intent friend = app.getNextStartedActivity();
        assertEquals("com.bn.nook.community.SingleFriendFeedActivity", friend.getComponent().getClassName());
        // The friend screen receives the poster's id, name and picture address as extras.
        assertEquals(1002L, friend.getLongExtra("id", 0));
        assertEquals("Blake Turner", friend.getStringExtra("name"));
        assertEquals("http://localhost:8080/pictures/1002.jpg", friend.getStringExtra("picture"));
        first.findViewById(R.id.cover).performClick();
        // Tapping the cover opens product details for the item's EAN.
        assertEquals("9780000000073", app.getNextStartedActivity().getStringExtra("product_details_ean"));

        View free = row(9);
        // A zero price shows Free, yet its button still starts the shop purchase action with the
        // EAN.
        assertEquals("Free", text(free, R.id.purchase_button));
        free.findViewById(R.id.purchase_button).performClick();
        Intent shop = app.getNextStartedActivity();
        assertEquals("com.encore.intent.action.shop.purchase", shop.getAction());
        assertEquals("9780000000134", shop.getStringExtra("product_details_ean"));
        // Collapsed, the row shows 450 characters of the 497-character message. Expand shows all
        // 497 and swaps which button is visible; collapse returns to 450.
        assertEquals(450, text(free, R.id.friend_message_more).length());
        free.findViewById(R.id.expand).performClick();
        assertEquals(497, text(free, R.id.friend_message_more).length());
        assertEquals(View.VISIBLE, free.findViewById(R.id.collapse).getVisibility());
        free.findViewById(R.id.collapse).performClick();
        assertEquals(450, text(free, R.id.friend_message_more).length());
        assertEquals(View.VISIBLE, free.findViewById(R.id.expand).getVisibility());
    }

    @Test
    public void anItemWithNoBookIsStoredAndListedWithTheOthers() throws Exception {
        startFeedsTab(10);
        // This item type carries no EAN. Its current time makes it the newest item, so it sorts
        // first.
        StandInWorld.get().getJSONArray("feed").put(new JSONObject().put("type", "FACEBOOK_LIKE_EXTERNAL")
                .put("account_id", 1003).put("text1", "Liked a page on the web").put("time", System.currentTimeMillis()));
        Feeds.mFeedCacheMap.clear(); // the cached feed has expired
        // The list now has 11 rows: the new item plus the ten before it.
        startFeedsTab(11);
        assertEquals("Liked a page on the web", text(row(0), R.id.friend_message));
        assertEquals("The Glass Garden", text(row(1), R.id.title));
    }

    /** Blake posts 50 older ratings, so the friends' feed holds 60 items: two pages of 50. */
    private static void blakeRatesFiftyOlderBooks() throws Exception {
        for (int i = 0; i < 50; i++) {
            // The ratings are 10 to 59 days old, older than every existing item, so they fill the
            // end of the list.
            StandInWorld.get().getJSONArray("feed").put(new JSONObject().put("type", "RATE").put("account_id", 1002)
                    .put("ean", "9780000000028").put("rating", 2).put("time", System.currentTimeMillis() - 86400000L * (10 + i)));
        }
    }

    @Test
    public void loadingRowFetchesTheNextPageAndTheLastPageHasNone() throws Exception {
        blakeRatesFiftyOlderBooks();
        // The first page holds 50 items plus the loading row.
        startFeedsTab(51);
        ListAdapter adapter = list.getAdapter();
        // Getting the view for the loading row is what asks for the next page.
        assertEquals("Loading...", text(row(50), R.id.loading));
        // The last page brings 10 more items and no loading row, so the count is 60, not 61.
        waitFor(() -> adapter.getCount() == 60);
        // The oldest item, 59 days old, reads as 2 months ago.
        assertEquals("Blake Turner rated this - 2 months ago", text(row(59), R.id.feed_message));
    }

    @Test
    public void reopenedWithinTheCacheLifeTheLoadingRowBringsPageTwo() throws Exception {
        blakeRatesFiftyOlderBooks();
        startFeedsTab(51);
        String first = text(row(0), R.id.feed_message);
        startFeedsTab(51); // opened again: the stored rows, without a fetch
        ListAdapter adapter = list.getAdapter();
        row(50); // scrolled to the loading row
        waitFor(() -> adapter.getCount() == 60);
        // Page two is appended after the stored rows, so the first row is unchanged.
        assertEquals(first, text(row(0), R.id.feed_message));
    }
}
