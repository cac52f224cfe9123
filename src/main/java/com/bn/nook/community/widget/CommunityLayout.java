/*
 * Abstract LinearLayout base for community views that keeps references to the owning activity and
 * its Handler; both stay null until the owner calls the setters, and subclasses must implement
 * cleanupTree.
 */
package com.bn.nook.community.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class CommunityLayout extends LinearLayout {

    private Activity mActivity;
    /**
     * Protected so that subclasses can post to the activity's handler directly.
     */
    protected Handler mActivityHandler;

    public CommunityLayout(Context context) {
        this(context, null);
    }

    public CommunityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallingActivity(Activity activity) {
        mActivity = activity;
    }

    public void setActivityHandler(Handler handler) {
        mActivityHandler = handler;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Handler getActivityHandler() {
        return mActivityHandler;
    }

    public abstract void cleanupTree();
}
