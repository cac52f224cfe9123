/*
 * Shows a menu of four ways to add friends: from contacts, from Facebook, from Google, or by email
 * invitation. onCreate wires each button to onClick, builds a social context for checking which
 * networks are linked, and shows the Google button only while Google is unlinked. onClick logs a
 * usage event for the chosen option, then either opens a friend screen and finishes or starts an
 * OAuth flow under REQUEST_CODE_OAUTH. When that flow returns, onActivityResult reads the network
 * type from the result extras, opens the matching friends list and finishes.
 */
package com.bn.nook.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.community.util.CommunityUtil;
import com.bn.nook.social.common.core.SocialActivity;
import com.bn.nook.util.Oauth;
import com.bn.nook.util.Usage;

public class AddNookFriendsMenuActivity extends SocialActivity implements View.OnClickListener {
    private static final String TAG = AddNookFriendsMenuActivity.class.getSimpleName();

    /**
     * Both OAuth launches share this request code, so onActivityResult tells Facebook from Google
     * by the network-type extra in the result rather than by the code.
     */
    private static final int REQUEST_CODE_OAUTH = 1;

    /**
     * Built once in onCreate and reused by onClick for the Facebook link check, so the link checks
     * rely on onCreate having run first.
     */
    private Context mSocialContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_nook_friends_menu);

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.find_from_contacts).setOnClickListener(this);
        findViewById(R.id.find_from_fb).setOnClickListener(this);
        findViewById(R.id.invite_friend_email).setOnClickListener(this);

        Button findFromGoogle = (Button) findViewById(R.id.find_from_google);
        findFromGoogle.setOnClickListener(this);

        mSocialContext = Oauth.createSocialContext(this);

        // Social network type 2 is Google
        boolean googleLinked = Oauth.isOauthLinked(mSocialContext, 2);
        // Linked gives GONE and unlinked gives VISIBLE, so while it is shown the button always
        // leads to a new OAuth flow.
        findFromGoogle.setVisibility(googleLinked ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.find_from_contacts:
                Usage.log(this, Usage.Social__add_friend_item_selected, "contacts");
                CommunityUtil.launchMakeFriendsActivity(this, CommunityConstants.LIST_FILTER_MY_CONTACTS);
                finish();
                break;
            case R.id.find_from_fb:
                Usage.log(this, Usage.Social__add_friend_item_selected, "facebook");
                // Social network type 1 is Facebook
                boolean fbLinked = Oauth.isOauthLinked(mSocialContext, 1);
                // An unlinked account goes through OAuth first, and the menu stays open so
                // onActivityResult can open the list when the flow returns.
                if (!fbLinked) {
                    Oauth.launchOauthForResult(this, 1, REQUEST_CODE_OAUTH, null);
                } else {
                    CommunityUtil.launchMakeFriendsActivity(this, CommunityConstants.LIST_FILTER_FACEBOOK_CONTACTS);
                    finish();
                }
                break;
            case R.id.find_from_google:
                Usage.log(this, Usage.Social__add_friend_item_selected, "google");
                Oauth.launchOauthForResult(this, 2, REQUEST_CODE_OAUTH, null);
                break;
            case R.id.invite_friend_email:
                Usage.log(this, Usage.Social__add_friend_item_selected, "email");
                CommunityUtil.launchNewFriendActivity(this);
                finish();
                break;
            default:
                Log.e(TAG, "Id not recognized: " + v.getId());
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_CODE_OAUTH){
                // -1 is kept when data is null or the extra is absent, and it falls to the default
                // case, which only logs.
                int socialNetwork = -1;
                if(data != null){
                    socialNetwork = data.getIntExtra("com.bn.nook.social.util.CommonSocialUtil.SocialNetworkType", -1);
                }
                switch (socialNetwork) {
                    case 1:
                        CommunityUtil.launchMakeFriendsActivity(this, CommunityConstants.LIST_FILTER_FACEBOOK_CONTACTS);
                        break;
                    case 2:
                        CommunityUtil.launchMakeFriendsActivity(this, CommunityConstants.LIST_FILTER_MY_CONTACTS);
                        break;
                    default:
                        Log.e(TAG, "Unknown socialNetwork: " + socialNetwork);
                }
                // Runs after any successful OAuth result, including an unknown network type. A
                // cancelled or failed flow skips this branch and leaves the menu open.
                finish();
            }
        }
    }
}
