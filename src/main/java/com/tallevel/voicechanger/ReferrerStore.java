package com.tallevel.voicechanger;

import android.content.Context;

import com.tallevel.voicechanger.util.PreferenceHelper;

/**
 * Keeps the install referrer in the app's preferences
 */
public class ReferrerStore {
    public static void saveReferrer(Context context, String referrer) {
        PreferenceHelper.setStringPref(context, "referrer", referrer);
    }
}
