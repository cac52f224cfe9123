/*
 * Follows the launcher's Borrow shelf, and then its search, into the borrow screen and checks what
 * that screen shows. It shows the book's title, author and a friend-count sentence, plus one row
 * per lender. Each row's request button starts the request screen with that lender's address and
 * the book's EAN. The tablet-sized qualifier fixes the layout that the row lookups by child index
 * rely on. The first borrow intent is kept and reused at the end, with a paused AsyncTask executor
 * so the screen's background load never runs.
 */
package com.bn.nook.community;

import static com.bn.nook.community.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.community.widget.LendMeShelfLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp")
public class BorrowBookActivityTest {

    /** Taps the Borrow button of the given row of the LendMe list. */
    private static Intent tapBorrow(NookCommunityActivity app, int row) {
        // The list sits inside the lend_me view, and getChildAt counts only laid-out rows, so row
        // numbers index rows as laid out from the top.
        ListView list = (ListView) app.findViewById(R.id.lend_me).findViewById(android.R.id.list);
        list.getChildAt(row).findViewById(R.id.lend_action).performClick();
        app.getWindow().getDecorView().dispatchWindowFocusChanged(true); // back from the Borrow screen
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * A null parent searches the whole window; ids repeated in list rows need the row itself as
     * parent.
     */
    private static String text(BorrowBookActivity screen, View parent, int id) {
        return ((TextView) (parent == null ? screen.getWindow().getDecorView() : parent).findViewById(id)).getText().toString();
    }

    @Test
    public void borrowScreenShowsTheBookAndItsLendersFromShelfAndFromSearch() throws Exception {
        NookCommunityActivity app = Robolectric.buildActivity(NookCommunityActivity.class).setup().get();
        LendMeShelfLayout shelf = (LendMeShelfLayout) app.findViewById(R.id.borrowable_book_gallery_item);
        // The tab click is repeated inside the wait because only a click after the cloud handler
        // exists fetches; the shelf title then carries the count, here 4.
        waitFor(() -> { // the tab fetches the Borrow books once the app has its cloud handler
            app.findViewById(R.id.tab_lend_me).performClick();
            return shelf.title.getText().toString().equals("Borrow (4)");
        });
        // See all opens the full list, and the idle that follows lets its rows lay out before
        // tapBorrow reads them by index.
        shelf.seeAll.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        Intent borrow = tapBorrow(app, 2);
        BorrowBookActivity screen = Robolectric.buildActivity(BorrowBookActivity.class, borrow).setup().get();
        waitFor(() -> text(screen, null, R.id.title).equals("The Glass Garden"));
        assertEquals("Mara Ellison", text(screen, null, R.id.author));
        // The sentence follows the count: 2 gives "friends have", and 1 on the search path gives
        // "friend has".
        assertEquals("2 friends have this book", text(screen, null, R.id.screen_intro));
        ListView lenders = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(2, lenders.getChildCount());
        assertEquals("Casey Morgan", text(screen, lenders.getChildAt(1), R.id.friend_name));
        lenders.getChildAt(1).findViewById(R.id.books_friend_request).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(RequestBookActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("casey.morgan@example.com", request.getStringExtra("lendme_email"));
        assertEquals("9780000000073", request.getStringExtra("lendme_ean"));
        // Tapping a lender's request also finishes the borrow screen.
        assertTrue(screen.isFinishing());

        TextView field = (TextView) app.findViewById(R.id.search_field);
        field.setText("northbound");
        // The main looper is advanced a full second so work posted by the text change can run.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        TextView title = (TextView) app.findViewById(R.id.lend_me_title);
        // The search narrows the list to one book, shown as Borrow (1), so row 0 is that book.
        waitFor(() -> title.getText().toString().equals("Borrow (1)"));
        BorrowBookActivity found = Robolectric.buildActivity(BorrowBookActivity.class, tapBorrow(app, 0)).setup().get();
        assertEquals("Northbound", text(found, null, R.id.title));
        assertEquals("1 friend has this book", text(found, null, R.id.screen_intro));
        ListView lender = (ListView) found.findViewById(android.R.id.list);
        assertEquals(1, lender.getChildCount());
        assertEquals("Blake Turner", text(found, lender.getChildAt(0), R.id.friend_name));

        // A lender tapped before the book's details have loaded still gets the request for the book
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // The details task never completes on the paused executor, so row 0's request can only
        // carry the EAN the screen had before loading, from the reused borrow intent.
        BorrowBookActivity early = Robolectric.buildActivity(BorrowBookActivity.class, borrow).setup().get();
        ((ListView) early.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.books_friend_request).performClick();
        assertEquals("9780000000073", shadowOf(early).getNextStartedActivity().getStringExtra("lendme_ean"));
    }
}
