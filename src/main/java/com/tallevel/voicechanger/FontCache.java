/*
 * Caches Typefaces loaded from app assets, keyed by asset path, so each font file is read once.
 */
package com.tallevel.voicechanger;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Font cache
 */

public class FontCache {
    private static HashMap<String, Typeface> typefaceCache = new HashMap<>();

    public static Typeface getTypeface(String fontname, Context context) {
        Typeface tf = typefaceCache.get(fontname);
        if(tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), fontname);
            }
            catch (Exception e) {
                // A failed load returns null without caching anything, so the next call tries
                // again.
                return null;
            }
            typefaceCache.put(fontname, tf);
        }
        return tf;
    }
}
