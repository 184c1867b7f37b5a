/*
 * Builds the static list of voice effects and filters it by the effects the user has unlocked,
 * whose string resource entry names are kept comma-joined and encrypted under the preference
 * "uleffnam". init fills effectItems once per process (four colored effects in the kids edition,
 * otherwise five) and then drops any already unlocked. unlockEffect records a new name and drops
 * that effect at once. getEffects chooses between the two static lists from the invite count and
 * the ads setting.
 */
package com.tallevel.voicechanger;

import android.content.Context;
import android.util.Log;

import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.AesCrypto;
import com.tallevel.voicechanger.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;

/** Effect list */
public class EffectList {

    /**
     * Shared by all callers and only appended to by init, so a second init call would add every
     * effect again.
     */
    private static final ArrayList<EffectItem> effectItems = new ArrayList<>();
    private static final ArrayList<EffectItem> unlockedEffectItems = new ArrayList<>();

    /**
     * Init effect list
     */
    public static void init(Context context) {
        if (AppConfig.kidsEdition) {
            effectItems.addAll(Arrays.asList(
                    new EffectItem(R.string.effect_intergalactic, R.drawable.icon_intergalactic, 0xff2196f3),
                    new EffectItem(R.string.effect_dragon, R.drawable.icon_dragon, 0xff4caf50),
                    new EffectItem(R.string.effect_fly, R.drawable.icon_fly, 0xfffdd835),
                    new EffectItem(R.string.effect_ghost, R.drawable.icon_ghost, 0xffff5722)
            ));
        }
        else {
            effectItems.addAll(Arrays.asList(
                    new EffectItem(R.string.effect_intergalactic, R.drawable.icon_intergalactic),
                    new EffectItem(R.string.effect_dragon, R.drawable.icon_dragon),
                    new EffectItem(R.string.effect_fly, R.drawable.icon_fly),
                    new EffectItem(R.string.effect_ghost, R.drawable.icon_ghost),
                    new EffectItem(R.string.effect_jigsaw, R.drawable.icon_jigsaw)
            ));
        }

        removeUnlockedEffects(context);
    }

    /**
     * Unlock effect
     */
    public static void unlockEffect(Context context, int effectStringResource) {
        saveUnlockedEffect(context, effectStringResource);
        removeUnlockedEffects(context);
    }

    /**
     * Get effect list depending on app invites and ads
     */
    public static ArrayList<EffectItem> getEffects(Context context) {
        // The unfiltered effectItems is returned only when invites are below AppConfig.retryLimit
        // and ads are enabled; in every other case unlockedEffectItems is returned.
        boolean filterUnlocked = (AppSettings.getAppInvites(context) < AppConfig.retryLimit && AppSettings.areAdsEnabled(context) ? false : true);
        return (filterUnlocked ? unlockedEffectItems : effectItems);
    }

    /**
     * Save unlocked effect in user settings
     */
    private static void saveUnlockedEffect(Context context, int effectStringResource) {
        String effectStringResourceName;
        try {
            // The entry name, e.g. "effect_dragon" for R.string.effect_dragon, is stored rather
            // than the numeric id, since ids are assigned at build time and names are what
            // getIdentifier resolves on load.
            effectStringResourceName = context.getResources().getResourceEntryName(effectStringResource);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String pref = PreferenceHelper.getStringPref(context, "uleffnam", "");
        String unlockedEffectNames = "";
        try {
            // If decryption fails the list restarts empty and the save below keeps only the new
            // name; otherwise the name is appended, e.g. "effect_dragon" plus effect_fly gives
            // "effect_dragon,effect_fly". Unlocking the same effect twice appends it twice.
            unlockedEffectNames = AesCrypto.decrypt(context, pref, "unlocked_effects", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        unlockedEffectNames += (unlockedEffectNames.length() > 0 ? "," : "") + effectStringResourceName;
        try {
            PreferenceHelper.setStringPref(context, "uleffnam", AesCrypto.encrypt(context, unlockedEffectNames, "unlocked_effects", 1));
            if (AppConfig.debugLogging) Log.v("VOICE_CHANGER", "New effect unlocked: " + effectStringResourceName + " => " + unlockedEffectNames);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove unlocked effects from effect list
     */
    private static void removeUnlockedEffects(Context context) {
        ArrayList<Integer> unlocekdEffectStringResourceIds = loadUnlockedEffectIds(context);

        // Walks backwards so removing index i does not shift the items still to be visited.
        for (int i = effectItems.size() - 1; i >= 0; i--) {
            // An item is removed when its getGroupId value equals one of the loaded string
            // resource ids.
            if (unlocekdEffectStringResourceIds.contains(effectItems.get(i).getGroupId())) {
                effectItems.remove(i);
            }
        }
    }

    /**
     * Load list of unlocked effects from user settings
     */
    private static ArrayList<Integer> loadUnlockedEffectIds(Context context) {
        ArrayList<Integer> unlocekdEffectStringResourceIds = new ArrayList<>();
        String pref = PreferenceHelper.getStringPref(context, "uleffnam", "");
        if (!"".equals(pref)) {
            try {
                for (String unlockedEffectStringResourceName : AesCrypto.decrypt(context, pref, "unlocked_effects", 1).split(",")) {
                    try {
                        // getIdentifier returns 0 for a name with no matching string resource, so
                        // a stale name adds a 0 that matches no effect; a decrypt failure leaves
                        // the whole list empty.
                        unlocekdEffectStringResourceIds.add(context.getResources().getIdentifier(unlockedEffectStringResourceName, "string", context.getPackageName()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return unlocekdEffectStringResourceIds;
    }
}
