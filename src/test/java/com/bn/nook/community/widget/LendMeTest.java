/*
 * Checks the LendMe tab of NookCommunityActivity on a large-screen configuration. It covers the
 * four shelves with their counts, each shelf's See All list shown as the flipper's second child,
 * and the action each row's button starts. It also covers the Borrow list's paging by 50, the
 * retry row on failure, and search within the Borrow list. openLendMe keeps tapping the tab until
 * the Borrow shelf title shows the expected count. Lists are read through their attached children
 * after idling the main looper.
 */
package com.bn.nook.community.widget;

import static com.bn.nook.community.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.StandInWorld;
import com.bn.nook.community.BorrowBookActivity;
import com.bn.nook.community.NookCommunityActivity;
import com.bn.nook.community.R;
import com.bn.nook.community.adapter.LendMeBorrowableEndlessAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp")
public class LendMeTest {

    /**
     * openLendMe sets this field, and every other helper reads views from it, so openLendMe must
     * run first.
     */
    private NookCommunityActivity mActivity;

    /** Starts the app and taps the LendMe tab until it has fetched the Borrow books (once the app has its cloud handler). */
    private void openLendMe(final String borrowTitle) throws Exception {
        mActivity = Robolectric.buildActivity(NookCommunityActivity.class).setup().get();
        // Setup starts an intro activity; taking it off the queue means later reads see only the
        // intents from taps.
        shadowOf(mActivity).getNextStartedActivity(); // the intro
        waitFor(() -> {
            // The click repeats on every poll, so a tap made before the cloud handler is ready is
            // retried.
            mActivity.findViewById(R.id.tab_lend_me).performClick();
            return shelf(R.id.borrowable_book_gallery_item).title.getText().toString().equals(borrowTitle);
        });
    }

    private LendMeShelfLayout shelf(int id) {
        return (LendMeShelfLayout) mActivity.findViewById(id);
    }

    private ListView list() {
        return (ListView) mActivity.findViewById(R.id.lend_me).findViewById(android.R.id.list);
    }

