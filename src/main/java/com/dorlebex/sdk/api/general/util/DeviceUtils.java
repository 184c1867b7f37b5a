/*
 * Static helpers read device, display, telephony, package and web-view facts for the SDK and turn
 * them into numbers or short code strings. Most methods stand alone and take a Context. The user
 * agent is the one piece of shared state: initChromeFlag fetches it through checkChromeUa and
 * fetchUserAgent and stores it. getUserAgent, getChromeTag and isChromeUaSupported only read what
 * was stored, so before that call they see an empty string, "w" and false. nextId hands out
 * process-wide ids from an atomic counter, and the telephony and package lookups catch exceptions,
 * log them and fall back to a fixed string or null.
 */
package com.dorlebex.sdk.api.general.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class DeviceUtils {

    private static final String TAG = "n";
    /**
     * Set only by initChromeFlag, and stays false until it runs.
     */
    private static boolean chromeUaSupported;
    /**
     * Written only by checkChromeUa, so it holds the empty string until initChromeFlag runs;
     * readers still check for null because the fetch result is stored as it comes back.
     */
    private static String userAgent = "";
    /**
     * Starts at 1, so the first id handed out is 1.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    public interface OnLayoutCallback {
        void onLayoutReady();
    }

    /**
     * Generates an ID unique within the process by incrementing a counter.
     *
     * @return An integer ID in the range from 1 to (2^24) - 1. The value
     * zero is never returned.
     */
    public static int nextId() {
        final int mask = 0xFFFFFF;
        // Compare-and-set retry loop: if another thread moves the counter between the read and the
        // swap, compareAndSet fails and the loop reads again, so two concurrent callers cannot
        // take the same value within one cycle.
        for (; ; ) {
            int result = idCounter.get();
            int newValue = result + 1;
            // The mask is 2^24 - 1 = 16777215; when the counter holds 16777215, the call returns
            // 16777215 and stores 1 for the next caller.
            if (newValue > mask) {
                newValue = 1; // Roll over to 1, not 0.
            }
            if (idCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Handler bound to the looper the caller passes in; posted Runnables run on that looper's
     * thread, and plain messages get only the base Handler's handling.
     */
    public static class UiHandler extends Handler {
        public UiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * applyDimension multiplies dp by the display density and the int cast truncates, so 1.5 dp at
     * density 2.75 gives 4.125 and returns 4.
     */
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    /**
     * Same conversion as the Context overload, for callers that hold Resources directly.
     */
    public static int dpToPx(Resources resources, float dp) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    /**
     * Uses the scaled density, so the result also follows the user's font-size setting; fractions
     * are truncated as in dpToPx.
     */
    public static int spToPx(Context context, float sp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics);
        return px;
    }

    /**
     * On KitKat and later getRealSize reports the full display including system decorations; older
     * releases fall back to the deprecated getWidth and getHeight, so the result can differ by API
     * level.
     */
    @SuppressLint("NewApi")
    public static Point getRealScreenSize(Context context) {
        Point screenSize = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(screenSize);
        } else {
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }
        return screenSize;
    }

    @SuppressLint("NewApi")
    public static Point getScreenSize(Context context, boolean includeNavigationBar) {
        Point screenSize = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (includeNavigationBar) {
                display.getRealSize(screenSize);
            } else {
                display.getSize(screenSize);
            }
        } else {
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }
        return screenSize;
    }

    /**
     * Returns the decimal form of a value from 0 to 38974, drawn from a new Random on each call,
     * such as "1207"; values can repeat between calls.
     */
    public static String randomString() {
        Random r = new Random();
        String bigString = new Integer(r.nextInt(38975)).toString();
        return bigString;
    }

    /**
     * Maps the telephony network type to "2G", "3G" or "4G". Any type not listed in the switch,
     * unknown ones included, keeps "Unknown", and an exception from the lookup is logged and also
     * yields "Unknown".
     */
    public static String getNetworkGeneration(Context context) {
        String generation = "Unknown";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    generation = "2G";
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    generation = "3G";
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    generation = "4G";
                    break;
            }
        } catch (Exception e) {
            Logger.d("ACME", e.getMessage());
        }
        return generation;
    }

    /**
     * Returns whatever name the telephony service reports, which can be empty; "unknown" appears
     * only when the lookup throws.
     */
    public static String getOperatorName(Context context) {
        String carrierName = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = tm.getNetworkOperatorName();
        } catch (Exception e) {
            carrierName = "unknown";
            Logger.d("ACME", e.getMessage());
        }
        return carrierName;
    }

    /**
     * Reads the stored user agent, so it returns "w" until initChromeFlag has run, and also
     * whenever the searched keyword is absent.
     */
    public static String getChromeTag() {
        String ua = getUserAgent();
        String tag = "w";
        if (ua != null && ua.contains("Chrome")) {
            // Takes the text from the keyword onward, keeps its first space-separated token and
            // then the part after the first slash; a token "keyword/37.0.2062.94" followed by a
            // space becomes the tag "c_37.0.2062.94".
            String temp = ua.substring(ua.indexOf("Chrome"), ua.length());
            String[] parts = temp.split(" ");
            if (parts != null && parts.length > 0) {
                String[] versionPart = parts[0].split("/");
                if (versionPart != null && versionPart.length > 1) {
                    tag = "c_" + versionPart[1];
                }
            }
        }
        return tag;
    }

    /**
     * Only non-null strings containing "http" are changed: they are trimmed, spaces become %20 and
     * plus signs become underscores, so " http x+y z " gives "http%20x_y%20z". Anything else is
     * returned unchanged.
     */
    public static String sanitizeUrl(String pUrl) {
        String sUrl = pUrl;
        if (pUrl != null && (pUrl.contains("http") || pUrl.contains("https"))) {
            sUrl = sUrl.trim();
            if (sUrl.contains(" ")) {
                sUrl = sUrl.replace(" ", "%20");
            }
            if (sUrl.contains("+")) {
                sUrl = sUrl.replace("+", "_");
            }
        }
        return sUrl;
    }

    /**
     * Returns "2" when DisplayUtils.isNotNormalScreen reports true for the context, otherwise "1".
     */
    public static String getDeviceType(Context context) {
        String deviceType = "1";
        if (DisplayUtils.isNotNormalScreen(context)) {
            deviceType = "2";
        }
        return deviceType;
    }

    /**
     * Returns "1" only when ACCESS_NETWORK_STATE is granted and the active network is Wi-Fi; a
     * missing permission, no active network or any other transport gives "0".
     */
    public static String getConnectionType(Context context) {
        String connectionType = "0";
        if (DeviceUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                connectionType = "1";
            }
        }
        return connectionType;
    }

    /**
     * Builds a digit string from "35" plus the last digit of each of six Build field lengths, so
     * lengths 12, 7, 5, 9, 14 and 6 give "35275946". Its hash and the hash of the prefixed serial
     * become the two halves of a UUID. The UUID text plus pName and pEntity goes to
     * HashUtils.hash, so the same device and arguments give the same input on every call.
     */
    public static String generateDeviceId(String pName, String pEntity) {
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

        String serial = Build.SERIAL != null ? "AcmeSDK" + Build.SERIAL : "AcmeSDK";
        UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
        return HashUtils.hash(deviceUuid.toString() + pName + pEntity);
    }

    /**
     * Returns the installed versionCode as a decimal string, or null when the package lookup
     * throws.
     */
    public static String getVersionCode(Context context) {
        String versionCode = null;
        String packageName = null;
        try {
            packageName = context.getPackageName();
            versionCode = String.valueOf(
                    context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (Exception e) {
            Logger.d(TAG, "Error when trying to get app version code: " + e.getMessage());
        }
        return versionCode;
    }

    /**
     * Returns the installed versionName, or null when the package lookup throws.
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        String packageName = null;
        try {
            packageName = context.getPackageName();
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            Logger.d(TAG, "Error when trying to get app version name: " + e.getMessage());
        }
        return versionName;
    }

    /**
     * A null or empty name returns false before any lookup. From Marshmallow on,
     * checkSelfPermission checks this app only; older releases use checkCallingOrSelfPermission,
     * which also passes when an IPC caller holds the permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (TextUtils.isEmpty(permission))
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    @SuppressLint("NewApi")
    public static void addLayoutListener(final View pView, final OnLayoutCallback pCallback) {
        pView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    pView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                if (pCallback != null) {
                    pCallback.onLayoutReady();
                }
            }
        });
    }

    public static boolean isChromeUaSupported() {
        return chromeUaSupported;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * Fetches and stores the user agent and derives the flag from it; each call fetches again and
     * overwrites both.
     */
    public static void initChromeFlag(Context context) {
        chromeUaSupported = checkChromeUa(context);
    }

    /**
     * Besides returning the flag, stores the fetched user agent in userAgent. It is true only when
     * the keyword's version has a numeric major part of at least 32: "37.0.2062.94" splits to "37"
     * and gives true, "31.0" gives false, and a non-numeric part throws NumberFormatException,
     * which is swallowed and leaves false.
     */
    protected static boolean checkChromeUa(Context context) {
        boolean isGoodUA = false;
        userAgent = fetchUserAgent(context);
        if (userAgent != null && userAgent.contains("Chrome")) {
            String temp = userAgent.substring(userAgent.indexOf("Chrome"), userAgent.length());
            String[] parts = temp.split(" ");
            if (parts != null && parts.length > 0) {
                String[] versionPart = parts[0].split("/");
                if (versionPart != null && versionPart.length > 1) {
                    String chromeVersion = versionPart[1];
                    // split takes a regular expression, so the dot is quoted; an unquoted "."
                    // would match every character and leave no parts.
                    String[] majorPart = chromeVersion.split(Pattern.quote("."));
                    if (majorPart != null && majorPart.length > 0) {
                        try {
                            int chromeMajorVersion = Integer.parseInt(majorPart[0]);
                            isGoodUA = chromeMajorVersion >= 32;
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }
        return isGoodUA;
    }

    /**
     * Jelly Bean MR1 and later use the static getDefaultUserAgent. Older releases reach the
     * non-public WebSettings(Context, WebView) constructor by reflection with a null WebView and
     * restore its accessibility in finally. Any exception on either path falls back to a new
     * WebView's settings, and that fallback has no catch of its own.
     */
    private static String fetchUserAgent(Context context) {
        String ua = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ua = WebSettings.getDefaultUserAgent(context);
            } else {
                Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(
                        Context.class, WebView.class);
                constructor.setAccessible(true);
                try {
                    WebSettings settings = constructor.newInstance(context, null);
                    ua = settings.getUserAgentString();
                } finally {
                    constructor.setAccessible(false);
                }
            }
        } catch (Exception e) {
            ua = new WebView(context).getSettings().getUserAgentString();
        }
        return ua;
    }
}
