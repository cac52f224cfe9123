/*
 * Tests CommunityHelper's book cache through the content provider. book builds protobuf entries
 * with one contact per account id, and populateBooksViewDatabase writes them. Queries then read
 * back the books and book_friends tables. The test fills two books, then refills one under the
 * same EAN to check that it is replaced and not added, then empties every table with destroyCache.
 */
package com.bn.nook.community;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableBookInfoV2;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableBookListV2;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableContactInfoV2;
import com.bn.nook.community.provider.CommunityProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CommunityHelperTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Each friend id becomes a contact whose first name is F plus the id and last name L plus the
     * id, so id 9 yields the display name F9 L9.
     */
    private static DiscoverLendableBookListV2 book(String ean, String title, long... friends) {
        DiscoverLendableBookListV2.Builder b = DiscoverLendableBookListV2.newBuilder().setBookInfo(
                DiscoverLendableBookInfoV2.newBuilder().setEan(ean).setTitle(title).setAuthor("A. Writer"));
        for (long id : friends) {
            b.addContacts(DiscoverLendableContactInfoV2.newBuilder().setAccountId(id)
                    .setFirstName("F" + id).setLastName("L" + id).setEmail("f" + id + "@example.com"));
        }
        return b.build();
    }

    /**
     * The cursor is closed even if getCount throws. The varargs fill the selection's ?
     * placeholders in order, and with a null selection they stay empty.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor c = ctx.getContentResolver().query(uri, null, selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void lendMeCacheFillsReplacesAndEmpties() {
        CommunityHelper.populateBooksViewDatabase(ctx, Arrays.asList(book("111", "First", 7, 8), book("222", "Second", 9)));
        ContentResolver r = ctx.getContentResolver();
        Cursor c = r.query(CommunityProvider.BOOKS_CONTENT_URI, new String[] { "_id", "title", "friends_count" },
                null, null, "title ASC");
        // Sorted by title, the first row is First, whose EAN is 111.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("111", c.getString(0));
        // friends_count is the number of contacts given for the book: two, ids 7 and 8, for 111.
        assertEquals(2, c.getInt(2));
        c.close();
        assertEquals(2, count(CommunityProvider.BOOK_FRIENDS_CONTENT_URI, "book_ean=?", "111"));
        // display_name is first and last name joined by one space.
        assertEquals(1, count(CommunityProvider.BOOK_FRIENDS_CONTENT_URI, "book_ean=? AND display_name=?", "222", "F9 L9"));

        // Refilling with only 222 replaces that row because the EAN is the key, and leaves 111 as
        // it was.
        CommunityHelper.populateBooksViewDatabase(ctx, Collections.singletonList(book("222", "Second, revised", 9, 10)));
        c = r.query(CommunityProvider.BOOKS_CONTENT_URI, new String[] { "title", "friends_count" }, "_id=?",
                new String[] { "222" }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Second, revised", c.getString(0));
        // friends_count is now 2, taken from the new contacts 9 and 10, not added to the old
        // count.
        assertEquals(2, c.getInt(1));
        c.close();
        // Two books remain: 111 from the first fill and the replaced 222.
        assertEquals(2, count(CommunityProvider.BOOKS_CONTENT_URI, null));

        // destroyCache empties all four tables, including friend_books and settings, which this
        // test never filled.
        CommunityHelper.destroyCache(ctx);
        assertEquals(0, count(CommunityProvider.BOOKS_CONTENT_URI, null));
        assertEquals(0, count(CommunityProvider.BOOK_FRIENDS_CONTENT_URI, null));
        assertEquals(0, count(CommunityProvider.FRIEND_BOOKS_CONTENT_URI, null));
        assertEquals(0, count(CommunityProvider.SETTINGS_CONTENT_URI, null));
    }
}
