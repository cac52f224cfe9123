/*
 * Drives the intro flow through Robolectric. startAndOpenIntro launches the app with startApp,
 * takes the intent it last started, and builds an IntroActivity from it, or returns null when
 * nothing was started. Several calls in one test see the preferences left by earlier clicks:
 * "later" keeps the intro coming back, and "done" stops it. dots reads the page indicator by
 * rendering the gallery into a bitmap and sampling pixels, and firstPage reads which drawable
 * resource built the first page. The other tests check the one-time tip bubble, and that a
 * cancelled intro result is offered again after the launcher activity restarts.
 */
package com.bn.nook.community;

import static com.bn.nook.community.AppTestSupport.lastStarted;
import static com.bn.nook.community.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bn.nook.widget.ImageGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /** Starts the app and opens the intro it asks for; null when it asks for none. */
    private static IntroActivity startAndOpenIntro() {
        // lastStarted is given the activity that startApp returns. A null result means the
        // launcher started nothing, which the last call in introOpensOnEachStartUntilDone expects
        // once the intro is done.
        Intent intro = lastStarted(startApp());
        if (intro == null) {
            return null;
        }
        // Checks that the started intent really targets IntroActivity before building it, so a
        // different screen cannot pass as the intro.
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so its views exist and
        // findViewById works on them.
        return Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
    }

    /** The five position dots along the gallery's top, as drawn: o lit, . unlit, ? no dot there. */
    private static String dots(ImageGallery gallery) {
        // Draws the whole gallery into an off-screen bitmap of its current size. The gallery must
        // already be laid out, because createBitmap rejects a zero width or height.
        Bitmap shown = Bitmap.createBitmap(gallery.getWidth(), gallery.getHeight(), Bitmap.Config.ARGB_8888);
        gallery.draw(new Canvas(shown));
        // The reference colours come from pixel (5, 5) of each dot drawable. Each sampled screen
        // pixel is classified by an exact colour match against them.
        int on = BitmapFactory.decodeResource(gallery.getResources(), R.drawable.dot_on).getPixel(5, 5);
        int off = BitmapFactory.decodeResource(gallery.getResources(), R.drawable.dot_off).getPixel(5, 5);
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Samples five points on row y=5, 20 pixels apart, starting 45 pixels left of the
            // centre. For a width of 600 that gives x = 255, 275, 295, 315 and 335.
            int pixel = shown.getPixel(gallery.getWidth() / 2 - 45 + 20 * i, 5);
            // A pixel that matches neither reference becomes '?', so a shifted or missing dot
            // fails the string comparison.
            dots.append(pixel == on ? 'o' : pixel == off ? '.' : '?');
        }
        return dots.toString();
    }

    @Test
    public void introOpensOnEachStartUntilDone() {
        IntroActivity intro = startAndOpenIntro();
        ImageGallery gallery = intro.findViewById(R.id.gallery);
        // getView(0, ...) builds the first page straight from the adapter. A null drawable would
        // mean no image was set on it.
        assertTrue(((ImageView) gallery.getAdapter().getView(0, null, gallery)).getDrawable() != null);
        assertEquals("o....", dots(gallery));
        // A zero animation duration lets the key press finish its scroll once the looper idles, so
        // the lit dot moves from the first position to the second.
        gallery.setAnimationDuration(0);
        gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowLooper.idleMainLooper();
        assertEquals(".o...", dots(gallery));
        // The later button finishes the activity with RESULT_OK but does not stop the intro, since
        // the next startAndOpenIntro still gets one.
        intro.findViewById(R.id.later).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());

        intro = startAndOpenIntro();
        // done also finishes the activity, and after it the next start requests no intro, so
        // startAndOpenIntro returns null.
        intro.findViewById(R.id.done).performClick();
        assertTrue(intro.isFinishing());

        assertNull(startAndOpenIntro());
    }

    @Test
    public void introDoneWithTheSocialAppMarksItViewed() {
        // Installs the social package, with a real data directory, through the shadow package
        // manager so that IntroActivity finds it present.
        PackageInfo social = new PackageInfo();
        social.packageName = "com.bn.nook.social";
        social.applicationInfo = new ApplicationInfo();
        social.applicationInfo.packageName = social.packageName;
        social.applicationInfo.dataDir = RuntimeEnvironment.getApplication().getDir("social", 0).getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(social);
        IntroActivity intro = startAndOpenIntro();
        // With that package installed and no intro seen yet, the first page is decoded from
        // intro_social_new.
        assertEquals(R.drawable.intro_social_new, firstPage(intro));
        intro.findViewById(R.id.done).performClick();

        // The done click above recorded something outside this app's intro flag. Clearing only the
        // flag therefore yields intro_social_update rather than intro_social_new.
        SharedPreferencesHelper.setIntroScreenViewed(RuntimeEnvironment.getApplication(), false); // this app's data cleared
        assertEquals(R.drawable.intro_social_update, firstPage(startAndOpenIntro()));
    }

    private static int firstPage(IntroActivity intro) {
        ImageGallery gallery = intro.findViewById(R.id.gallery);
        // getCreatedFromResId gives the resource id the drawable was decoded from, so pages are
        // compared by resource rather than by pixels.
        return shadowOf(((ImageView) gallery.getAdapter().getView(0, null, gallery)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tipBubblePointsAtAddFriendOnce() {
        startApp();
        // Advances the main looper by two seconds of virtual time, so that work posted with a
        // delay up to then gets to run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        PopupWindow bubble = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(bubble.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.first_time_user_msg),
                ((TextView) bubble.getContentView().findViewById(R.id.bubble)).getText().toString());
        // The right-hand pointer is the visible one on the bubble.
        assertEquals(View.VISIBLE, bubble.getContentView().findViewById(R.id.pointer_right).getVisibility());

        startApp();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After a second start the latest popup is still the same object, so no new bubble was
        // shown.
        assertSame(bubble, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void introLeftWithoutAnswerIsOfferedAgainOnRestart() {
        // Builds the launcher activity directly so that the same controller can cycle it through
        // pause, stop and restart.
        ActivityController<NookCommunityActivity> app = Robolectric.buildActivity(NookCommunityActivity.class).setup();
        Intent intro = lastStarted(app.get());
        // A cancelled result leaves the intro unanswered, so resuming after the restart starts
        // IntroActivity again.
        shadowOf(app.get()).receiveResult(intro, Activity.RESULT_CANCELED, null);
        app.pause().stop().restart().start().resume();
        intro = lastStarted(app.get());
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        // RESULT_OK is the answer that ends the requests: after the next restart nothing is
        // started.
        shadowOf(app.get()).receiveResult(intro, Activity.RESULT_OK, null);
        app.pause().stop().restart().start().resume();
        assertNull(lastStarted(app.get()));
    }
}
