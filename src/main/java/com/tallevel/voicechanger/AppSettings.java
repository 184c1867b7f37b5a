/*
 * Keeps the app's settings in preferences through PreferenceHelper: the text-to-speech locale as a
 * dash-joined tag, an invite count and ad flags encrypted with AesCrypto, and the folder for saved
 * audio. localeToTag and tagToLocale share one tag format and must change together. The audio
 * folder falls back to StoragePaths.audioDir, so StoragePaths.initPaths must run before
 * getDownloadsDir or initDefaults. The encrypted reads return false or 0 on a missing or
 * undecryptable value rather than throwing.
 */
package com.tallevel.voicechanger;

import android.content.Context;
import android.preference.PreferenceManager;

import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.AesCrypto;
import com.tallevel.voicechanger.util.PreferenceHelper;

import java.io.File;
import java.util.Locale;

/**
 * App settings helper
 */
public class AppSettings {

    /**
     * Get TTS encoded locale
     */
    public static Locale getTtsLocale(Context context) {
        // A stored value that does not split into three dash-separated parts, such as the default
        // from getDefaultTtsLang, comes back as Locale.getDefault().
        return tagToLocale(PreferenceHelper.getStringPref(context,
                "tts_lang",
                getDefaultTtsLang()));
    }

    /**
     * Get default TTS lang
     */
    public static String getDefaultTtsLang() {
        return ".";
    }


    /**
     * Get ads on
     */
    private static boolean isAdsVoiceOn(Context context) {
        try {
            // Key and value are both AesCrypto output, so this finds what saveAdsVoiceFlag wrote
            // only if encrypting "arb" with the same arguments gives the same string each time. An
            // empty result means nothing was stored, and a decrypt error also gives false.
            String tmp = PreferenceHelper.getStringPref(context, AesCrypto.encrypt(context, "arb", "ads_voice", 1), "");

            return ("".equals(tmp) ? false : Boolean.parseBoolean(AesCrypto.decrypt(context, tmp, "ads_voice", 1)));

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Get ads on
     */
    private static boolean isAdsRecordOn(Context context) {
        try {
            String tmp = PreferenceHelper.getStringPref(context, AesCrypto.encrypt(context, "aru", "ads_voice", 1), "");

            return ("".equals(tmp) ? false : Boolean.parseBoolean(AesCrypto.decrypt(context, tmp, "ads_voice", 1)));

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Store app invites
     */
    public static void saveAppInvites(Context context, int invites) {
        try {
            // The count is stored as its encrypted decimal string; if encryption throws,
            // setStringPref is not reached and the old value stays.
            PreferenceHelper.setStringPref(context,
                    "gappinvs",
                    AesCrypto.encrypt(context, Integer.toString(invites), "APP-INVITES", 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get app invites
     */
    public static int getAppInvites(Context context) {

        String tmp = PreferenceHelper.getStringPref(context,
                "gappinvs",
                "");

        // Nothing stored counts as zero invites; text that fails to decrypt or to parse as an int
        // also gives 0.
        if ("".equals(tmp)) {
            return 0;
        }
        try {
            return Integer.parseInt(AesCrypto.decrypt(context, tmp, "APP-INVITES", 1));

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Ads are always reported as disabled; the stored flags are still read
     */
    public static boolean areAdsEnabled(Context context) {
        if (AppConfig.trackingEnabled && !isAdsVoiceOn(context) && !isAdsRecordOn(context)) {
            // result of the checks is not used
        }
        return false;
    }

    /**
     * Store ad flag value (ads_voice)
     */
    public static void saveAdsVoiceFlag(Context context, boolean enabled) {
        try {
            // Writes under the same encrypted "arb" key that isAdsVoiceOn derives; if either
            // encryption throws, nothing reaches setStringPref.
            PreferenceHelper.setStringPref(context,
                    AesCrypto.encrypt(context, "arb", "ads_voice", 1),
                    AesCrypto.encrypt(context, String.valueOf(enabled), "ads_voice", 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Convert locale to tag to be stored in preferences
     */
    public static String localeToTag(Locale locale) {
        // Empty parts become the literal "null" so the tag always has three parts:
        // Locale("en","US") gives "en-US-null" and Locale("fr") gives "fr-null-null".
        return locale.getLanguage() + "-"
                + (locale.getCountry() != null && locale.getCountry().length() > 0 ? locale.getCountry() : "null") + "-"
                + (locale.getVariant() != null && locale.getVariant().length() > 0 ? locale.getVariant() : "null");
    }

    /**
     * Convert tag from preferences to locale
     */
    public static Locale tagToLocale(String tag) {
        // Keeps the device default unless there are exactly three parts: "fr-null-null" gives
        // Locale("fr"), "en-US-null" gives Locale("en","US"), "en-US-x" uses all three; any other
        // shape keeps the default.
        Locale locale = Locale.getDefault();
        if (tag != null) {
            String[] parts = tag.split("-");
            if (parts.length == 3) {
                if (parts[1].equals("null") && parts[2].equals("null")) {
                    locale = new Locale(parts[0]);
                }
                else if (!parts[1].equals("null") && parts[2].equals("null")) {
                    locale = new Locale(parts[0], parts[1]);
                }
                else if (!parts[1].equals("null") && !parts[2].equals("null")) {
                    locale = new Locale(parts[0], parts[1], parts[2]);
                }
            }
        }
        return locale;
    }

    /**
     * Get downloads (audio save) dir
     */
    public static String getDownloadsDir(Context context) {
        String downloadsDir = PreferenceHelper.getStringPref(context, "downloads", "");
        // An empty stored path falls back to StoragePaths.audioDir, which stays null until
        // initPaths has set it.
        if (downloadsDir.isEmpty()) {
            downloadsDir = StoragePaths.audioDir;
        }
        File downloadsDirObj = new File(downloadsDir);
        if (!downloadsDirObj.exists()) {
            downloadsDirObj.mkdirs();
        }
        return downloadsDir;
    }

    /**
     * Init default values for preferences that don't have it
     */
    public static void initDefaults(Context context) {
        /*
            Store default values in preferences
         */
        PreferenceManager.setDefaultValues(context, R.xml.preferences, true);

        /*
          Copy downloads dir to its own property
         */
        if (PreferenceHelper.getStringPref(context, "downloads", null) == null) {
            // Only runs when reading "downloads" with a null default yields null; the fallback
            // path is then written back so later reads get a concrete folder.
            PreferenceHelper.setStringPref(context, "downloads", getDownloadsDir(context));
        }
    }
}
