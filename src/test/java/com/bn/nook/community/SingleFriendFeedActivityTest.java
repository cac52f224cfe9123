/*
 * Opens SingleFriendFeedActivity for one account and checks both outcomes of its feed fetch. On
 * success the header shows the name and the list holds only that account's items, in order. On
 * failure the error text is shown in place of the list. The open helper passes the id, name and
 * picture extras, then polls until the list has an adapter or the time runs out.
 */
package com.bn.nook.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SingleFriendFeedActivityTest {

    /**
     * The helper makes up to 200 rounds of a 20 ms sleep plus a main-looper idle and stops early
     * once an adapter is set. It never asserts, so the failing-fetch test can still inspect the
     * error view after a fetch that sets no adapter.
     */
    private Activity open(long id, String name) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleFriendFeedActivity.class)
                .putExtra("id", id).putExtra("name", name).putExtra("picture", "http://localhost:8080/pictures/" + id + ".jpg");
        Activity activity = Robolectric.buildActivity(SingleFriendFeedActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    @Test
    public void headerThenOnlyThatFriendsItems() throws Exception {
        Activity activity = open(1003, "Casey Morgan");
        assertEquals("Casey Morgan", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // This account's feed has four items; items posted by other accounts are left out.
        assertEquals(4, list.getAdapter().getCount());
        String[] messages = { "Casey Morgan rated this - 4 hours ago", "Casey Morgan reviewed this - 10 hours ago",
                "Casey Morgan liked this - 3 days ago", "Casey Morgan liked this - 6 days ago" };
        for (int i = 0; i < messages.length; i++) {
            // A null convertView builds a fresh row each time, so each check reads the row for its
            // own position.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(messages[i], ((TextView) row.findViewById(R.id.feed_message)).getText().toString());
            if (i == 0) {
                // already this friend's feed: a tap on the picture opens nothing
                row.findViewById(R.id.picture).performClick();
                assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            }
        }
    }

    @Test
    public void failedFetchShowsTheErrorText() throws Exception {
        // 1005 is not the user's friend: the cloud refuses that feed
        Activity activity = open(1005, "Evan Park");
        TextView empty = (TextView) activity.findViewById(R.id.generic_no_results);
        assertEquals("Could not load activity.", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The list is hidden rather than shown empty; the check accepts either GONE or INVISIBLE.
        assertTrue(activity.findViewById(android.R.id.list).getVisibility() != View.VISIBLE);
    }
}
