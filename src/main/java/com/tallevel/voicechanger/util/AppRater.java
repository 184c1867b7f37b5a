/*
 * Tracks launches in the "apprater" preferences and decides when to ask for a store rating.
 * recordLaunch counts launches and stores the first-launch time, shouldShowRateDialog checks both
 * thresholds, and showRateDialog asks the user and marks itself shown. Each answer either sets
 * "dontshowagain", which stops both counting and showing, or resets the first-launch time to
 * postpone the next prompt.
 */
package com.tallevel.voicechanger.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.tallevel.voicechanger.kids.R;

public class AppRater {
    /**
     * Does nothing once the user has opted out, so the counter freezes at that point.
     */
    public static void recordLaunch(Context mContext) {
        SharedPreferences prefs = getPreferences(mContext);
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // The first-launch time is written only once here; postponeRate is the only other place
        // that overwrites it.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        editor.commit();
    }
    /**
     * The dialog cannot be cancelled, so the user must pick Yes or No, and the checkbox only
     * matters for No. The "shown" flag is written right after show, whichever answer follows.
     */
    @SuppressLint("NewApi")
    public static void showRateDialog(final Context mContext, DialogInterface.OnDismissListener dismissListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View checkBoxView = LayoutInflater.from(mContext).inflate(R.layout.dialog_nevershowagain_checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.neverAskAgainCheckbox);

        builder.setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .setMessage(getRateMessage(mContext))
                .setView(checkBoxView)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateNow(mContext);
                    }

                });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No with the checkbox ticked opts out for good; without it, the two-day wait
                // restarts from now while the launch count is kept.
                if (checkBox.isChecked()) {
                    neverShowAgain(mContext);
                } else {
                    postponeRate(mContext);
                }
            }

        });

        AlertDialog dialog = builder.create();

        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }

        dialog.show();

        SharedPreferences.Editor editor = getPreferences(mContext).edit();
        editor.putBoolean("shown", true);
        editor.commit();
    }

    /**
     * Returns false after opting out. Otherwise it requires at least 7 recorded launches and 2
     * days (172,800,000 ms) since the first-launch time; with no stored time, now is used, so the
     * result is false.
     */
    public static boolean shouldShowRateDialog(Context mContext) {
        SharedPreferences prefs = getPreferences(mContext);
        if (prefs.getBoolean("dontshowagain", false)) { return false; }

        // Get launch count and date of first launch
        long launch_count = prefs.getLong("launch_count", 0);
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0)
            date_firstLaunch = (long)(System.currentTimeMillis());

        // For example, 8 launches with the first one 3 days ago gives true; 8 launches after 1
        // day, or 6 launches after a week, gives false.
        if (launch_count >= 7 && System.currentTimeMillis() >= date_firstLaunch + 2 * (24 * 60 * 60 * 1000)) {
            return true;
        }

        return false;
    }

    public static String getRateMessage(Context mContext) {
        return String.format(mContext.getString(R.string.rateMessage), mContext.getString(R.string.app_name));
    }

    public static boolean hasShownRateDialog(Context mContext) {
        return getPreferences(mContext).getBoolean("shown", false);
    }

    /**
     * Opens the store page and opts out of further prompts in one step.
     */
    public static void rateNow(Context mContext) {
        StoreLauncher.openWebsite(mContext);

        SharedPreferences.Editor editor = getPreferences(mContext).edit();
        editor.putBoolean("dontshowagain", true);
        editor.commit();
    }

    public static void neverShowAgain(Context mContext) {
        SharedPreferences.Editor editor = getPreferences(mContext).edit();
        editor.putBoolean("dontshowagain", true);
        editor.commit();
    }

    /**
     * Only the first-launch time moves, so after a postpone the dialog is due again two days
     * later, as long as 7 launches were already counted.
     */
    public static void postponeRate(Context mContext) {
        Long date_firstLaunch = System.currentTimeMillis();

        SharedPreferences.Editor editor = getPreferences(mContext).edit();
        editor.putLong("date_firstlaunch", date_firstLaunch);
        editor.commit();
    }

    private static SharedPreferences getPreferences(Context mContext) {
        return mContext.getSharedPreferences("apprater", 0);
    }
}
