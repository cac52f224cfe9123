/*
 * Drives RequestBookActivity in Robolectric against the cloud data held by StandInWorld. Each test
 * opens the request screen with a book's EAN and one recipient, taps the send button, and then
 * reads the latest toast, whether the screen is finishing, or the activity it started. The first
 * test checks the character counter and that a second request for the same book is refused with a
 * message. The second test checks that a refused send leaves the screen open, and that the same
 * screen sends once the cloud data makes the two accounts friends.
 */
package com.bn.nook.community;

import static com.bn.nook.community.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.bn.cloud.StandInWorld;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class RequestBookActivityTest {

    /** The request screen as CommunityUtil.launchLendRequest opens it, once its cloud handler is ready. */
    private static RequestBookActivity open(String ean, String name, String email) throws InterruptedException {
        // The EAN, full name and e-mail extras become the requested book and the single recipient
        // the screen lists.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestBookActivity.class)
                .putExtra("theme_type", 4).putExtra("lendme_ean", ean).putExtra("lendme_full_name", name)
                .putExtra("lendme_email", email);
        RequestBookActivity screen = Robolectric.buildActivity(RequestBookActivity.class, intent).setup().get();
        // The loop has no condition and always runs all ten rounds: about 200 ms in 20 ms sleeps,
        // with queued main-looper tasks run after each one so the handler can become ready.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return screen;
    }

    @Test
    public void requestReachesTheFriendAndASecondOneIsRefused() throws Exception {
        RequestBookActivity screen = open("9780000000073", "Blake Turner", "blake.turner@example.com");
        GridView recipients = (GridView) screen.findViewById(R.id.recipient_list);
        assertEquals("Blake Turner", ((TextView) recipients.getChildAt(0)).getText().toString());
        TextView count = (TextView) screen.findViewById(R.id.char_count);
        TextView message = (TextView) screen.findViewById(R.id.edit_msg);
        // 420 is the whole allowance for an empty message; the counter shows how many characters
        // are left.
        assertEquals("420", count.getText().toString());
        // new char[421] is filled with NUL characters, so the replace gives 421 x's, one past the
        // limit: 420 - 421 = -1, and the send button is disabled.
        message.setText(new String(new char[421]).replace('\0', 'x'));
        assertEquals("-1", count.getText().toString());
        assertFalse(screen.findViewById(R.id.confirm_post).isEnabled());
        message.setText("May I borrow it?");
        // The message has 16 characters, so the counter reads 420 - 16 = 404.
        assertEquals("404", count.getText().toString());

        screen.findViewById(R.id.confirm_post).performClick();
        // A successful send finishes the screen; polling until then makes sure the toast read next
        // is the one from this send.
        waitFor(screen::isFinishing);
        assertEquals("Request sent.", ShadowToast.getTextOfLatestToast());

        // This is a fresh screen for the same book and recipient, and the cloud already holds the
        // first request.
        RequestBookActivity again = open("9780000000073", "Blake Turner", "blake.turner@example.com");
        again.findViewById(R.id.confirm_post).performClick();
        // A refusal starts another activity that carries the text in its message extra, and the
        // screen stays open.
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("You have already requested this book.",
                shadowOf(again).getNextStartedActivity().getStringExtra("message"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void failedStatusShowsTheErrorToastKeepsTheScreenAndSendsAgain() throws Exception {
        RequestBookActivity screen = open("9780000000110", "Evan Park", "evan.park@example.com"); // not a friend
        screen.findViewById(R.id.confirm_post).performClick();
        // The cloud refuses the send, so the error toast appears and the screen stays open for
        // another try.
        waitFor(() -> "Error while sending.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        // Appending the pair to friendships makes the two accounts friends for the rest of this
        // test, so the same button on the same screen now succeeds.
        StandInWorld.get().getJSONArray("friendships").put(new JSONArray("[1001, 1005]")); // now friends
        screen.findViewById(R.id.confirm_post).performClick();
        waitFor(screen::isFinishing);
        assertEquals("Request sent.", ShadowToast.getTextOfLatestToast());
        JSONArray requests = StandInWorld.get().getJSONArray("lend_requests");
        // The newest request is the last element, and it records the book's EAN and the lender's
        // account id.
        JSONObject sent = requests.getJSONObject(requests.length() - 1);
        assertEquals("9780000000110", sent.getString("ean"));
        assertEquals(1005, sent.getLong("lender_id"));
    }
}
