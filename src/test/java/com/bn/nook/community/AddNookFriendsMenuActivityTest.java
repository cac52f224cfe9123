/*
 * Checks the add-friend menu. Each test reaches it the way a user does: it clicks the launcher's
 * add_friend button and builds the menu from the intent that click started. It then clicks entries
 * and reads the intent each click starts. Link state is set by caching a JSON record per network
 * type through Oauth.cacheOauthInfo. That record decides whether find_from_google is shown and
 * whether find_from_fb goes through the OAuth screen first.
 */
package com.bn.nook.community;

import static com.bn.nook.community.AppTestSupport.lastStarted;
import static com.bn.nook.community.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bn.nook.util.Oauth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddNookFriendsMenuActivityTest {

    /**
     * The extra key under which the menu passes the network type to the OAuth screen; the test
     * reads it back from the started intent.
     */
    private static final String NETWORK = "com.bn.nook.social.util.CommonSocialUtil.SocialNetworkType";

    /** The launcher's "add friend" button opens the menu. */
    private static AddNookFriendsMenuActivity openMenu() {
        NookCommunityActivity app = startApp();
        app.findViewById(R.id.add_friend).performClick();
        // lastStarted also drains older started intents, so a later lastStarted(menu) sees only
        // what the menu itself started.
        return Robolectric.buildActivity(AddNookFriendsMenuActivity.class, lastStarted(app)).setup().get();
    }

    private static void link(int network) throws Exception {
        Oauth.cacheOauthInfo(RuntimeEnvironment.getApplication(),
                new JSONObject().put("networkType", network).put("linked", true));
    }

    private static void assertMakeFriends(int list, Intent started) {
        assertEquals(MakeFriendsActivity.class.getName(), started.getComponent().getClassName());
        // 0 is the fallback for a missing extra, so a missing list type fails the comparison
        // against 1 or 2.
        assertEquals(list, started.getIntExtra("key_make_friends_list", 0));
    }

    @Test
    public void contactsEmailInviteAndGoogleEntries() throws Exception {
        AddNookFriendsMenuActivity menu = openMenu();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.find_from_google).getVisibility());
        menu.findViewById(R.id.find_from_contacts).performClick();
        assertMakeFriends(1, lastStarted(menu));
        assertTrue(menu.isFinishing());

        menu = openMenu();
        menu.findViewById(R.id.invite_friend_email).performClick();
        Intent contact = lastStarted(menu);
        assertEquals("com.encore.intent.action.contact.view", contact.getAction());
        assertTrue(contact.getBooleanExtra("add_nook_friend", false));

        // Marks network type 2 as linked; the menu opened on the next line reads the cached
        // record.
        link(2);
        // With type 2 linked, a fresh menu hides find_from_google.
        assertEquals(View.GONE, openMenu().findViewById(R.id.find_from_google).getVisibility());
    }

    @Test
    public void facebookLinksFirstThenOpensFacebookContacts() throws Exception {
        AddNookFriendsMenuActivity menu = openMenu();
        menu.findViewById(R.id.find_from_fb).performClick();
        Intent oauth = lastStarted(menu);
        assertEquals("com.encore.intent.action.social.oauth", oauth.getAction());
        assertEquals(1, oauth.getIntExtra(NETWORK, 0));

        // The same intent serves as both request and result data. A cancelled result must leave
        // the menu open and start nothing.
        shadowOf(menu).receiveResult(oauth, Activity.RESULT_CANCELED, oauth);
        assertFalse(menu.isFinishing());
        assertNull(lastStarted(menu));

        menu.findViewById(R.id.find_from_fb).performClick();
        oauth = lastStarted(menu);
        // The link is cached before the OK result arrives, so when the menu handles the result it
        // sees type 1 linked and opens list type 2.
        link(1);
        shadowOf(menu).receiveResult(oauth, Activity.RESULT_OK, oauth);
        assertMakeFriends(2, lastStarted(menu));
        assertTrue(menu.isFinishing());

        // A new menu with type 1 already linked skips OAuth, and find_from_fb opens list 2
        // straight away.
        menu = openMenu();
        menu.findViewById(R.id.find_from_fb).performClick();
        assertMakeFriends(2, lastStarted(menu));
    }
}
