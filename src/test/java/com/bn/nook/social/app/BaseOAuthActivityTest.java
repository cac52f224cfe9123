/*
 * Robolectric tests drive a minimal subclass of BaseOAuthActivity through account linking. The
 * activity starts with a network-type extra and loads a sign-in page. That page's query carries a
 * serial number, the network type and a signature that is DES-encrypted and then Base64-encoded.
 * The page answers through the "androidClient" JavaScript interface. start builds the activity,
 * loadedUrl waits for the page load, which is prepared off the main thread, answer calls the
 * interface by reflection, and broadcasts filters the recorded broadcasts by action. The four
 * tests cover a linked answer, an error answer, an answer after leaving the page's site, and
 * starting with no network.
 */
package com.bn.nook.social.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import com.bn.nook.social.widget.OAuthWebView;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The broadcast log and toast counts the tests assert start empty because Robolectric resets that
 * state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseOAuthActivityTest {

    /**
     * The same key passes the network type into the activity and carries it back in the result
     * intent.
     */
    private static final String EXTRA_NETWORK = "com.bn.nook.social.util.CommonSocialUtil.SocialNetworkType";

    /** The social app's part of the OAuth screen (see example/LinkSocialNetworkActivity). */
    public static class LinkActivity extends BaseOAuthActivity {
        /**
         * Kept in a field so the tests can reach the web view's shadow: last loaded URL, web view
         * client and JavaScript interfaces.
         */
        OAuthWebView webView;

        /**
         * The order matters: the web view is set as content and handed to the base class with a
         * progress bar before init() runs, since the tests expect init to load the page into that
         * same view.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            webView = new OAuthWebView(this);
            setContentView(webView);
            setOAuthWebView(webView, new ProgressBar(this));
            init();
        }
    }

    /**
     * Used to build intents, reach the connectivity service and read the application's broadcast
     * log.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void linkedAnswerCachesLinkAndReturnsNetwork() throws Exception {
        // The controller is kept so the test can later run the lifecycle down to destroy.
        ActivityController<LinkActivity> controller = start();
        LinkActivity activity = controller.get();
        Uri url = Uri.parse(loadedUrl(activity));
        // clearQuery strips the parameters, so only scheme, host and path are compared here.
        assertEquals("http://localhost:8080/oauth", url.buildUpon().clearQuery().build().toString());
        assertEquals("SN0000STANDIN01", url.getQueryParameter("serialNo"));
        // "1" is the network type that start() puts in the intent extra.
        assertEquals("1", url.getQueryParameter("networkType"));
        // The signature parameter is Base64-decoded and then DES-decrypted with a key built from
        // fixed key bytes; the plain text must be the JSON of account id and device token.
        Cipher des = Cipher.getInstance("DES");
        des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec("c3FwfgFolU7pk5E1LNvcm2d".getBytes("UTF-8"))));
        assertEquals("{\"accountId\":1001,\"deviceToken\":\"device-token-1001\"}",
                new String(des.doFinal(Base64.decodeBase64(url.getQueryParameter("esign"))), "UTF-8"));

        // A linked answer must finish the activity with RESULT_OK and return the network type 1
        // under the same extra key.
        answer(activity, "{\"networkType\":1,\"linked\":true}");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra(EXTRA_NETWORK, -1));
        // The first oauth_changed broadcast must report the network as linked.
        Intent changed = broadcasts("com.encore.intent.action.social.oauth_changed").get(0);
        assertTrue(changed.getBooleanExtra("com.bn.nook.social.util.CommonSocialUtil.SocialNetworkIsLinked", false));
        // The lifecycle is run through pause, stop and destroy before the toast and the sync
        // broadcast are checked; by then exactly one sync broadcast must have been sent.
        controller.pause().stop().destroy();
        assertEquals("Account linked. Syncing...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, broadcasts("com.bn.nook.intent.action.do.sync").size());
    }

    @Test
    public void errorAnswerShowsErrorOnceAndStays() throws Exception {
        // An error answer must leave the activity open: its result stays RESULT_CANCELED, an
        // activity's default, and no oauth_changed broadcast is sent.
        LinkActivity activity = start().get();
        loadedUrl(activity);
        answer(activity, "{\"networkType\":1,\"error\":\"denied\"}");
        // A second, identical error answer must not raise a second toast, so the count stays at 1.
        answer(activity, "{\"networkType\":1,\"error\":\"denied\"}");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Could not link the account.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, broadcasts("com.encore.intent.action.social.oauth_changed").size());
    }

    @Test
    public void pageOfAnotherSiteCannotAnswer() throws Exception {
        LinkActivity activity = start().get();
        loadedUrl(activity);
        // Called directly, as the web view would on a link click; its return value is not checked.
        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView,
                "http://elsewhere.example/page"); // a link on the sign-in page
        // The same answer that finished the activity in the linked test must change nothing once
        // the page has left for another site.
        answer(activity, "{\"networkType\":1,\"linked\":true}");
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, broadcasts("com.encore.intent.action.social.oauth_changed").size());
    }

    @Test
    public void noConnectionFinishesCanceled() {
        // With no active network info, the connectivity manager reports no connection before the
        // activity is created.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LinkActivity activity = start().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Without a connection, no URL is ever loaded into the web view.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    private ActivityController<LinkActivity> start() {
        // setup() runs create, start, post-create, resume and visible.
        Intent intent = new Intent(app, LinkActivity.class).putExtra(EXTRA_NETWORK, 1);
        return Robolectric.buildActivity(LinkActivity.class, intent).setup();
    }

    /** Waits for the web view to load the OAuth page: it reads the registry off the main thread. */
    private static String loadedUrl(LinkActivity activity) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart (about 2 seconds). Each sleep lets the background
        // work run, and each idle runs what it posted to the main looper. The method returns null
        // if nothing loaded in time.
        for (int i = 0; i < 100 && shadowOf(activity.webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** The sign-in page's answer, through the androidClient interface as the page calls it. */
    private static void answer(LinkActivity activity, String json) throws Exception {
        // The object the page reaches under the name "androidClient"; onCloudResponse is looked up
        // by name on its runtime class.
        Object client = shadowOf(activity.webView).getJavascriptInterface("androidClient");
        Method method = client.getClass().getMethod("onCloudResponse", String.class);
        // Without @JavascriptInterface, the page's JavaScript could not call the method, so the
        // annotation is asserted before calling it.
        assertTrue("callable from the page", method.isAnnotationPresent(JavascriptInterface.class));
        // setAccessible lets the reflective call through even when the client's class is not
        // public.
        method.setAccessible(true);
        method.invoke(client, json);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Scans every broadcast the application recorded, in send order, keeping exact action
        // matches.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }
}
