/*
 * Sends the user to an app store or web page and checks Google Play services availability. Failed
 * launches are caught, and the code falls back wherever a second target exists.
 */
package com.tallevel.voicechanger.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.tallevel.voicechanger.StoreLinks;
import com.tallevel.voicechanger.kids.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class StoreLauncher {
    public static void openWebsite(Context context) {
        //Open store or website

        //Detect if any app can open a market url or not.
        boolean ok = false;

        // Tries each URL in StoreLinks.STORE_URLS in order and stops at the first one an activity
        // accepts. If the list is null or every start throws, an error toast is shown.
        if (StoreLinks.STORE_URLS != null) {
            for (String storeUrl : StoreLinks.STORE_URLS) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                    ok = true;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (!ok) Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    public static void openAppPage(Context context, String pkgId) {
        try {
            // The market scheme is tried first; if it fails, the web page is opened, and a failure
            // there propagates to the caller.
            context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgId)));
        } catch (Exception ignore) {
            context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkgId)));
        }

    }

    /**
     * Returns true only when the services report SUCCESS. The resolution dialog is shown only if a
     * request code is given and the error is user-resolvable.
     */
    public static boolean checkPlayServices(Activity activity, Integer errorDialogRequestCode) {
        int GMS_ERROR = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

        if (GMS_ERROR != ConnectionResult.SUCCESS) {
            if (errorDialogRequestCode != null && GoogleApiAvailability.getInstance().isUserResolvableError(GMS_ERROR))
                GoogleApiAvailability.getInstance().getErrorDialog(activity, GMS_ERROR, errorDialogRequestCode).show();

            return false;
        }

        return true;
    }
}