    private List<String> listTitles() {
        // Running 100 ms of posted work lets the list lay out its children before they are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so for a long list the titles are just the rows on
        // screen.
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private Intent tapAction(int row) {
        list().getChildAt(row).findViewById(R.id.lend_action).performClick();
        mActivity.getWindow().getDecorView().dispatchWindowFocusChanged(true); // back from the other app
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void shelvesListTheirBooksAndTapsOpenTheirActions() throws Exception {
        openLendMe("Borrow (4)");
        assertEquals("Lend (4)", shelf(R.id.lendable_book_gallery_item).title.getText().toString());
        assertEquals("Lend Offers (1)", shelf(R.id.lend_offer_gallery_item).title.getText().toString());
        assertEquals("Lend Requests (2)", shelf(R.id.lend_request_gallery_item).title.getText().toString());

        shelf(R.id.lendable_book_gallery_item).seeAll.performClick();
        ViewFlipper flipper = (ViewFlipper) mActivity.findViewById(R.id.lend_me_flipper);
        // See All flips to the list at index 1, and the back button returns to index 0.
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(Arrays.asList("A Field Guide to Quiet Places", "Maps of Forgotten Rivers",
                "The Lighthouse Keeper's Daughter", "Winter Orchard"), listTitles());
        // A lendable book's button starts the lend action.
        assertEquals("com.encore.intent.action.lend", tapAction(0).getAction());
        Intent details = tapAction(3); // lent out: its details
        assertEquals("com.encore.intent.action.product.details", details.getAction());
        assertEquals("9780000000035", details.getStringExtra("product_details_ean"));
        mActivity.findViewById(R.id.back_button).performClick();
        assertEquals(0, flipper.getDisplayedChild());

        shelf(R.id.lend_offer_gallery_item).seeAll.performClick();
        assertEquals(Arrays.asList("Salt and Starlight"), listTitles());
        assertEquals("com.encore.intent.action.lendme.receiver", tapAction(0).getAction());
        mActivity.findViewById(R.id.back_button).performClick();

        shelf(R.id.lend_request_gallery_item).seeAll.performClick();
        assertEquals(Arrays.asList("The Lighthouse Keeper's Daughter", "A Field Guide to Quiet Places"), listTitles());
        Intent receiver = tapAction(0);
        assertEquals("9780000000011", receiver.getStringExtra("product_details_ean"));
        mActivity.findViewById(R.id.back_button).performClick();

        LendMeShelfLayout borrow = shelf(R.id.borrowable_book_gallery_item);
        // Clicking a gallery item opens BorrowBookActivity for that book's EAN.
        borrow.gallery.performItemClick(borrow.gallery.getChildAt(0), 0, 0);
        Intent borrowBook = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(BorrowBookActivity.class.getName(), borrowBook.getComponent().getClassName());
        assertEquals("9780000000080", borrowBook.getStringExtra("lendme_ean"));
        borrow.seeAll.performClick();
        assertEquals(Arrays.asList("Northbound", "Paper Kites", "The Glass Garden", "The Lighthouse Keeper's Daughter"),
                listTitles());
    }

    /** Blake, a friend, lends 55 more books: 59 to borrow, two pages of 50. */
    private static void blakeLendsFiftyFiveMore() throws Exception {
        JSONObject world = StandInWorld.get();
        JSONArray library = world.getJSONArray("accounts").getJSONObject(1).getJSONArray("library");
        // i runs from 10 to 64, giving 55 books. Appended to "97811000000", each two-digit i makes
        // a 13-digit EAN, and the titles run Volume 10 to Volume 64. Added to the 4 books already
        // lendable, that makes Borrow (59).
        for (int i = 10; i < 65; i++) {
            String ean = "97811000000" + i;
            world.getJSONArray("products").put(new JSONObject().put("ean", ean).put("title", "Volume " + i)
                    .put("author", "Serial Writer").put("product_type", 1));
            library.put(new JSONObject().put("ean", ean).put("lendable", true).put("visible", true));
        }
    }

    @Test
    public void borrowListPagesFiftyAtATimeUntilTheLastPage() throws Exception {
        blakeLendsFiftyFiveMore();
        openLendMe("Borrow (59)");
        shelf(R.id.borrowable_book_gallery_item).seeAll.performClick();
        assertEquals(51, list().getAdapter().getCount()); // 50 books and the loading row
        list().setSelection(49); // scrolled to the end, the loading row asks for the next page
        // The second page brings 59 - 50 = 9 more books. With no further page the loading row is
        // gone, so the count is exactly 59.
        waitFor(() -> list().getAdapter().getCount() == 59); // the last page: no loading row
        list().setSelection(58);
        // Selecting the last position brings it on screen, and Volume 64 is the last row laid out.
        assertEquals("Volume 64", listTitles().get(list().getChildCount() - 1));
    }

    @Test
    public void nextBorrowPageWithTheServiceUnavailableShowsTheRetryRow() throws Exception {
        blakeLendsFiftyFiveMore();
        openLendMe("Borrow (59)");
        shelf(R.id.borrowable_book_gallery_item).seeAll.performClick();
        // Waiting for the first page to finish keeps its request from being the one that fails.
        waitFor(() -> !((LendMeBorrowableEndlessAdapter) list().getAdapter()).isLoading()); // the first page is in
        // The adapter's request handler field is read by reflection. Shutting it down means the
        // next page's request cannot be submitted.
        IBnCloudRequestHandler handler = ReflectionHelpers.getField(list().getAdapter(), "mRequestHandler");
        handler.shutdown(); // the cloud request service is gone
        list().setSelection(49); // the loading row asks for the next page
        // There is no polling here: the retry text must appear once 100 ms of posted work has run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View last = list().getChildAt(list().getChildCount() - 1);
        assertEquals("Could not load. Tap to retry.", ((TextView) last.findViewById(R.id.loading)).getText().toString());
    }

    @Test
    public void searchShowsMatchesThenTheWholeListOrNoResults() throws Exception {
        openLendMe("Borrow (4)");
        TextView field = (TextView) mActivity.findViewById(R.id.search_field);
        TextView title = (TextView) mActivity.findViewById(R.id.lend_me_title);
        // A down event followed by an up event at (5, 5) makes a tap on the field.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) { // a tap opens the Borrow list
            field.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }
        field.setText("mara");
        // Running 1 s of looper time lets delayed work posted after typing run before the title is
        // polled.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        waitFor(() -> title.getText().toString().equals("Borrow (2)"));
        // The query matches two of the four books, and the title count follows the filtered list.
        assertEquals(Arrays.asList("The Glass Garden", "The Lighthouse Keeper's Daughter"), listTitles());

        field.setText("");
        // An empty query brings back all four books without a wait.
        assertEquals(4, listTitles().size());

        field.setText("zzz");
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // With no match the title shows 0 and the no-results view becomes visible.
        waitFor(() -> title.getText().toString().equals("Borrow (0)"));
        View empty = mActivity.findViewById(R.id.lend_me).findViewById(R.id.generic_no_results);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No results", ((TextView) empty).getText().toString());
    }
}
