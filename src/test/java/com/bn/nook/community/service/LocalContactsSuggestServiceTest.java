/*
 * Adds a local contact whose e-mail matches an account only when case is ignored, then opens the
 * find-from-contacts list of MakeFriendsActivity. It runs LocalContactsSuggestService from the
 * intent that screen started. Before the service runs, all three contacts sit under the invite
 * header. Afterwards, contacts with accounts move above a new invite header and show an Add
 * button.
 */
package com.bn.nook.community.service;

import static com.bn.nook.community.AppTestSupport.openMakeFriends;
import static com.bn.nook.community.AppTestSupport.row;
import static com.bn.nook.community.AppTestSupport.rows;
import static com.bn.nook.community.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.community.MakeFriendsActivity;
import com.bn.nook.community.R;
import com.bn.nook.social.contacts.ContactManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalContactsSuggestServiceTest {

    @Test
    public void localContactsWithAccountsMoveToSuggested() throws Exception {
        // A local contact whose address is typed with capitals; the account's is lower-case.
        ContactManager.addContact(RuntimeEnvironment.getApplication(), "Harper", "Quinn",
                Arrays.asList("Harper.Quinn@Example.com"));
        MakeFriendsActivity screen = openMakeFriends(R.id.find_from_contacts);
        ListView list = screen.findViewById(android.R.id.list);
        // The list starts with four rows: the invite header with a count of 3, then the three
        // contacts.
        waitFor(() -> list.getChildCount() == 4);
        assertEquals(Arrays.asList("Invite More Friends (3)", "Gale Summers", "Harper Quinn", "Jordan Blake"),
                rows(list));

        // The screen only recorded the start of the service, so startCommand with flags 0 and
        // start id 1 runs it here.
        Robolectric.buildService(LocalContactsSuggestService.class, shadowOf(screen).getNextStartedService())
                .create().startCommand(0, 1);
        // The new header row appearing shows the service's result has reached the list.
        waitFor(() -> rows(list).contains("Invite a Friend"));
        assertEquals(Arrays.asList("Gale Summers", "Harper Quinn", "Invite a Friend", "Jordan Blake"),
                rows(list).subList(1, 5));
        assertEquals(screen.getString(R.string.add),
                ((TextView) row(list, "Gale Summers").findViewById(R.string.add)).getText().toString());
    }
}
