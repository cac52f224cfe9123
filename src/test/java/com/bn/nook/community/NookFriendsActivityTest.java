/*
 * Tests NookFriendsActivity. openFromFriendsTab starts the app, clicks the friends tab, and checks
 * through the package manager that the started intent resolves to NookFriendsActivity before
 * building it. The first test switches between the friends and pending categories, accepting and
 * cancelling requests. It uses abcSyncSent to check that accepting broadcasts a sync request for
 * the ABC category. The second test covers intents that open the screen on pending requests or on
 * a given list of new friends, including a null list that finishes at once. The third follows a
 * friend row to the lendable-books screen and to that friend's feed.
 */
package com.bn.nook.community;

import static com.bn.nook.community.AppTestSupport.lastStarted;
import static com.bn.nook.community.AppTestSupport.row;
import static com.bn.nook.community.AppTestSupport.rows;
import static com.bn.nook.community.AppTestSupport.startApp;
import static com.bn.nook.community.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.nook.community.adapter.FriendListAdapter;
import com.bn.nook.community.widget.NookFriends;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.social.common.SocialUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NookFriendsActivityTest {

    private final Application ctx = RuntimeEnvironment.getApplication();

    /** The Friends tab's intent, resolved through the manifest, opens the friends screen. */
    private NookFriendsActivity openFromFriendsTab() {
        NookCommunityActivity app = startApp();
        app.findViewById(R.id.tab_nook_friends).performClick();
        Intent intent = lastStarted(app);
        // The package manager must resolve the started intent to NookFriendsActivity, whether the
        // intent names the class or only an action.
        assertEquals(NookFriendsActivity.class.getName(),
                ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(NookFriendsActivity.class, intent).setup().get();
    }

    private boolean abcSyncSent() {
        // Scans every broadcast since the last clear for the sync action whose category extra
        // equals ABC_VALUE. A missing extra reads as 0.
        for (Intent i : shadowOf(ctx).getBroadcastIntents()) {
            if ("com.bn.nook.intent.action.do.sync".equals(i.getAction())
                    && i.getIntExtra("com.bn.intent.extra.do.sync.category", 0) == SyncCategoryType.ABC_VALUE) {
                return true;
            }
        }
        return false;
    }

    private static void click(ListView list, String name, int button) {
        // Clicks a button inside the named row, found by the string resource id used as its view
        // id.
        row(list, name).findViewById(button).performClick();
    }

    @Test
    public void friendsAndPendingCategoriesAcceptAndCancel() throws Exception {
        NookFriendsActivity a = openFromFriendsTab();
        ListView list = a.findViewById(android.R.id.list);
        // The friends category is shown on open, and the three names are checked in order.
        assertEquals(Arrays.asList("Blake Turner", "Casey Morgan", "Dana Kim"), rows(list));
        View blake = row(list, "Blake Turner");
        assertEquals("Lend", ((Button) blake.findViewById(R.string.lend)).getText().toString());
        assertNotNull(blake.findViewById(R.string.remove_friend));

        a.findViewById(R.id.category_pending).performClick();
        // Pending shows five children: the awaiting header, one request, the sent-invitations
        // header with its count of 2, and the two invitations.
        waitFor(() -> list.getChildCount() == 5);
        assertEquals(Arrays.asList("Awaiting confirmation", "Evan Park", "Sent invitations (2)", "Frankie Lee",
                "Riley Stone"), rows(list));
        assertEquals("Decline", ((TextView) row(list, "Evan Park").findViewById(R.string.decline)).getText().toString());

        // Clearing first lets abcSyncSent see only the broadcasts caused by accepting.
        shadowOf(ctx).clearBroadcastIntents();
        click(list, "Evan Park", R.string.accept);
        // Accepting takes the request and its header out of pending, leaving three children: the
        // sent header and two invitations.
        waitFor(() -> list.getChildCount() == 3);
        assertTrue(abcSyncSent());
        click(list, "Frankie Lee", R.string.cancel);
        click(list, "Riley Stone", R.string.cancel);
        TextView empty = a.findViewById(R.id.generic_no_results);
        // After both cancellations the list has no rows, and the empty view shows the no-pending
        // message.
        waitFor(() -> rows(list).isEmpty() && empty.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.no_pending_nook_friends), empty.getText().toString());

        a.findViewById(R.id.category_friends).performClick();
        // The accepted request now appears as a fourth friend, and switching categories hides the
        // empty view again.
        assertEquals(Arrays.asList("Blake Turner", "Casey Morgan", "Dana Kim", "Evan Park"), rows(list));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void openingActionsShowPendingOrNewFriends() {
        startApp();
        // The pending action opens with the pending category selected. The request is the second
        // row, after its header.
        NookFriendsActivity pending = Robolectric.buildActivity(NookFriendsActivity.class,
                new Intent("com.encore.intent.action.community.friends.pending")).setup().get();
        assertTrue(pending.findViewById(R.id.category_pending).isSelected());
        assertEquals("Evan Park", rows(pending.findViewById(android.R.id.list)).get(1));

        // The new-friends intent carries the contact ids to list. With a single id, only that
        // contact is shown, with its own description and the category bar GONE.
        Intent fb = SocialUtil.getLaunchNookFriendsActivityIntent(SocialUtil.INTENT_LAUNCH_NEW_FB_NOOK_FRIENDS_ACTIVITY,
                new ArrayList<>(Arrays.asList(ContactsProviderUtil.getContactIdByLuid(ctx, "abc-2"))));
        NookFriendsActivity newFriends = Robolectric.buildActivity(NookFriendsActivity.class, fb).setup().get();
        assertEquals(Arrays.asList("Casey Morgan"), rows(newFriends.findViewById(android.R.id.list)));
        assertEquals(newFriends.getString(R.string.new_fb_nook_friends_desc),
                ((TextView) newFriends.findViewById(R.id.nook_friends_desc)).getText().toString());
        assertEquals(View.GONE, newFriends.findViewById(R.id.categories).getVisibility());

        Intent none = SocialUtil.getLaunchNookFriendsActivityIntent(
                SocialUtil.INTENT_LAUNCH_NEW_NONFB_NOOK_FRIENDS_ACTIVITY, null);
        // A null id list makes the activity finish during create.
        assertTrue(Robolectric.buildActivity(NookFriendsActivity.class, none).create().get().isFinishing());

        // The only check here is that closeCursors returns without throwing after an empty
        // new-friends list.
        NookFriends noneShown = new NookFriends(newFriends, null); // new friends, none listed: nothing to close
        noneShown.setNewNookFriendsMode(FriendListAdapter.FriendListType.NEW_NONFB_NOOK_FRIENDS, new ArrayList<>());
        noneShown.closeCursors();
    }

    @Test
    public void friendRowOpensLendableBooksAndFeed() throws Exception {
        NookFriendsActivity a = openFromFriendsTab();
        ListView list = a.findViewById(android.R.id.list);

        click(list, "Blake Turner", R.string.lend);
        Intent lend = lastStarted(a);
        // The lend intent carries the friend's contact id, looked up by luid, under contact_id.
        assertEquals(ContactsProviderUtil.getContactIdByLuid(ctx, "abc-1"), lend.getLongExtra("contact_id", 0));
        ListView books = Robolectric.buildActivity(FriendLendMeActivity.class, lend).setup().get()
                .findViewById(android.R.id.list);
        // The books load asynchronously, so the test polls until the adapter holds three entries
        // before reading position 1.
        waitFor(() -> books.getAdapter() != null && books.getAdapter().getCount() == 3);
        assertEquals("The Glass Garden", ((TextView) books.getAdapter().getView(1, null, books)
                .findViewById(R.id.title)).getText().toString());

        // Gives the friends window focus again after the lend screen was built, before the row
        // itself is clicked.
        a.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        row(list, "Blake Turner").performClick();
        Intent feed = lastStarted(a);
        assertEquals(SingleFriendFeedActivity.class.getName(), feed.getComponent().getClassName());
        // The feed intent carries the friend's account id, 1002, under "id" and the display name
        // under "name".
        assertEquals(1002, feed.getLongExtra("id", 0));
        assertEquals("Blake Turner", feed.getStringExtra("name"));
    }
}
