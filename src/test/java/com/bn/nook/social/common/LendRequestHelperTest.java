/*
 * Tests the lend-request answer path and the Lend Requests shelf. createLendRequestAnswer builds
 * the accept or decline request. GPBRequestHelper submits it, and the callback handler reports the
 * outcome as "error", "success" or "failure". requestedBooks triggers the lend-request sync and
 * reads the product EANs of the shelf's rows. The cloud tests answer requests by id and check both
 * the callback result and the shelf afterwards. The last test feeds malformed payloads to the
 * handler directly.
 */
package com.bn.nook.social.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.bn.cloud.BnCloudRequestStatus;
import com.bn.nook.community.adapter.LendMeListAdapter.LendListType;
import com.bn.nook.community.util.CommunityUtil;
import com.bn.nook.social.util.CommonSocialUtil;
import com.bn.nook.util.GPBRequestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LendRequestHelperTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so each test gets its own cloud helper.
     */
    private final GPBRequestHelper cloud = new GPBRequestHelper(ctx);

    /** Answers a lend request as the device's lend-request screen does; returns what the callback reported. */
    private String answer(boolean accept, long requestId) throws Exception {
        // Capacity 1 holds the single report of one answer. poll waits up to 5 seconds and returns
        // null if no callback came, which then fails the assertion.
        BlockingQueue<String> reported = new ArrayBlockingQueue<>(1);
        cloud.submit(LendRequestHelper.createLendRequestAnswer(accept, requestId), reportingTo(reported));
        return reported.poll(5, TimeUnit.SECONDS);
    }

    /** A callback that adds "error", "success" or "failure" to the given collection. */
    private static LendRequestHelper.LendRequestAnswerCallbackHandler reportingTo(final Collection<String> reported) {
        // Maps each handler callback to exactly one string, so the tests can compare outcomes as
        // text.
        return new LendRequestHelper.LendRequestAnswerCallbackHandler() {
            @Override
            public void handleError() {
                reported.add("error");
            }

            @Override
            public void handleResults(boolean hasSucceeded) {
                // A completed request that did not succeed is "failure", which the tests keep
                // apart from "error".
                reported.add(hasSucceeded ? "success" : "failure");
            }
        };
    }

    /** The EANs on the Lend Requests shelf after the lend-request sync. */
    private String requestedBooks() {
        CommonSocialUtil.triggerLendRequestSync(ctx);
        // Runs what the sync posted to the main looper before the shelf is read.
        ShadowLooper.idleMainLooper();
        Cursor c = CommunityUtil.getLendMeCursor(ctx, LendListType.LEND_REQUEST);
        StringBuilder eans = new StringBuilder();
        // The EANs are joined with spaces and the trailing space is trimmed; an empty shelf gives
        // "".
        while (c.moveToNext()) {
            eans.append(c.getString(c.getColumnIndexOrThrow("product_ean"))).append(' ');
        }
        c.close();
        return eans.toString().trim();
    }

    @Test
    public void acceptAndDeclineReachTheCloud() throws Exception {
        // The shelf starts with two books. Accepting request 1 and declining request 3 must both
        // succeed. Afterwards only the first book stays, because another request for it is still
        // open.
        assertEquals("9780000000011 9780000000028", requestedBooks());
        assertEquals("success", answer(true, 1));  // Blake's request for the Lighthouse
        assertEquals("success", answer(false, 3)); // Dana's request for the Field Guide
        assertEquals("9780000000011", requestedBooks()); // Casey's request for the Lighthouse is left
    }

    @Test
    public void unknownRequestFailsAndAnAnsweredOneIsAnError() throws Exception {
        // An unknown id (99) gets an answer from the cloud but is reported as "failure". Answering
        // request 2 a second time, after declining it, is reported as "error".
        assertEquals("failure", answer(true, 99));
        assertEquals("success", answer(false, 2));
        assertEquals("error", answer(true, 2));
    }

    @Test
    public void truncatedAnswerOrErrorPayloadIsAnError() {
        List<String> reported = new ArrayList<>();
        LendRequestHelper.LendRequestAnswerCallbackHandler handler = reportingTo(reported);
        // The status is built through reflection with fixed constructor arguments and is shared by
        // both calls.
        BnCloudRequestStatus ok = ReflectionHelpers.callConstructor(BnCloudRequestStatus.class,
                ClassParameter.from(long.class, 1L), ClassParameter.from(boolean.class, true), ClassParameter.from(int.class, 0));
        byte[] truncated = { 0x08 }; // the first field's tag, its value cut off
        // The first call passes the truncated bytes as the answer stream. The second passes an
        // empty answer stream plus the truncated bytes as the extra payload argument. Both must be
        // reported as "error", in call order.
        handler.handle(ok, new ByteArrayInputStream(truncated), null);
        handler.handle(ok, new ByteArrayInputStream(new byte[0]), truncated);
        assertEquals(Arrays.asList("error", "error"), reported);
    }
}
