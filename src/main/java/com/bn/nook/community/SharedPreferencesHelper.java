/*
 * Static helpers that read and write two private SharedPreferences files. "community_data" holds
 * the tooltip and intro-screen flags, the paging totals and the time of the last book-list update;
 * "profile" holds string profile entries under any key. Each setter opens an editor, makes one
 * change and commits synchronously. Getters fall back to false, 0 or 0L when a key is absent.
 */
package com.bn.nook.community;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * This class manages multiple shared preferences
 */
@SuppressWarnings("deprecation")
public class SharedPreferencesHelper{
    
    /**
     * Not instantiable; all access goes through the static methods.
     */
    private SharedPreferencesHelper() {}
    
    /**
     * Keys of the "community_data" file; within this class PREF_TOTAL_FRIEND_ITEM_KEY is only
     * removed, never written.
     */
    public interface SettingsPreferences {
        public static final String SHARED_PREF_SETTINGS = "community_data";
        
        public static final String PREF_TOOLTIP = "tooltip";
        
        public static final String PREF_TOTAL_FRIEND_ITEM_KEY = "total_friend_item";
        
        public static final String PREF_TOTAL_BOOK_ITEM_KEY = "total_book_item";
        
        public static final String PREF_INTRO_SCREEN = "intro_screen";
        
        public static final String PREF_LAST_BOOK_UPDATE = "last_book_list_update";        
    }
    
    /**
     * Keys of the "profile" file; setProfileData accepts any key, so these names are not enforced.
     */
    public interface ProfilePreferences {
        public static final String SHARED_PREF_PROFILE = "profile";
        
        public static final String PREF_PROFILE_PICTURE = "profile_picture";
        
        public static final String PREF_RECOMMEND_COUNT = "recommend_count";
    }
    
    /**
     * Selects the settings file in one place; the profile methods open their own file directly.
     */
    private static SharedPreferences getSharedPref(Context ctx) {
        return ctx.getSharedPreferences(SettingsPreferences.SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
    }

    public static void setFirstTimeUserMessageDisplayed(Context ctx, boolean displayed) {
        final SharedPreferences.Editor editor = getSharedPref(ctx).edit();
        editor.putBoolean(SettingsPreferences.PREF_TOOLTIP, displayed);
        // commit writes synchronously before returning, so a getter called right after sees the
        // new value.
        editor.commit();
    }

    public static boolean getFirstTimeUserMessageDisplayed(Context ctx) {
        return getSharedPref(ctx).getBoolean(SettingsPreferences.PREF_TOOLTIP, false);
    }
    
    /**
     * Clears both paging totals together; afterwards getBookTotalItem returns 0.
     */
    public static void removePagingSharedPref(Context ctx) {
        final SharedPreferences.Editor editor = getSharedPref(ctx).edit();
        editor.remove(SettingsPreferences.PREF_TOTAL_FRIEND_ITEM_KEY);
        editor.remove(SettingsPreferences.PREF_TOTAL_BOOK_ITEM_KEY);
        editor.commit();
    }
    
    public static void updateBookTotalItem(Context ctx, int total) {
        final SharedPreferences.Editor editor = getSharedPref(ctx).edit();
        editor.putInt(SettingsPreferences.PREF_TOTAL_BOOK_ITEM_KEY, total);
        editor.commit();
    }
    
    public static int getBookTotalItem(Context ctx) {
        return getSharedPref(ctx).getInt(SettingsPreferences.PREF_TOTAL_BOOK_ITEM_KEY,0);
    }
    
    /**
     * time of the last book list update
     */
    public static long getLastUpdate(Context ctx) {
        // Returns 0 if the time was never set or has been cleared by removeLastUpdate.
        return getSharedPref(ctx).getLong(SettingsPreferences.PREF_LAST_BOOK_UPDATE, 0L);
    }
    
    /**
     * test condition if intro screen was viewed by user
     */
    public static boolean isIntroScreenViewed(Context ctx) {
        return getSharedPref(ctx).getBoolean(SettingsPreferences.PREF_INTRO_SCREEN, false);
    }
    
    /**
     * condition which should change after user viewed intro screen
     */
    public static void setIntroScreenViewed(Context ctx, boolean viewed) {
        final SharedPreferences.Editor editor = getSharedPref(ctx).edit();
        editor.putBoolean(SettingsPreferences.PREF_INTRO_SCREEN, viewed);
        editor.commit();
    }
    
    public static void removeLastUpdate(Context ctx) {
        final SharedPreferences.Editor editor = getSharedPref(ctx).edit();
        editor.remove(SettingsPreferences.PREF_LAST_BOOK_UPDATE);
        editor.commit();
    }
    
    public static void setLastUpdate(Context ctx) {
        final SharedPreferences.Editor editor = getSharedPref(ctx).edit();
        // Stores the wall-clock time in milliseconds since the epoch at the moment of the call;
        // callers cannot pass a time of their own.
        editor.putLong(SettingsPreferences.PREF_LAST_BOOK_UPDATE, System.currentTimeMillis());
        editor.commit();
    }
    
    public static Map<String, ?> getProfileData(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(
                ProfilePreferences.SHARED_PREF_PROFILE,
                Context.MODE_PRIVATE);
        // Returns every entry in the profile file, including keys outside ProfilePreferences.
        return pref.getAll();
    }
    
    public static void setProfileData(Context ctx, String key, String value){
        final SharedPreferences.Editor editor = ctx.getSharedPreferences(
                ProfilePreferences.SHARED_PREF_PROFILE,
                Context.MODE_PRIVATE).edit();
        // Values are always stored as strings, so entries written here come back from
        // getProfileData as String.
        editor.putString(key, value);
        editor.commit();
    }
}
