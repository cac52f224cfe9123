package com.bn.nook.community;

import static com.bn.nook.community.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.cloud.StandInWorld;
import com.bn.nook.community.provider.CommunityProvider;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.social.util.CommonSocialUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp")
public class FriendLendMeActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The friend's screen as the Friends list opens it, with the contact id of an address-book entry. */
    private ActivityController<FriendLendMeActivity> open(String luid, String booksText) throws Exception {
        CommonSocialUtil.triggerABCSync(ctx);
        ShadowLooper.idleMainLooper();
        Intent intent = new Intent(ctx, FriendLendMeActivity.class)
                .putExtra("contact_id", ContactsProviderUtil.getContactIdByLuid(ctx, luid))
                .putExtra("component_name", "nook_friends");
        // The lookup task starts the fetch before its onPostExecute gives the screen its friend, and an
        // answer that comes first is dropped; so the main looper runs right after onCreate here.
        ActivityController<FriendLendMeActivity> screen = Robolectric.buildActivity(FriendLendMeActivity.class, intent).create();
        for (int i = 0; i < 2000 && text(screen.get(), R.id.friend_name).isEmpty(); i++) {
            Thread.sleep(1);
            ShadowLooper.idleMainLooper();
        }
        screen.start().resume().visible();
        waitFor(() -> text(screen.get(), R.id.screen_intro).equals(booksText));
        return screen;
    }

    private static String text(FriendLendMeActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int cachedBooks(long friendAccountId) {
        Cursor c = ctx.getContentResolver().query(CommunityProvider.FRIEND_BOOKS_CONTENT_URI, null,
                "friend_account_id=?", new String[] { String.valueOf(friendAccountId) }, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void friendsBooksPageFiftyAtATimeUntilTheLastPage() throws Exception {
        JSONObject world = StandInWorld.get();
        JSONArray library = world.getJSONArray("accounts").getJSONObject(1).getJSONArray("library"); // Blake
        for (int i = 10; i < 65; i++) {
            String ean = "97811000000" + i;
            world.getJSONArray("products").put(new JSONObject().put("ean", ean).put("title", "Volume " + i)
                    .put("author", "Serial Writer").put("product_type", 1));
            library.put(new JSONObject().put("ean", ean).put("lendable", true).put("visible", true));
        }
        FriendLendMeActivity screen = open("abc-1", "58 books you can borrow").get();
        assertEquals("Blake Turner", text(screen, R.id.friend_name));
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(51, list.getAdapter().getCount()); // 50 books and the loading row
        list.setSelection(49); // scrolled to the end, the loading row asks for the next page
        waitFor(() -> list.getAdapter().getCount() == 58); // the last page: no loading row
    }

    @Test
    public void reopenedAfterExpiryFetchesAgainWithoutDuplicates() throws Exception {
        open("abc-2", "2 books you can borrow").destroy(); // Casey
        StandInWorld.get().getJSONArray("accounts").getJSONObject(2).getJSONArray("library").getJSONObject(1)
                .put("visible", false); // Casey hides Paper Kites
        open("abc-2", "2 books you can borrow").destroy(); // still the cached rows
        open("abc-1", "3 books you can borrow").destroy(); // Blake's rows, fresh

        ContentValues tenMinutesAgo = new ContentValues();
        tenMinutesAgo.put("record_added_timestamp", System.currentTimeMillis() - 11 * 60000);
        ctx.getContentResolver().update(CommunityProvider.FRIEND_BOOKS_CONTENT_URI, tenMinutesAgo,
                "friend_account_id=?", new String[] { "1003" });
        FriendLendMeActivity casey = open("abc-2", "1 book you can borrow").get();
        assertEquals(1, ((ListView) casey.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(3, cachedBooks(1002)); // only the expired rows went
    }
}
