/*
 * Builds and shows the about dialog. It inflates the about layout, puts the app name and version
 * name in the title, hides the more-games views and fills the text view with fixed HTML credits.
 */
package com.tallevel.voicechanger;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallevel.html.HtmlCompat;
import com.tallevel.voicechanger.kids.R;

/**
 * Helper class to build and show the about dialog
 */
public class AboutDialog {
    public static void showAboutDialog(final Activity activity){
        // Inflated against a throwaway LinearLayout with attachToRoot false, so the root's layout
        // params resolve without attaching it; setView attaches it later.
        View content = LayoutInflater.from(activity).inflate(R.layout.about, new LinearLayout(activity), false);
        String version = "";
        try {
            // On a debug build the version gets a "d" suffix, for example 3.4.5 becomes 3.4.5d. If
            // the lookup fails the title ends in a bare "v".
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            version += AppConfig.debugLogging ? "d" : "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(content)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(activity.getString(R.string.app_name) + " v" + version)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // Together with setCancelable(true), the dialog closes on back or on a tap outside, as
        // well as through the OK button.
        dialog.setCanceledOnTouchOutside(true);

        // Credits are built as HTML with br and b tags and rendered through HtmlCompat.fromHtml
        // below.
        String aboutText = "";
        aboutText += "Developed by<br/>";
        aboutText += "<b>Sample Software House</b><br />";
        aboutText += "<br />";
        aboutText += "Design<br />";
        aboutText += "Graphics<br />";
        aboutText += "Programming<br />";
        aboutText += "<b>Alex Doe</b><br />";
        aboutText += "<br />";
        aboutText += "Quality Assurance<br />";
        aboutText += "<b>Jamie Roe</b><br />";
        aboutText += "<br />";
        aboutText += "Powered by<br />";
        aboutText += "<b>FMOD Studio by Firelight Technologies</b><br />";

        content.findViewById(R.id.textMoreGames).setVisibility(View.GONE);
        content.findViewById(R.id.moreGamesLayout).setVisibility(View.GONE);

        ((TextView) content.findViewById(R.id.text)).setText(HtmlCompat.fromHtml(aboutText));

        dialog.show();
    }
}
