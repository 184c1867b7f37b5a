/*
 * Stores the last app version code run in private preferences. When a newer version starts, it
 * shows a What's new dialog built from a caller-supplied changelog and notifies an upgrade
 * listener. checkAndShowWhatsNew is the entry point: it compares the stored code with the
 * installed one and saves the new code, which also makes isFirstRun false.
 */
package com.tallevel.voicechanger.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.tallevel.html.HtmlCompat;
import com.tallevel.voicechanger.ChangelogRepository.ChangelogEntry;
import com.tallevel.voicechanger.kids.R;

import java.util.ArrayList;

public class VersionManager {
    /**
     * Returns 0 if the package info cannot be found.
     */
    public static int getAppVersionCode(Context context) {
        int currentVersion = 0;

        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return currentVersion;
    }

    public static boolean isFirstRun(Context context) {
        // The key is absent until checkAndShowWhatsNew first saves a version, so the -1 default
        // marks a first run.
        return getPreferences(context).getInt("vu_current_version", -1) == -1;
    }

    private static boolean showWhatsNew(Context context, ChangelogProvider changelogProvider, int lastVersion, int currentVersion) {
        boolean okShown = false;

        ArrayList<ChangelogEntry> changelogEntries = changelogProvider.loadChangelog(context, lastVersion, currentVersion);

        if (changelogEntries != null) {
            String html = "";
            for (int i = 0; i < changelogEntries.size(); i++) {
                // Each entry adds a bold version header followed by its changes as bullets, with
                // blank lines between entries and between bullets. An entry with no changes still
                // adds its header.
                html += (i > 0 ? "<br /><br />" : "") + "<b>v"+changelogEntries.get(i).getVersionName()+":</b><br /><br />";

                for (int j = 0; j < changelogEntries.get(i).getChanges().length; j++)
                    html += (j > 0 ? "<br /><br />" : "") + "&#8226; " + changelogEntries.get(i).getChanges()[j];
            }

            // A null or empty changelog shows nothing and returns false.
            if (!html.isEmpty()) {
                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(R.string.whats_new)
                        .setMessage(HtmlCompat.fromHtml(html))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();

                okShown = true;
            }
        }

        return okShown;
    }

    public static boolean checkAndShowWhatsNew(Context context, ChangelogProvider changelogProvider, VersionUpgradeListener versionUpgradeListener) {
        boolean okShown = false;
        // The default here is 0, unlike in isFirstRun, so on a first run every version up to the
        // current one counts as new.
        int lastVersion = getPreferences(context).getInt("vu_current_version", 0);
        int currentVersion = getAppVersionCode(context);

        if (currentVersion > lastVersion) {
            if (changelogProvider != null) okShown = showWhatsNew(context, changelogProvider, lastVersion, currentVersion);

            // The code is saved synchronously before the listener runs. For example, stored 12 and
            // installed 14 calls the provider and listener with (12, 14), and the next call does
            // nothing and returns false.
            getPreferences(context).edit().putInt("vu_current_version", currentVersion).commit();

            if (versionUpgradeListener != null)
                versionUpgradeListener.onVersionUpgraded(lastVersion, currentVersion);
        }

        return okShown;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("versionmanager", Context.MODE_PRIVATE);
    }

    public interface ChangelogProvider {
        ArrayList<ChangelogEntry> loadChangelog(Context context, int lastVersion, int currentVersion);
    }

    public interface VersionUpgradeListener {
        void onVersionUpgraded(int oldVer, int newVer);
    }
}
