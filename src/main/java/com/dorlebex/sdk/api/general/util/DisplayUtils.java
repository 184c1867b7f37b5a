/*
 * Screen helpers that read the default display and the resource configuration: the physical
 * diagonal in inches, dp-to-pixel conversion, the real pixel size, the screen-size class, density
 * and a layout scale factor. Each call asks the WindowManager or Resources again and keeps no
 * state. Most methods need a non-null context, while isNotNormalScreen and getScaleFactor fall
 * back to fixed results when it is null.
 */
package com.dorlebex.sdk.api.general.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayUtils {
    private static final String TAG = "g";

    /**
     * Starts from the metrics size, which may leave out system bars. It then tries to replace that
     * with the raw size through getRawWidth and getRawHeight on API 14 to 16, and with getRealSize
     * from API 17, both by reflection; when a reflective call fails, the earlier values stay.
     */
    public static double getScreenDiagonal(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                width = realSize.x;
                height = realSize.y;
            } catch (Exception ignored) {
            }
        }

        DisplayMetrics displayMetrics2 = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics2);
        // xdpi and ydpi are physical pixels per inch on each axis; e.g. 1080x1920 at 400 dpi gives
        // 2.7 and 4.8 inches and a diagonal of about 5.507, which the next step rounds to 5.5.
        float dWidthInches = width / displayMetrics2.xdpi;
        float dHeightInches = height / displayMetrics2.ydpi;
        double screenDiagonal = Math.sqrt(Math.pow(dWidthInches, 2) + Math.pow(dHeightInches, 2));
        //round result to 1 decimal
        screenDiagonal = Math.round(screenDiagonal * 10.0) / 10.0;
        return screenDiagonal;
    }

    /**
     * Divides the system densityDpi by the 160 dpi baseline, e.g. 480 dpi gives a multiplier of 3,
     * so 10 dp becomes 30 px; the result is not rounded.
     */
    public static float dpToPixels(float dp) {
        float densityDpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        float multiplier = densityDpi / 160;
        return dp * multiplier;
    }

    /**
     * Same logic as DeviceInfo.getDisplayDimension: the real size from KitKat on, getWidth or
     * getHeight before that.
     */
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
     * Returns the real size in x and y from KitKat on, and the getWidth and getHeight values
     * before that.
     */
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

        if (point == null) {
            point.x = -1;
            point.y = -1;
        }


        return point;
    }

    /**
     * True for a null context and for any size class other than NORMAL, such as SMALL, LARGE or
     * XLARGE.
     */
    public static boolean isNotNormalScreen(Context context) {
        boolean result = true;
        if (context != null && (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            result = false;
        }
        return result;
    }

    /**
     * Divides density by 3, then multiplies by 1.25 on LARGE and by 1.5 on XLARGE screens; e.g.
     * density 2 on XLARGE gives 2/3 x 1.5 = 1.0, and density 3 on a NORMAL screen also gives 1.0.
     * A null context returns 1.
     */
    public static float getScaleFactor(Context context) {
        float scaleFactor = 1;
        if (context != null) {
            scaleFactor = context.getResources().getDisplayMetrics().density / 3f;

            if ((context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                scaleFactor = scaleFactor * 1.25f;
            } else if ((context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                scaleFactor = scaleFactor * 1.5f;
            }
        }

        Logger.logDebug(TAG, ">>>>Scale factor = " + String.valueOf(scaleFactor));
        return scaleFactor;
    }

    /**
     * Keeps only the size bits of screenLayout, so the result is one of the SCREENLAYOUT_SIZE_
     * constants SMALL, NORMAL, LARGE, XLARGE or UNDEFINED.
     */
    public static int getScreenLayoutSize(Context context) {
        return context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Density as a multiple of 160 dpi, e.g. 3.0 on a 480 dpi screen.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

}
