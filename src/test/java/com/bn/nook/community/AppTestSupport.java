package com.bn.nook.community;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helpers: the app's start, started intents, waiting for background work, list rows. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Starts the launcher screen; its start triggers the ABC sync that fills the address book.
     * Screens are in touch mode, as on the device, so lists have no selection.
     */
    public static NookCommunityActivity startApp() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        NookCommunityActivity app = Robolectric.buildActivity(NookCommunityActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        return app;
    }

    /** The last activity the given one started; the earlier ones are cleared. */
    public static Intent lastStarted(Activity a) {
        Intent last = shadowOf(a).getNextStartedActivity();
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
        return last;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Each row's name (or a header's text), as the list's adapter makes them. */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView name = v.findViewById(R.id.friend_name);
            out.add((name != null ? name : (TextView) v).getText().toString());
        }
        return out;
    }

    /** The row showing this name. */
    public static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = v.findViewById(R.id.friend_name);
            if (t != null && name.contentEquals(t.getText())) {
                return v;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    /** From the launcher's "add friend" menu, the given entry's Make friends screen, once its list is loaded. */
    public static MakeFriendsActivity openMakeFriends(int entry) throws InterruptedException {
        NookCommunityActivity app = startApp();
        app.findViewById(R.id.add_friend).performClick();
        AddNookFriendsMenuActivity menu = Robolectric.buildActivity(AddNookFriendsMenuActivity.class,
                lastStarted(app)).setup().get();
        menu.findViewById(entry).performClick();
        MakeFriendsActivity screen = Robolectric.buildActivity(MakeFriendsActivity.class, lastStarted(menu))
                .setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        return screen;
    }
}
