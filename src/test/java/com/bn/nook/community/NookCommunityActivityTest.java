/*
 * Checks how the main community screen shows one of three tab widgets. launch resolves the
 * launcher activity from the manifest, builds it, and lets posted work run. assertShown then
 * requires that only the given tab is selected and only its widget is visible, with the other two
 * GONE. The second test starts NookCommunityActivity with the lend-me action and waits for the
 * borrow shelf title.
 */
package com.bn.nook.community;

import static com.bn.nook.community.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.bn.nook.community.widget.LendMeShelfLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NookCommunityActivityTest {

    /**
     * TABS and WIDGETS are parallel arrays: index i pairs a tab with the widget it reveals, and
     * assertShown walks both together.
     */
    private static final int[] TABS = { R.id.tab_feeds, R.id.tab_profile, R.id.tab_lend_me };
    private static final int[] WIDGETS = { R.id.feeds, R.id.my_profile, R.id.lend_me };

    /** Starts the activity the manifest names for the launcher intent. */
    private static ActivityController<? extends Activity> launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity in this package that matches ACTION_MAIN with
        // CATEGORY_LAUNCHER. get(0) throws if none is declared.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup();
        // Five rounds of a real 20 ms sleep followed by idling the main looper. This gives
        // background work time to post its results before the tests look at the views.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return c;
    }

    private static void assertShown(Activity a, int shown) {
        for (int i = 0; i < TABS.length; i++) {
            // For shown = 1 this expects tab 0 unselected with its widget GONE, tab 1 selected and
            // VISIBLE, and tab 2 unselected and GONE.
            assertEquals(i == shown, a.findViewById(TABS[i]).isSelected());
            assertEquals(i == shown ? View.VISIBLE : View.GONE, a.findViewById(WIDGETS[i]).getVisibility());
        }
    }

    @Test
    public void opensOnFeedsAndEachTabShowsItsWidget() throws Exception {
        Activity a = launch().get();
        assertTrue(a instanceof NookCommunityActivity);
        assertShown(a, 0);
        // Visits profile, then lend-me, then feeds again, so every tab is selected once and the
        // return to feeds is checked too.
        for (int i : new int[] { 1, 2, 0 }) {
            a.findViewById(TABS[i]).performClick();
            assertShown(a, i);
        }
    }

    @Test
    public void startedByTheLendMeActionShowsLendMeAndFillsTheBorrowShelf() throws Exception {
        NookCommunityActivity a = Robolectric.buildActivity(NookCommunityActivity.class,
                new Intent("com.encore.intent.action.community.lendme")).setup().get();
        assertShown(a, 2);
        TextView borrow = ((LendMeShelfLayout) a.findViewById(R.id.borrowable_book_gallery_item)).title;
        // The shelf title fills in asynchronously, so the test polls until it reads "Borrow (4)".
        waitFor(() -> "Borrow (4)".contentEquals(borrow.getText()));
    }
}
