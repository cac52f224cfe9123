/*
 * Checks the settings screen, where the user turns the privacy option and each book's visibility
 * on or off. Each change goes to the cloud: it is kept when the cloud accepts it and undone on
 * screen when the cloud refuses. open waits for the loading spinner to go and then lets rows lay
 * out. rows reads each title with the visibility flag kept as a view tag. Outages are set up by
 * shutting down or replacing CommunityApplication's shared request helper, and the cloud's data is
 * changed through StandInWorld.
 */
package com.bn.nook.community;

import static com.bn.nook.community.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore$Docs;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.cloud.StandInWorld;
import com.bn.nook.community.core.CommunityApplication;
import com.bn.nook.util.GPBRequestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp")
public class CommunitySettingsActivityTest {

    /** Opens the settings screen and waits for its list of the user's books. */
    private static CommunitySettingsActivity open(Intent intent) throws InterruptedException {
        CommunitySettingsActivity screen = Robolectric.buildActivity(CommunitySettingsActivity.class, intent).setup().get();
        // The spinner turning GONE marks the end of the load, and the following idle lets the list
        // create the child rows that rows reads by index.
        waitFor(() -> screen.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return screen;
    }

    /** Each row: its title and whether the book is visible to friends. */
    private static List<String> rows(CommunitySettingsActivity screen) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " "
                    + row.findViewById(R.id.book_visibility).getTag(R.id.book_visibility));
        }
        return rows;
    }

    @Test
    public void privacyOptionAndBookVisibilityReachTheCloudAndStick() throws Exception {
        // A book no longer on the device is not listed.
        RuntimeEnvironment.getApplication().getContentResolver().delete(MediaStore$Docs.Products.INTERNAL_CONTENT_URI,
                "ean=?", new String[] { "9780000000028" });
        // The product row deleted just above leaves three books listed.
        NookCommunityActivity app = Robolectric.buildActivity(NookCommunityActivity.class).setup().get();
        shadowOf(app).getNextStartedActivity(); // the intro
        app.findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();

        CommunitySettingsActivity screen = open(intent);
        CheckedTextView option = (CheckedTextView) screen.findViewById(R.id.privacy_setting);
        // The option starts checked and every listed book starts visible.
        assertTrue(option.isChecked());
        assertEquals(Arrays.asList("Maps of Forgotten Rivers true", "The Lighthouse Keeper's Daughter true",
                "Winter Orchard true"), rows(screen));
        ((ListView) screen.findViewById(android.R.id.list)).getChildAt(1).findViewById(R.id.book_visibility).performClick();
        // The second book's visibility was clicked just before; now the option is turned off as
        // well.
        option.performClick();
        assertFalse(option.isChecked());
        Thread.sleep(300); // both answers
        screen.finish();

        List<String> changed = Arrays.asList("Maps of Forgotten Rivers true", "The Lighthouse Keeper's Daughter false",
                "Winter Orchard true");
        // The reopened screen shows both changes.
        CommunitySettingsActivity again = open(intent);
        assertFalse(((CheckedTextView) again.findViewById(R.id.privacy_setting)).isChecked());
        assertEquals(changed, rows(again));

        // With the cache emptied, the same state can only come from the cloud, which shows it took
        // both changes.
        CommunityHelper.destroyCache(again); // read from the cloud anew
        CommunitySettingsActivity fromCloud = open(intent);
        assertFalse(((CheckedTextView) fromCloud.findViewById(R.id.privacy_setting)).isChecked());
        assertEquals(changed, rows(fromCloud));
    }

    @Test
    public void changesTheCloudDoesNotTakeAreUndone() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunitySettingsActivity.class);
        CommunitySettingsActivity screen = open(intent);
        List<String> shown = rows(screen);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        CheckedTextView option = (CheckedTextView) screen.findViewById(R.id.privacy_setting);
        CommunityApplication.getGPBRequestHelper().shutdown(); // the cloud service is down
        list.getChildAt(1).findViewById(R.id.book_visibility).performClick();
        option.performClick();
        // Two toasts, one for each refused change.
        waitFor(() -> ShadowToast.shownToastCount() == 2); // both refused
        // The option is checked again and the rows equal those first shown, so both changes were
        // rolled back on screen.
        waitFor(() -> option.isChecked() && shown.equals(rows(screen)));

        ReflectionHelpers.setStaticField(CommunityApplication.class, "sGPBRequestHelper",
                new GPBRequestHelper(RuntimeEnvironment.getApplication())); // it is back, but no longer knows the account
        // The helper reaches the cloud again, but account id 999 makes both changes fail with
        // errors instead of toasts.
        StandInWorld.get().getJSONObject("user").put("account_id", 999);
        list.getChildAt(1).findViewById(R.id.book_visibility).performClick();
        option.performClick();
        List<Intent> errors = new ArrayList<>();
        // Each refusal starts an error screen, and the loop pops started intents until it has two.
        waitFor(() -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                errors.add(next);
            }
            return errors.size() == 2; // both errors
        });
        waitFor(() -> option.isChecked() && shown.equals(rows(screen)));
        screen.finish();

        // Reopening shows that neither refused change was saved.
        CommunitySettingsActivity again = open(intent);
        assertTrue(((CheckedTextView) again.findViewById(R.id.privacy_setting)).isChecked());
        assertEquals(shown, rows(again));
    }

    @Test
    public void bookStatusUnreachableShowsTheErrorAndCloses() throws Exception {
        // Shutdown is held back until the helper has its handler.
        waitFor(() -> ReflectionHelpers.getField(CommunityApplication.getGPBRequestHelper(), "mHandler") != null);
        CommunityApplication.getGPBRequestHelper().shutdown(); // the cloud service is down
        CommunitySettingsActivity screen = Robolectric.buildActivity(CommunitySettingsActivity.class).setup().get();
        // When book status can't be loaded, the screen finishes itself and starts the error dialog
        // action.
        waitFor(screen::isFinishing);
        assertEquals("com.encore.intent.action.error.dialog", shadowOf(screen).getNextStartedActivity().getAction());
    }
}
