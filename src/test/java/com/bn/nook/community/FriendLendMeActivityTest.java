/*
 * Checks a friend's screen of lendable books. open runs the address-book sync, finds the contact
 * for a luid and builds the screen from its contact id. It then waits until the friend's name and
 * the intro sentence with the book count appear. The list shows fifty books a page plus a loading
 * row while more remain, and selecting near the end asks the cloud for the next page. lendVolumes
 * adds lendable volumes to the account at index 1 of the StandInWorld data, so each test chooses
 * the count. That account already lends 3 books, so adding 55 volumes gives 58.
 */
package com.bn.nook.community;

import static com.bn.nook.community.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.cloud.StandInWorld;
import com.bn.nook.community.adapter.FriendBookListAdapter;
import com.bn.nook.community.core.CommunityApplication;
import com.bn.nook.community.provider.CommunityProvider;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.model.product.Product;
import com.bn.nook.social.util.CommonSocialUtil;
import com.bn.nook.util.GPBRequestHelper;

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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp")
public class FriendLendMeActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The friend's screen as the Friends list opens it, with the contact id of an address-book entry. */
    private ActivityController<FriendLendMeActivity> open(String luid, String booksText) throws Exception {
        // The sync fills the address book first, so getContactIdByLuid can find the contact.
        CommonSocialUtil.triggerABCSync(ctx);
        ShadowLooper.idleMainLooper();
        Intent intent = new Intent(ctx, FriendLendMeActivity.class)
                .putExtra("contact_id", ContactsProviderUtil.getContactIdByLuid(ctx, luid))
                .putExtra("component_name", "nook_friends");
        // The lookup task starts the fetch before its onPostExecute gives the screen its friend, and an
        // answer that comes first is dropped; so the main looper runs right after onCreate here.
        ActivityController<FriendLendMeActivity> screen = Robolectric.buildActivity(FriendLendMeActivity.class, intent).create();
        // At most 2000 rounds of a 1 ms sleep and an idle; the loop ends once friend_name has
        // text, that is, once the lookup task has given the screen its friend.
        for (int i = 0; i < 2000 && text(screen.get(), R.id.friend_name).isEmpty(); i++) {
            Thread.sleep(1);
            ShadowLooper.idleMainLooper();
        }
        // Only then do the remaining lifecycle steps run.
        screen.start().resume().visible();
        waitFor(() -> text(screen.get(), R.id.screen_intro).equals(booksText));
        return screen;
    }

    private static String text(FriendLendMeActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Blake makes these volumes lendable, besides his three books. */
    private static JSONArray lendVolumes(int from, int to) throws Exception {
        JSONObject world = StandInWorld.get();
        JSONArray library = world.getJSONArray("accounts").getJSONObject(1).getJSONArray("library"); // Blake
        for (int i = from; i < to; i++) {
            // Each i gives its own EAN and the title Volume i, so titles can be matched back to
            // volume numbers.
            String ean = "97811000000" + i;
            world.getJSONArray("products").put(new JSONObject().put("ean", ean).put("title", "Volume " + i)
                    .put("author", "Serial Writer").put("product_type", 1));
            // Lendable and visible, so each added volume counts among the borrowable books.
            library.put(new JSONObject().put("ean", ean).put("lendable", true).put("visible", true));
        }
        // The library is returned so a test can edit entries later; the account's existing entries
        // come before the added ones.
        return library;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built through the adapter's getView, so every adapter row is read,
            // including rows not laid out on screen.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void friendsBooksPageFiftyAtATimeUntilTheLastPage() throws Exception {
        // 55 volumes, 10 to 64, plus 3 own books make 58.
        lendVolumes(10, 65);
        FriendLendMeActivity screen = open("abc-1", "58 books you can borrow").get();
        assertEquals("Blake Turner", text(screen, R.id.friend_name));
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(51, list.getAdapter().getCount()); // 50 books and the loading row
        list.setSelection(49); // scrolled to the end, the loading row asks for the next page
        // The second page brings 8 more: 50 + 8 = 58 rows and no loading row, since that page was
        // the last.
        waitFor(() -> list.getAdapter().getCount() == 58); // the last page: no loading row
    }

    @Test
    public void aFailedNextPageIsAskedForAgain() throws Exception {
        // 105 volumes plus 3 books make 108, in three pages of 50, 50 and 8.
        lendVolumes(10, 115);
        FriendLendMeActivity screen = open("abc-1", "108 books you can borrow").get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // The page request caused by the next selection fails while the helper is shut down.
        CommunityApplication.getGPBRequestHelper().shutdown(); // the cloud service is down for a while
        list.setSelection(49);
        ShadowLooper.idleMainLooper();
        ReflectionHelpers.setStaticField(CommunityApplication.class, "sGPBRequestHelper", new GPBRequestHelper(ctx));
        // After a working helper is put back, scrolling away and back to the end must ask for the
        // failed page again.
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        list.setSelection(49); // scrolled to the end again
        // 101 is 100 books plus the loading row, since a third page remains.
        waitFor(() -> list.getAdapter().getCount() == 101);

        JSONArray friendships = StandInWorld.get().getJSONArray("friendships");
        Object blake = friendships.remove(0); // the cloud refuses Blake's books for a while
        list.setSelection(99);
        // peekNextStartedActivity leaves the error intent in place; the removed friendship is put
        // back afterwards.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null); // the error dialog
        friendships.put(blake);
        list.setSelection(99); // scrolled to the end again
        // 108 rows: every book and no loading row.
        waitFor(() -> list.getAdapter().getCount() == 108);
    }

    @Test
    public void reopenedAfterExpiryShowsExactlyTheCloudsCurrentBooks() throws Exception {
        JSONArray library = lendVolumes(10, 64); // 57 books: two pages
        ActivityController<FriendLendMeActivity> first = open("abc-1", "57 books you can borrow");
        ListView firstList = (ListView) first.get().findViewById(android.R.id.list);
        firstList.setSelection(49);
        waitFor(() -> firstList.getAdapter().getCount() == 57);
        // destroy ends the first screen; its 57 rows stay in friend_books.
        first.destroy();

        // 11 minutes later: each cached row is older by that much, and Blake lent Volume 20 (after his six own books) and made Volume 99 lendable
        Cursor c = ctx.getContentResolver().query(CommunityProvider.FRIEND_BOOKS_CONTENT_URI,
                new String[] { "_id", "record_added_timestamp" }, null, null, null);
        // Backdates every cached row by 11 minutes (660000 ms) through the provider, so the next
        // open finds them that old.
        while (c.moveToNext()) {
            ContentValues older = new ContentValues();
            older.put("record_added_timestamp", c.getLong(1) - 11 * 60000);
            ctx.getContentResolver().update(CommunityProvider.FRIEND_BOOKS_CONTENT_URI, older, "_id=?",
                    new String[] { c.getString(0) });
        }
        c.close();
        // Index 6 + 20 - 10 = 16: six existing entries, then the volumes from 10, so volume 20 is
        // the eleventh added. Marked lent, it stops being borrowable.
        library.getJSONObject(6 + 20 - 10).put("lending_state", Product.LENDING_STATE_LENT);
        // Volume 99 replaces the lent one, so the count stays at 57.
        lendVolumes(99, 100);
        // Opening the abc-2 friend writes fresh rows to friend_books just before the aged rows are
        // refetched.
        open("abc-2", "2 books you can borrow").destroy(); // Casey's books, cached just now

        ListView list = (ListView) open("abc-1", "57 books you can borrow").get().findViewById(android.R.id.list);
        // The first page has arrived: 50 books and the loading row.
        waitFor(() -> list.getAdapter().getCount() >= 51);
        list.setSelection(49);
        waitFor(() -> list.getAdapter().getCount() == 57);
        // Account 1003's rows, newer than the backdated ones, must survive the refetch of the aged
        // rows.
        Cursor casey = ctx.getContentResolver().query(CommunityProvider.FRIEND_BOOKS_CONTENT_URI, null,
                "friend_account_id=?", new String[] { "1003" }, null);
        assertEquals(2, casey.getCount()); // still cached
        casey.close();
        // Expected order: the three own books, then volumes 10 to 63 without 20, then 99.
        List<String> expected = new ArrayList<>(Arrays.asList("Northbound", "The Glass Garden", "The Lighthouse Keeper's Daughter"));
        for (int i = 10; i < 64; i++) {
            if (i != 20) {
                expected.add("Volume " + i);
            }
        }
        expected.add("Volume 99");
        // Exact equality shows no row left from the aged cache, neither the lent volume 20 nor a
        // duplicate.
        assertEquals(expected, titles(list));
    }

    @Test
    public void bookListWithNoCursorHasNoRows() {
        ListView list = new ListView(ctx);
        // With a null cursor the adapter reports zero rows.
        list.setAdapter(new FriendBookListAdapter(ctx, R.layout.lend_book_list_item, null));
        assertEquals(0, list.getCount());
    }
}
