/*
 * Gives the version manager the changelog entries released after the last version the user saw, up
 * to the current one. The entries are built once from string resources into a static array the
 * first time they are asked for. loadChangelog walks that array from the end, keeps only entries
 * that have text and fall in the version range, and returns them newest first.
 */
package com.tallevel.voicechanger;

import android.content.Context;

import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.VersionManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Changelog repository
 */
public class ChangelogRepository implements VersionManager.ChangelogProvider {
    /**
     * Built once per process with the first context passed in, so later locale changes are not
     * reflected until the process restarts.
     */
    private static ChangelogEntry[] changelogEntries;

    /**
     * Entries must stay in ascending versionCode order, because loadChangelog walks the array
     * backwards to return the newest first.
     */
    private static void buildChangelog(Context context){
        // Some entries can have no text. With kidsEdition true, 3.2.8 and 3.2.14 hold only an
        // empty string. The 3.2 entry has an empty array whenever EffectList already has effects.
        // hasChanges is false for these, so they are skipped.
        changelogEntries = new ChangelogEntry[]{

                //(versionCode, versionName, changes...)
                new ChangelogEntry(3100, "3.1.0",
                        context.getString(R.string.changelog_v3100_n1),
                        context.getString(R.string.changelog_v3100_n2)),

                new ChangelogEntry(3102, "3.1.2",
                        context.getString(R.string.new_effects) + ": " +
                                context.getString(R.string.effect_duck).toLowerCase(Locale.getDefault()) + ", " +
                                context.getString(R.string.effect_et).toLowerCase(Locale.getDefault()),
                        String.format(context.getString(R.string.invitation_accepted_desc2), "10")),
                new ChangelogEntry(3103, "3.1.3",
                        String.format(context.getString(R.string.changelog_v3103_n2), context.getString(R.string.app_name))),
                new ChangelogEntry(3104, "3.1.4",
                        context.getString(R.string.changelog_v3103_n1)),

                new ChangelogEntry(3107, "3.1.7",
                        context.getString(R.string.new_effects) + ": " + context.getString(R.string.effect_deep_voice).toLowerCase(Locale.getDefault())),

                new ChangelogEntry(3111, "3.1.11",
                        context.getString(R.string.new_effects) + ": " + context.getString(R.string.effect_zombie).toLowerCase(Locale.getDefault())),

                new ChangelogEntry(3112, "3.1.12",
                        context.getString(R.string.piano),
                        context.getString(R.string.new_effects) + ": " + context.getString(R.string.effect_underwater).toLowerCase(Locale.getDefault())),

                new ChangelogEntry(3200, "3.2",
                        EffectList.getEffects(context).size() > 0 ? new String[0] : new String[]{context.getString(R.string.new_effects) + ": " +
                                context.getString(R.string.effect_intergalactic).toLowerCase(Locale.getDefault()) + ", " +
                                context.getString(R.string.effect_dragon).toLowerCase(Locale.getDefault()) + ", " +
                                context.getString(R.string.effect_fly).toLowerCase(Locale.getDefault()) + ", " +
                                (AppConfig.kidsEdition ? "" : context.getString(R.string.effect_jigsaw).toLowerCase(Locale.getDefault()) + ", ") +
                                context.getString(R.string.effect_ghost).toLowerCase(Locale.getDefault())}),

                new ChangelogEntry(3203, "3.2.3",
                        context.getString(R.string.new_effects) + ": " + context.getString(R.string.effect_singing_chipmunks).toLowerCase(Locale.getDefault())),

                new ChangelogEntry(3207, "3.2.7",
                        context.getString(R.string.changelog_v3207_n1)),

                new ChangelogEntry(3208, "3.2.8",
                        AppConfig.kidsEdition ? "" : "<b>* " + context.getString(R.string.halloween_special) + " *</b> " +
                        context.getString(R.string.new_effects) + ": " + context.getString(R.string.effect_poltergeist).toLowerCase(Locale.getDefault())),

                new ChangelogEntry(3209, "3.2.9",
                        context.getString(R.string.changelog_v3209_n1)),

                new ChangelogEntry(3213, "3.2.13",
                        context.getString(R.string.changelog_v3213_n1)),

                new ChangelogEntry(3214, "3.2.14",
                        AppConfig.kidsEdition ? "" : "<b>* " + context.getString(R.string.halloween_special) + " *</b> " +
                                context.getString(R.string.new_effects) + ": " + context.getString(R.string.effect_ghostface).toLowerCase(Locale.getDefault())),

                new ChangelogEntry(3405, "3.4.5",
                        context.getString(R.string.changelog_v3405_n1)),
        };
    }

    @Override
    public ArrayList<ChangelogEntry> loadChangelog(Context context, int lastVersionCode, int versionCode){
        // Built lazily, so the first call pays for all the getString lookups.
        if (changelogEntries == null){
            buildChangelog(context);
        }

        ArrayList<ChangelogEntry> changes = new ArrayList<ChangelogEntry>();
        // Keeps versions in the range lastVersionCode excluded to versionCode included. For
        // example, last 3203 and current 3209 gives 3209, 3208 and 3207, with 3208 dropped in the
        // kids edition.
        for (int i = (changelogEntries.length - 1) ; i >= 0 ; --i){
            if (changelogEntries[i].hasChanges() &&
                    changelogEntries[i].versionCode > lastVersionCode &&
                    changelogEntries[i].versionCode <= versionCode){
                changes.add(changelogEntries[i]);
            }
        }

        return changes;
    }

    /**
     * One release: its versionCode for range checks, its display name and its list of change
     * lines.
     */
    public static class ChangelogEntry {
        protected int versionCode;
        protected String versionName;
        protected String[] changes;

        public ChangelogEntry(int versionCode, String versionName, String... changes){
            this.versionCode = versionCode;
            this.versionName = versionName;
            // The varargs array is stored as passed, and getChanges returns that same array.
            this.changes = changes;
        }

        public String getVersionName(){
            return versionName;
        }

        public String[] getChanges(){
            return changes;
        }

        public boolean hasChanges(){
            // True as soon as one line is non-empty; an empty array, or one holding only empty
            // strings, gives false.
            for (String change : changes){
                if (change.length() > 0) return true;
            }

            return false;
        }
    }
}
