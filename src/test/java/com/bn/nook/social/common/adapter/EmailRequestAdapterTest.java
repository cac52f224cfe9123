/*
 * Starts RequestBookActivity with a book EAN, a full name and an e-mail as extras. It checks that
 * the recipient grid holds one item, which shows the full name rather than the e-mail.
 */
package com.bn.nook.social.common.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.bn.nook.community.R;
import com.bn.nook.community.RequestBookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailRequestAdapterTest {

    @Test
    public void lendRequestShowsTheRecipientsName() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestBookActivity.class)
                .putExtra("lendme_ean", "9780000000011").putExtra("lendme_full_name", "Blake Turner")
                .putExtra("lendme_email", "blake.turner@example.com");
        RequestBookActivity activity = Robolectric.buildActivity(RequestBookActivity.class, intent).setup().get();
        GridView recipients = (GridView) activity.findViewById(R.id.recipient_list);
        // populateItems builds the grid's child views from its adapter, so getChildCount and
        // getChildAt have views to return.
        shadowOf(recipients).populateItems();
        assertEquals(1, recipients.getChildCount());
        // Each grid item is cast straight to TextView, so the test expects an item to be a bare
        // text view.
        assertEquals("Blake Turner", ((TextView) recipients.getChildAt(0)).getText().toString());
    }
}
