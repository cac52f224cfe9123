/*
 * Stand-in for the device platform library's Oauth helper: keeps the link state of each social
 * network in the social app's SharedPreferences and starts the social app's OAuth screen.
 * A cloud OAuth response is a JSON object with "networkType" (int), "linked" (boolean) and,
 * when the sign-in failed, "error".
 */
package com.bn.nook.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

public class Oauth {

    private static final String SOCIAL_PACKAGE = "com.bn.nook.social";
    private static final String PREFS = "oauth";
    private static final String ACTION_OAUTH = "com.encore.intent.action.social.oauth";
    private static final String EXTRA_NETWORK = "com.bn.nook.social.util.CommonSocialUtil.SocialNetworkType";

    /** The social app's context; where the social library runs inside this app, the application context. */
    public static Context createSocialContext(Context context) {
        try {
            return context.createPackageContext(SOCIAL_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            return context.getApplicationContext();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return createSocialContext(context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isOauthLinked(Context context, int socialNetwork) {
        return prefs(context).getBoolean("linked_" + socialNetwork, false);
    }

    public static void cacheOauthInfo(Context context, JSONObject response) {
        int network = response.optInt("networkType", -1);
        prefs(context).edit().putBoolean("linked_" + network, response.optBoolean("linked"))
                .putString("info_" + network, response.toString()).commit();
    }

    public static void clearOauthInfoCache(Context context, int socialNetwork) {
        prefs(context).edit().remove("linked_" + socialNetwork).remove("info_" + socialNetwork).commit();
    }

    public static boolean isOauthError(JSONObject response, int socialNetwork) {
        return response.has("error") && response.optInt("networkType", socialNetwork) == socialNetwork;
    }

    public static void launchOauthForResult(Activity activity, int socialNetwork, int requestCode,
            Bundle extras) {
        Intent intent = new Intent(ACTION_OAUTH);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_NETWORK, socialNetwork);
        activity.startActivityForResult(intent, requestCode);
    }
}
