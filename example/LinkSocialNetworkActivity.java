/*
 * The social app's OAuth screen, as that app subclasses the library's BaseOAuthActivity: it does only
 * its own part, laying out a web view and a progress bar and handing them to the base, which loads
 * the registry's OAuth page and answers the page. Oauth.launchOauthForResult starts such a screen
 * with the network-type extra.
 */
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bn.nook.social.app.BaseOAuthActivity;
import com.bn.nook.social.widget.OAuthWebView;

public class LinkSocialNetworkActivity extends BaseOAuthActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        OAuthWebView webView = new OAuthWebView(this);
        ProgressBar progressBar = new ProgressBar(this);
        frame.addView(webView);
        frame.addView(progressBar);
        setContentView(frame);
        setOAuthWebView(webView, progressBar);
        init();
    }
}
