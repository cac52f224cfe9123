/*
 * Hosts the OAuth web flow for one social network and reports how it ended. onCreate reads the
 * network type and view-mode flag from the launch intent, records whether the network was already
 * linked, and presets a canceled result. A subclass must hand over its web view and progress bar
 * through setOAuthWebView before calling init, which wires the web clients and a response listener
 * and then loads the page or finishes when offline. Each cloud response is cached through Oauth,
 * and the link state is then rechecked. When linked, the result becomes OK and, outside view mode,
 * the activity finishes so onDestroy can show a success toast; any change in link state is
 * broadcast.
 */
package com.bn.nook.social.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bn.nook.social.R;
import com.bn.nook.social.util.CommonSocialUtil;
import com.bn.nook.social.widget.OAuthWebView;
import com.bn.nook.util.Oauth;
import com.bn.nook.util.SystemUtils;

import org.json.JSONObject;

/**
 * Base activity for handling OAuth of the different kinds of social networks.
 * When the link state of the social network changes, an intent with the
 * "com.encore.intent.action.social.oauth_changed" action, the social network type and
 * the social network link state is broadcast.
 */
public abstract class BaseOAuthActivity extends Activity {

    private static final String TAG = BaseOAuthActivity.class.getSimpleName();

    /**
     * Stays -1 when the launch intent lacks the type extra; checkChangeAndBroadcastIfNeeded then
     * sends no broadcast.
     */
    private int mSocialNetwork = -1;
    private ProgressBar mProgressBar;
    private OAuthWebView mOAuthWebView;
    private Bundle mOauthExtras;
    private boolean mIsViewMode;
    private boolean mShowSuccess;
    /**
     * Link state from the last check; the broadcast fires only when the current state differs from
     * this value.
     */
    private boolean mIsSocialNetworkPreviouslyLinked;
    /**
     * Keeps the error toast to one per activity instance, however many error responses arrive.
     */
    private boolean mErrorShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // default is to not succeed - let calling code check however.
        setResult(RESULT_CANCELED, getIntent());

        mSocialNetwork = (getIntent()).getIntExtra("com.bn.nook.social.util.CommonSocialUtil.SocialNetworkType", -1);

        mOauthExtras = getIntent().getExtras();
        // getExtras() returns null when the intent carries no extras, so view mode then defaults
        // to false.
        mIsViewMode = mOauthExtras != null ? mOauthExtras.getBoolean(
                "com.bn.nook.social.util.CommonSocialUtil.OauthIsViewMode", false) : false;

        // Baseline for checkChangeAndBroadcastIfNeeded, so a flow that ends in the same state it
        // started with broadcasts nothing.
        mIsSocialNetworkPreviouslyLinked = Oauth.isOauthLinked(getApplicationContext(),
                mSocialNetwork);
    }

    protected int getSocialNetwork() {
        return mSocialNetwork;
    }

    /**
     * Must be called before init, because init dereferences mOAuthWebView without a null check.
     */
    protected void setOAuthWebView(OAuthWebView webView, ProgressBar progressBar) {
        mOAuthWebView = webView;
        mProgressBar = progressBar;
    }

    protected void init() {
        mOAuthWebView.setWebChromeClient(new OAuthWebView.DefaultOAuthWebChromeClient(mProgressBar));
        mOAuthWebView.setWebViewClient(new OAuthWebView.DefaultOAuthWebViewClient(mProgressBar));
        mOAuthWebView.setOnCloudResponseListener(new OAuthWebView.OnCloudResponseListener() {
            @Override
            public void onCloudResponse(JSONObject responseContent) {
                // call cache oauth info
                Oauth.cacheOauthInfo(getApplicationContext(), responseContent);

                // display success and exit
                if (Oauth.isOauthLinked(getApplicationContext(), mSocialNetwork)) {
                    // In view mode the result is still set to OK, but the activity stays open and
                    // no success toast is flagged.
                    setResult(RESULT_OK, getIntent());

                    if (!mIsViewMode) {
                        // onDestroy reads this flag; it is set only on this linked, non-view-mode
                        // path.
                        mShowSuccess = true;
                        finish();
                    }
                }
                // check for error
                else if (!mErrorShown && Oauth.isOauthError(responseContent, mSocialNetwork)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.oauth_error),
                            Toast.LENGTH_LONG).show();
                    mErrorShown = true;
                }

                // Runs after every response, including ones that are neither linked nor an error,
                // so a link or unlink is reported as soon as it is seen.
                checkChangeAndBroadcastIfNeeded();
            }
        });

        // If connected, then init the webview
        if (SystemUtils.isConnectedHandleReconnect(this)) {
            mOAuthWebView.init(getSocialNetwork(), mOauthExtras);
        }
        // no connection so bail.
        else {
            // Finishing here leaves the RESULT_CANCELED set in onCreate.
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (mOAuthWebView != null) {
            mOAuthWebView.clearCache(true);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Link state is checked again at teardown, so the toast and sync follow only if the
        // network is still linked.
        if (mShowSuccess && Oauth.isOauthLinked(getApplicationContext(), mSocialNetwork)) {
            if (isSyncApplicable()) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.oauth_success_syncing), Toast.LENGTH_LONG).show();
                CommonSocialUtil.triggerABCSync(BaseOAuthActivity.this);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.oauth_success),
                        Toast.LENGTH_LONG).show();
            }
        }

        super.onDestroy();
    }

    private void checkChangeAndBroadcastIfNeeded() {
        boolean isSocialNetworkLinked = Oauth
                .isOauthLinked(getApplicationContext(), mSocialNetwork);

        if (mIsSocialNetworkPreviouslyLinked != isSocialNetworkLinked) {
            // For an unknown type (-1) the broadcast is skipped, but the baseline below is still
            // updated.
            if (mSocialNetwork != -1) {
                Intent intent = new Intent("com.encore.intent.action.social.oauth_changed");
                intent.putExtra("com.bn.nook.social.util.CommonSocialUtil.SocialNetworkType", mSocialNetwork);
                intent.putExtra("com.bn.nook.social.util.CommonSocialUtil.SocialNetworkIsLinked", isSocialNetworkLinked);
                sendBroadcast(intent);
            }

            mIsSocialNetworkPreviouslyLinked = isSocialNetworkLinked;
        }
    }

    private boolean isSyncApplicable() {
        boolean isSyncApplicable = true;
        // Types 4 and 7 give false; every other value, including -1, gives true.
        switch (mSocialNetwork) {
            // these social network types are not synced
            case 4:
            case 7: {
                isSyncApplicable = false;
                break;
            }
        }

        return isSyncApplicable;
    }
}
