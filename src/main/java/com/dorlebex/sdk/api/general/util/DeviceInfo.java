/*
 * Gathers device facts for the SDK: the display's pixel size, a referral id built from the package
 * name and a stored publisher id, the Google advertising id, and a private storage folder. The
 * publisher id and advertising id are read from SharedPrefs. Whenever the advertising id is
 * missing, a background AsyncTask looks it up and stores it, so it only shows up on a later call.
 * The display methods ask the WindowManager each time and keep no state.
 */
package com.dorlebex.sdk.api.general.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.dorlebex.sdk.api.AppInfo;

import java.io.File;

public class DeviceInfo {
    private static final String TAG = "j";

    /**
     * Returns the width in pixels when width is true and the height otherwise; from KitKat on it
     * reads the real size, which includes space taken by system bars, and earlier it falls back to
     * getWidth or getHeight.
     */
    @SuppressLint("NewApi")
    public static int getDisplayDimension(Context context, boolean width) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int displayDimension;

        if (width) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Point point = new Point();
                display.getRealSize(point);
                displayDimension = point.x;
            } else {
                displayDimension = display.getWidth();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Point point = new Point();
                display.getRealSize(point);
                displayDimension = point.y;
            } else {
                displayDimension = display.getHeight();
            }
        }

        return displayDimension;
    }

    /**
     * Builds "SDK_" + package + "_" + publisher id, taking the package from AppInfo when it has
     * one and from the context otherwise; e.g. package a.b with publisher 7 gives "SDK_a.b_7", no
     * publisher gives "SDK_a.b_", and a null context gives just "SDK_".
     */
    public static String getReferralId(Context context) {
        // Read before the null check; getString returns null for a null context, so no exception
        // occurs here.
        String publisherId = SharedPrefs.getString(context, "PUBLISHER_ID");
        String referralId = "SDK_";
        if (context != null) {
            referralId = "SDK_" + (AppInfo.getAppPackageName() != null ? AppInfo.getAppPackageName() : context.getPackageName()) + "_";
            if (publisherId != null) {
                referralId += publisherId;
            }
        }

        Logger.logDebug(TAG, "Device Referral>> " + referralId);
        return referralId;
    }

    /**
     * Same size rule as getDisplayDimension, but returns width and height together in x and y.
     */
    @SuppressLint("NewApi")
    public static Point getDisplaySize(Context context) {
        Point point = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(point);
        } else {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }

        return point;
    }

    /**
     * Returns the value cached in SharedPrefs; when it is null or empty this call starts a
     * background fetch but still returns that null or empty value, so the id is seen only by a
     * call made after the fetch has stored it.
     */
    public static String getGoogleAdvertisingId(Context context) {
        String advertisingId = SharedPrefs.getString(context, "GOOGLE_ADVERTISING_ID_KEY");
        if (advertisingId == null || advertisingId.equals("")) {
            fetchGoogleAdvertisingId(context);
        }
        Logger.logDebug(TAG, ">>>>Google advertising ID = " + advertisingId);
        return advertisingId;
    }

    /**
     * The lock covers only creating and starting the task, while the lookup runs on a background
     * thread; a null context makes the call do nothing.
     */
    public static synchronized void fetchGoogleAdvertisingId(final Context context) {
        if (context != null) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... aVoid) {
                    try {
                        // If the lookup throws, the error is logged and the cached id stays as it
                        // was, because putString is never reached.
                        String advertisingId = AdvertisingIdHelper.getAdvertisingIdInfo(context).getId();

                        SharedPrefs.putString(context, "GOOGLE_ADVERTISING_ID_KEY", advertisingId);
                    } catch (Exception e) {
                        Logger.logError(TAG, "Error when trying to get google advertising ID: " + e.getMessage());
                    }
                    return null;
                }
            };

            task.execute(null, null, null);
        }
    }

    /**
     * Returns files-dir/KsdkTemp and creates it when absent; the File is returned whether or not
     * mkdirs succeeds, and a null context or any other exception is logged and yields null.
     */
    public static File getStorageDirectory(Context context){
        File newOne = null;
        try{
            File fpath = context.getFilesDir();
            newOne = new File(fpath.getAbsolutePath()+ File.separator+"KsdkTemp");
            if(!newOne.exists())
                newOne.mkdirs();
        }catch (Exception e){
            Log.d("d", "assetFile | getInnerStoragePathIfPosible execption | "+e.getLocalizedMessage());
            Logger.logError("Problem initiating storage location: \n\n" + e.getMessage());
        }

        return newOne;
    }
}
