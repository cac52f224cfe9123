/*
 * Tests SelectEmailDialog, which is built on a set-up activity with a list of EmailData.
 * show(dialog) installs a listener that records "done <email>" or "cancel" into answers and then
 * shows the dialog. One test covers picking one's own e-mail: the primary entry starts checked,
 * and Done hands over whatever row ends up checked. The other covers the friend-e-mail variant,
 * where nothing starts checked, Done is disabled and Cancel closes the dialog.
 */
package com.bn.nook.social.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.social.common.R;
import com.bn.nook.social.common.model.EmailData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectEmailDialogTest {

    /**
     * A fresh list for each test instance, so each test sees only its own clicks.
     */
    private final List<String> answers = new ArrayList<String>();

    @Test
    public void primaryIsPreselectedAndDoneHandsOverTheChosenEmail() {
        SelectEmailDialog dialog = show(Arrays.asList(new EmailData(1, "a@example.com", false),
                new EmailData(2, "b@example.com", true), new EmailData(3, "c@example.com", false)));
        assertEquals("Select your email", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ListView list = (ListView) dialog.findViewById(R.id.list);
        // Of the three entries only index 1 is primary, and that row is checked when the dialog
        // opens, which enables Done.
        assertEquals(1, list.getCheckedItemPosition());
        assertTrue(dialog.findViewById(R.id.done).isEnabled());

        // populateItems creates the row views, so row 2 can be clicked as a user would.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(2, list.getCheckedItemPosition());
        assertTrue(((CheckedTextView) list.getChildAt(2)).isChecked());
        // Done hands over the checked entry (index 2), not the primary one, and then dismisses the
        // dialog.
        dialog.findViewById(R.id.done).performClick();
        assertEquals(Arrays.asList("done c@example.com"), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void friendEmailPickerStartsWithoutChoiceAndCancels() {
        SelectEmailDialog dialog = new SelectEmailDialog(Robolectric.buildActivity(Activity.class).setup().get(),
                Arrays.asList(new EmailData(0L, "a@example.com", false), new EmailData(0L, "b@example.com", false)));
        // Both setters are called before show; the value 4 passed to setColorType is used as
        // given.
        dialog.setFriendEmailMessage();
        dialog.setColorType(4);
        show(dialog);
        assertEquals("Select your friend's email", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // With no primary entry, nothing is checked and Done stays disabled until a row is chosen.
        assertEquals(ListView.INVALID_POSITION, ((ListView) dialog.findViewById(R.id.list)).getCheckedItemPosition());
        assertFalse(dialog.findViewById(R.id.done).isEnabled());

        // Cancel reports no e-mail and also dismisses the dialog.
        dialog.findViewById(R.id.cancel).performClick();
        assertEquals(Arrays.asList("cancel"), answers);
        assertFalse(dialog.isShowing());
    }

    private SelectEmailDialog show(List<EmailData> emails) {
        // Each dialog gets its own freshly set-up plain Activity as its window owner.
        SelectEmailDialog dialog = new SelectEmailDialog(Robolectric.buildActivity(Activity.class).setup().get(), emails);
        show(dialog);
        return dialog;
    }

    private void show(SelectEmailDialog dialog) {
        // The listener must be set before the dialog is shown, so that every Done or Cancel click
        // reaches answers.
        dialog.setOnItemClick(new SelectEmailDialog.OnEmailItemClick() {
            @Override
            public void onDone(EmailData emailData) {
                answers.add("done " + emailData.email);
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        });
        dialog.show();
    }
}
