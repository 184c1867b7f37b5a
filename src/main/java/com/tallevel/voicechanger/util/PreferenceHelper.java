/*
 * Reads and writes single values in the app's default SharedPreferences; getters fall back to the
 * given default for a missing key, and setters return the value they were given.
 */
package com.tallevel.voicechanger.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Convenience methods to read and write values in the default shared preferences in one line.
 */
public final class PreferenceHelper {

    public static int getIntPref(Context context, String key, final int defaultValue) {
        return getDefaultPreferences(context).getInt(key, defaultValue);
    }

    /**
     * Every accessor goes through here, so all values live in the package's default preferences
     * file.
     */
    private static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringPref(Context context, String key,
                                       final String defaultValue) {
        return getDefaultPreferences(context).getString(key, defaultValue);
    }

    public static boolean getBooleanPref(Context context, String key,
                                         final boolean defaultValue) {
        return getDefaultPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * apply writes to disk in the background, while the String and boolean setters below use
     * commit, which writes before returning.
     */
    public static int setIntPref(Context context, String key, int value) {
        getDefaultPreferences(context).edit().putInt(key, value).apply();
        return value;
    }

    public static String setStringPref(Context context, String key, String value) {
        getDefaultPreferences(context).edit().putString(key, value).commit();
        return value;
    }

    public static boolean setBooleanPref(Context context, String key, boolean value) {
        getDefaultPreferences(context).edit().putBoolean(key, value).commit();
        return value;
    }

    /**
     * Same as setBooleanPref but saves with apply, so it returns without waiting for the disk
     * write.
     */
    public static boolean setBooleanPrefAsync(Context context, String key, boolean value) {
        getDefaultPreferences(context).edit().putBoolean(key, value).apply();
        return value;
    }
}
