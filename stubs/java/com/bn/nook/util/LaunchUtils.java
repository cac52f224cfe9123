/*
 * Stand-in for the device platform library's LaunchUtils: starts the device's other apps
 * (product details, lending, lend-offer receiver, error dialog) by intent, and this app's
 * single-friend feed. The social restriction check reads a device setting (off by default).
 */
package com.bn.nook.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class LaunchUtils {

    /** Device setting (Settings.System, int): non-zero when parental controls restrict social features. */
    public static final String SETTING_SOCIAL_RESTRICTED = "com.bn.nook.social_restricted";

    private static final String ACTION_DETAILS = "com.encore.intent.action.product.details";
    private static final String ACTION_LENDING = "com.encore.intent.action.lend";
    private static final String ACTION_LENDME_RECEIVER = "com.encore.intent.action.lendme.receiver";
    private static final String ACTION_ERROR_DIALOG = "com.encore.intent.action.error.dialog";

    private static Intent newIntent(String action, String ean, int themeType) {
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("product_details_ean", ean);
        intent.putExtra("theme_type", themeType);
        return intent;
    }

    public static boolean isSocialRestrictedHandled(Activity activity, int colorType) {
        boolean restricted = Settings.System.getInt(activity.getContentResolver(),
                SETTING_SOCIAL_RESTRICTED, 0) != 0;
        if (restricted) {
            Intent intent = new Intent(ACTION_ERROR_DIALOG);
            intent.putExtra("message", "Social features are restricted on this device.");
            intent.putExtra("theme_type", colorType);
            activity.startActivity(intent);
        }
        return restricted;
    }

    public static void launchDetailsActivity(Context context, String ean, int options, int themeType) {
        context.startActivity(newIntent(ACTION_DETAILS, ean, themeType).putExtra("details_options", options));
    }

    public static void launchLendingActivity(Context context, String ean, int themeType, String source) {
        context.startActivity(newIntent(ACTION_LENDING, ean, themeType).putExtra("source", source));
    }

    public static void launchLendMeReceiverActivity(Context context, String ean, int themeType) {
        context.startActivity(newIntent(ACTION_LENDME_RECEIVER, ean, themeType));
    }

    /** errorCode: -1 timeout, -1000 generic, else the cloud status code. */
    public static void launchErrorDialog(Context context, String title, String message, int errorCode,
            String cloudErrorCode, String detail) {
        Intent intent = new Intent(ACTION_ERROR_DIALOG);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("error_code", errorCode);
        intent.putExtra("cloud_error_code", cloudErrorCode);
        intent.putExtra("detail", detail);
        context.startActivity(intent);
    }

    public static void launchSingleFriendFeedActivity(Context context, long friendAccountId,
            String displayName, String pictureUrl, String source) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.bn.nook.community.SingleFriendFeedActivity");
        intent.putExtra("id", friendAccountId);
        intent.putExtra("name", displayName);
        intent.putExtra("picture", pictureUrl);
        intent.putExtra("component_name", source);
        context.startActivity(intent);
    }
}
