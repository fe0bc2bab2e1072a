/*
 * Stores one string in a private SharedPreferences file and reads it back, returning null until
 * something has been stored.
 */
package com.evrenex.lightborderlivewallpaper.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the path of the file that the live wallpaper services show.
 */
public class HelperPref {

    private static final String PREF_NAME = "wallpaper_pref";
    private static final String KEY_WALLPAPER_NAME = "wallpaper_name";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setWallpaperName(Context context, String path) {
        // apply writes to disk in the background, but a later read from these preferences in the
        // same process sees the new value at once.
        preferences(context).edit().putString(KEY_WALLPAPER_NAME, path).apply();
    }

    public static String getWallpaperName(Context context) {
        return preferences(context).getString(KEY_WALLPAPER_NAME, null);
    }
}
