/*
 * Stores string values in Android SharedPreferences under one of three scopes, each backed by its
 * own preferences file. saveCookie writes to the file of the chosen scope and resetCookie clears a
 * whole file. loadCookie searches WIDGET, then SESSION, then APP, and returns the first value
 * found, or null when none has it or anything threw. All three hold the class lock, so calls from
 * different threads run one at a time, and each logs an exception instead of throwing it.
 */
package com.dorlebex.sdk.api.general.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CookieStore {

    public static final String TAG = "i";

    private static CookieStore instance;

    public static String loadCookie(Context context, String prefsName, String key, String dataCategory) {
        synchronized (CookieStore.class) {
            String value = null;
            try {
                // The stored key is HashUtils.hash of key and dataCategory joined with no
                // separator, and saveCookie builds it the same way; the pairs ("ab","c") and
                // ("a","bc") therefore give the same key.
                String saveKey = HashUtils.hash(key + dataCategory);
                value = context.getSharedPreferences(getPreferencesName(prefsName, CookieScope.WIDGET), Context.MODE_PRIVATE).getString(saveKey, null);
                if (value == null) {
                    value = context.getSharedPreferences(getPreferencesName(prefsName, CookieScope.SESSION), Context.MODE_PRIVATE).getString(saveKey, null);
                    if (value == null) {
                        value = context.getSharedPreferences(getPreferencesName(prefsName, CookieScope.APP), Context.MODE_PRIVATE).getString(saveKey, null);
                    }
                }
            } catch (Exception e) {
                Logger.logError(TAG, "Error when trying to load data to cookie \n" + e.getMessage());
            }
            return value;
        }
    }

    /**
     * Only the WIDGET file depends on prefsName, e.g. "main" gives "mainwidget"; SESSION and APP
     * always use the files "session" and "app", whatever prefsName is passed.
     */
    private static String getPreferencesName(String prefsName, CookieScope scope) {
        String preferencesName = null;
        switch (scope) {
            case WIDGET:
                preferencesName = prefsName + "widget";
                break;
            case SESSION:
                preferencesName = "session";
                break;
            case APP:
                preferencesName = "app";
                break;
        }

        return preferencesName;
    }

    /**
     * Clearing SESSION or APP empties the file that every prefsName shares, not only the caller's
     * data.
     */
    public static void resetCookie(Context context, String prefsName, CookieScope scope) {
        synchronized (CookieStore.class) {
            try {
                SharedPreferences settings = context.getSharedPreferences(getPreferencesName(prefsName, scope), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.clear();
                editor.apply();
            } catch (Exception e) {
                Logger.logError(TAG, "Error when trying to reset  cookie \n" + e.getMessage());
            }
        }

    }

    public static void saveCookie(Context context, String prefsName, String key, String dataCategory, String value, CookieScope scope) {
        synchronized (CookieStore.class) {
            try {
                String saveKey = HashUtils.hash(key + dataCategory);
                SharedPreferences settings = context.getSharedPreferences(getPreferencesName(prefsName, scope), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(saveKey, value);
                editor.apply();
            } catch (Exception e) {
                Logger.logError(TAG, "Error when trying to save data to cookie \n" + e.getMessage());
            }
        }
    }
}
