/*
 * Stand-in for the device platform library's PopupActivity: an activity shown as a popup with
 * the given layout, which closes when the user touches outside it.
 */
package com.bn.nook.app;

import android.app.Activity;
import android.os.Bundle;

public class PopupActivity extends Activity {

    /** Calls Activity's onCreate(Bundle) directly: subclasses call this from their own onCreate(Bundle). */
    public void onCreate(Bundle savedInstanceState, int layoutResId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
        setFinishOnTouchOutside(true);
    }
}
