/*
 * Exercises MakeFriendsActivity for each of its contact sources. contactText reads contact rows
 * back through the contacts content provider, and waitFor is used wherever lists, dialogs or
 * toasts fill in asynchronously. The first test opens the contacts source after startApp. It
 * checks that adding a contact already flagged as having an account stores an email, and that
 * inviting another contact goes through an email picker whose cancel stores nothing. The second
 * test opens the social-network source after caching OAuth info marked as linked. The third calls
 * FriendManager directly for a contact without an email and then hides that contact.
 */
package com.bn.nook.community;

import static com.bn.nook.community.AppTestSupport.lastStarted;
import static com.bn.nook.community.AppTestSupport.openMakeFriends;
import static com.bn.nook.community.AppTestSupport.row;
import static com.bn.nook.community.AppTestSupport.rows;
import static com.bn.nook.community.AppTestSupport.startApp;
import static com.bn.nook.community.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.community.service.LocalContactsSuggestService;
import com.bn.nook.db.ContactsProviderUtil;
import com.bn.nook.social.contacts.ContactManager;
import com.bn.nook.util.Oauth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MakeFriendsActivityTest {

    private final Application ctx = RuntimeEnvironment.getApplication();

    private String contactText(String luid, String column) {
        // Queries one column of the contact whose luid matches. The cursor is closed in finally
        // even if reading the value throws.
        Cursor c = ctx.getContentResolver().query(ContactsProviderUtil.CONTACTS_CONTENT_URI,
                new String[] { column }, "luid=?", new String[] { luid }, null);
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void myContactsInviteDirectlyOrThroughEmailPicker() throws Exception {
        startApp();
        // Gale's account is already known, so Gale is suggested above the contacts to invite.
        ContactManager.updateBNFlag(ctx, ContactsProviderUtil.getContactIdByLuid(ctx, "abc-7"), true);
        MakeFriendsActivity screen = openMakeFriends(R.id.find_from_contacts);
        // Opening this source starts LocalContactsSuggestService, which is checked as the next
        // service the activity started.
        assertEquals(LocalContactsSuggestService.class.getName(),
                shadowOf(screen).getNextStartedService().getComponent().getClassName());
        assertEquals("Find Friends in My Contacts",
                ((TextView) screen.findViewById(R.id.make_friends_title)).getText().toString());
        ListView list = screen.findViewById(android.R.id.list);
        // Waits for four children. subList(1, 4) skips the first row and leaves the flagged
        // contact, the invite label and the contact to invite.
        waitFor(() -> list.getChildCount() == 4);
        assertEquals(Arrays.asList("Gale Summers", "Invite a Friend", "Jordan Blake"), rows(list).subList(1, 4));

        // The row's buttons are looked up by string resource ids that serve as view ids.
        row(list, "Gale Summers").findViewById(R.string.add).performClick();
        // Adding drops the list from four children to two. The toast and the stored friend_email
        // then confirm the invitation.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(ctx.getString(R.string.invitation_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("gale.summers@example.com", contactText("abc-7", "friend_email"));

        row(list, "Jordan Blake").findViewById(R.string.invite).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Cancelling the picker stores no email, so friend_email stays null for that contact.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertNull(contactText("abc-8", "friend_email"));
        row(list, "Jordan Blake").findViewById(R.string.invite).performClick();
        // The second invite waits until the newest picker is showing, because getLatestDialog can
        // still return the cancelled one before it appears.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView emails = picker.findViewById(R.id.list);
        assertEquals(2, emails.getAdapter().getCount());
        // Picks the second of the two addresses (position 1) before done. That address is the one
        // later stored as friend_email.
        emails.performItemClick(emails.getAdapter().getView(1, null, emails), 1, 1);
        picker.findViewById(R.id.done).performClick();
        waitFor(() -> rows(list).isEmpty());
        assertEquals("jb@example.net", contactText("abc-8", "friend_email"));
        // With no rows left, the generic no-results view is visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.generic_no_results).getVisibility());
    }

    @Test
    public void facebookContactsAndSetupAccount() throws Exception {
        // The OAuth info is cached before the screen opens, so the social-network source finds an
        // account marked as linked.
        Oauth.cacheOauthInfo(ctx, new JSONObject().put("networkType", 1).put("linked", true));
        MakeFriendsActivity screen = openMakeFriends(R.id.find_from_fb);
        assertEquals("Find Friends in My Social Network",
                ((TextView) screen.findViewById(R.id.make_friends_title)).getText().toString());
        ListView list = screen.findViewById(android.R.id.list);
        // rows(list) has two entries, and the contact is the second one. Its button shows the
        // R.string.add text.
        assertEquals(2, rows(list).size());
        assertEquals("Harper Quinn", rows(list).get(1));
        assertEquals(ctx.getString(R.string.add), ((TextView) row(list, "Harper Quinn")
                .findViewById(R.string.add)).getText().toString());

        // The setup button starts the accounts settings activity, which is checked by class name
        // on the last started intent.
        screen.findViewById(R.id.setup_account_btn).performClick();
        assertEquals("com.bn.nook.social.settings.AccountsSettingsActivity",
                lastStarted(screen).getComponent().getClassName());
    }

    @Test
    public void contactWithoutEmailIsNotInvitedAndHiddenContactIsMarked() throws Exception {
        startApp();
        long morgan = ContactsProviderUtil.getContactIdByLuid(ctx, "abc-10");
        // Clears earlier broadcasts so that the empty check below covers only what EmailSelector
        // sends.
        shadowOf(ctx).clearBroadcastIntents();
        // Runs the selector for a contact that has no email, and then polls until its toast
        // appears.
        new FriendManager.EmailSelector(ctx, morgan, null).execute();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ctx.getString(R.string.invitation_sent_error), ShadowToast.getTextOfLatestToast());
        // After the failed invite, friend_status stays "0" and no broadcast has been sent.
        assertEquals("0", contactText("abc-10", "friend_status"));
        assertTrue(shadowOf(ctx).getBroadcastIntents().isEmpty());

        // Hiding the contact sets its view_state column to "1".
        FriendManager.hideContact(ctx, morgan);
        assertEquals("1", contactText("abc-10", "view_state"));
    }
}
