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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalContactsSuggestServiceTest {

    @Test
    public void localContactsWithAccountsMoveToSuggested() throws Exception {
        MakeFriendsActivity screen = openMakeFriends(R.id.find_from_contacts);
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("Invite More Friends (2)", "Gale Summers", "Jordan Blake"), rows(list));

        Robolectric.buildService(LocalContactsSuggestService.class, shadowOf(screen).getNextStartedService())
                .create().startCommand(0, 1);
        waitFor(() -> rows(list).size() == 4);
        assertEquals("Gale Summers", rows(list).get(1));
        assertEquals("Invite a Friend", rows(list).get(2));
        assertEquals("Jordan Blake", rows(list).get(3));
        assertEquals(screen.getString(R.string.add),
                ((TextView) row(list, "Gale Summers").findViewById(R.string.add)).getText().toString());
    }
}
