/*
 * Reads and writes single values in one fixed SharedPreferences file for the SDK, so a key written
 * by one method is seen by the others. A null context or key makes every method do nothing and
 * return null or false, and any exception is swallowed the same way.
 */
package com.dorlebex.sdk.api.general.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs{

    /**
     * Returns null both when the key is absent and when reading fails.
     */
    public static String getString(Context context, String key) {
        if (context != null && key != null) {
            try {
                SharedPreferences preferences = context.getSharedPreferences("SDK_SHARED_PREFERENCES_FILE_NAME", Context.MODE_PRIVATE);
                return preferences.getString(key, null);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a
     * getString right after this sees the new value; a null value removes the key.
     */
    public static void putString(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("SDK_SHARED_PREFERENCES_FILE_NAME", Context.MODE_PRIVATE);
            if (key != null) {
                try {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(key, value);
                    editor.apply();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context != null) {
            try {
                SharedPreferences preferences = context.getSharedPreferences("SDK_SHARED_PREFERENCES_FILE_NAME", Context.MODE_PRIVATE);
                if (key != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(key, value);
                    editor.apply();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns false both for a stored false and for a missing key or error; use contains to tell
     * them apart.
     */
    public static boolean getBoolean(Context context, String key) {
        if (context != null && key != null) {
            try {
                SharedPreferences preferences = context.getSharedPreferences("SDK_SHARED_PREFERENCES_FILE_NAME", Context.MODE_PRIVATE);
                return preferences.getBoolean(key, false);
            } catch (Exception ignored) {
            }
        }
        return false;
    }


    /**
     * True only if the key holds a value of any type; it is false on null arguments or a read
     * error as well.
     */
    public static boolean contains(Context context, String key)
    {
        if (context != null && key != null)
        {
            try
            {
                SharedPreferences preferences = context.getSharedPreferences("SDK_SHARED_PREFERENCES_FILE_NAME", Context.MODE_PRIVATE);
                return preferences.contains(key);
            }
            catch (Exception ignored){}
        }
        return false;
    }
}
