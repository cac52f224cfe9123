/*
 * Base activity that closes itself whenever LaunchUtils reports the social restriction as handled,
 * checking once on creation and again on each restart.
 */
package com.bn.nook.social.common.core;

import android.app.Activity;
import android.os.Bundle;

import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.StyleUtilities;

/**
 * Base class implementing features common to social activities.
 */
public class SocialActivity extends Activity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleSocialRestriction();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Repeated on restart so that a restriction taking effect while the activity was stopped
        // still closes it.
        handleSocialRestriction();
    }
    
    private void handleSocialRestriction() {
        if(LaunchUtils.isSocialRestrictedHandled(this, StyleUtilities.getColorType(getIntent(), 0))) {
            finish();
        }
    }
}
