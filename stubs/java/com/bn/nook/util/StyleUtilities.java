/*
 * Stand-in for the device platform library's StyleUtilities: maps the caller's colour type
 * (intent extra "theme_type") to a dialog theme of the framework.
 */
package com.bn.nook.util;

import android.content.Intent;

public class StyleUtilities {

    /** The dark colour type; every other type gets the light theme. */
    private static final int COLOR_TYPE_DARK = 2;

    public static int getColorType(Intent intent, int defaultColorType) {
        return intent.getIntExtra("theme_type", defaultColorType);
    }

    public static int getThemeResource(Intent intent, int defaultColorType) {
        return getThemeResource(getColorType(intent, defaultColorType));
    }

    public static int getThemeResource(int colorType) {
        return colorType == COLOR_TYPE_DARK ? android.R.style.Theme_DeviceDefault_Dialog_NoActionBar
                : android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;
    }
}
