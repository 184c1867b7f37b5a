/*
 * Builds the SDK's HTTP requests and sends them through methods inherited from ApiRequestManager.
 * getInstance creates one shared instance lazily, and initialize gives it a key, a secret and a
 * test flag, which should be set before any request so the common parameters and the signature use
 * them. addCommonParams fills a ContentValues with publisher, device, screen, app and network
 * details. initSdk, loadContent and loadWaterfall add their own method name and keys (the two
 * content calls also add a timestamp and signature), then pass the payload to executeRequest with
 * a RequestType. sendEventsToServer instead posts a batch synchronously and returns the parsed
 * result.
 */
package com.dorlebex.sdk.api.network;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dorlebex.events.EventBulk;
import com.dorlebex.sdk.api.content.ContentResponse;
import com.dorlebex.sdk.api.general.util.DeviceInfo;
import com.dorlebex.sdk.api.general.util.DeviceUtils;
import com.dorlebex.sdk.api.general.util.DisplayUtils;
import com.dorlebex.sdk.api.general.util.HashUtils;
import com.dorlebex.sdk.api.general.util.Logger;
import com.dorlebex.sdk.api.general.util.SdkConfig;
import com.dorlebex.sdk.api.general.util.SdkProperties;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public class ApiClient extends ApiRequestManager {
    private static final String LOG_TAG = "com.dorlebex.sdk.api.d.f";

    /**
     * Computed from packageId and appKey on first use, then reused for the life of the instance.
     */
    private String deviceHash = null;
    private static ApiClient instance;

    private String packageId;
    private boolean testMode;

    public ApiClient(Context ctx) {
        super();
        init(ctx);
        // A package name set in SdkSettings overrides the context's own package name; the result
        // feeds package_id and the device hash.
        packageId = com.dorlebex.sdk.api.SdkSettings.getPackageName() != null ? com.dorlebex.sdk.api.SdkSettings.getPackageName() : ctx.getPackageName();
    }

    // Request signature: parameter values ordered by key, then the timestamp and the key.
    private String computeHash(ContentValues params, long timeStamp, String apiKey) {
        // Keys are sorted so the joined string does not depend on the iteration order of
        // ContentValues, and only the values are joined. Example: values {b="2", a="1"}, timestamp
        // 100 and key "k" give "12100k" before hashing. Callers put ts into params first, so the
        // timestamp appears both among the values and at the end.
        Set<String> keys = params.keySet();
        ArrayList<String> keyList = new ArrayList<String>();
        keyList.addAll(keys);
        Collections.sort(keyList);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyList.size(); i++) {
            sb.append(params.getAsString(keyList.get(i)));
        }
        sb.append(timeStamp);
        sb.append(apiKey);
        String hash = sb.toString();

        return HashUtils.generateHash(hash);
    }

    public static void initialize(Context ctx, String appKey, String appSecret, boolean testMode) {
        // getInstance creates the instance if needed, so this can be the first call into the
        // class.
        getInstance(ctx).setCredentials(appKey, appSecret, testMode);
    }

    private void setCredentials(String appKey, String appSecret, boolean testMode) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.testMode = testMode;
    }

    /**
     * Only the Context from the first call builds the instance; contexts passed on later calls are
     * ignored here.
     */
    public static ApiClient getInstance(Context ctx) {
        if (null == instance) {
            instance = new ApiClient(ctx);
        }
        return instance;
    }

    private String getDeviceHash() {
        if (null == deviceHash) {
            // Uses appKey as it is at the first call. A hash computed before initialize stays
            // cached with whatever appKey held at that moment.
            deviceHash = DeviceUtils.generateDeviceId(packageId, appKey);
        }
        return deviceHash;
    }

    public void addCommonParams(Context context, ContentValues payload) {
        payload.put("publisher_id", appKey);
        payload.put("package_id", packageId);
        payload.put("device_lang", Locale.getDefault().getLanguage());
        payload.put("device_hash", getDeviceHash());
        String adId = DeviceInfo.getGoogleAdvertisingId(context);
        // A null advertising id is sent as an empty string.
        payload.put("google_id", adId == null ? "" : adId);
        // "2" when DisplayUtils reports a screen that is not normal, otherwise "1".
        payload.put("device_type", DisplayUtils.isNotNormalScreen(context) ? "2" : "1");
        payload.put("version", "4");
        payload.put("sdk_version", "4");
        payload.put("actual_sdk_version", "0.8.5.1");
        payload.put("os_type", "android");
        payload.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        payload.put("extension_type", SdkConfig.extensionType);
        payload.put("access_token", this.appSecret);
        String wvv = "w";
        String userAgent = DeviceUtils.getUserAgent();
        // Takes the token after "Chrome/" up to the next space: a user agent containing
        // "Chrome/1.2 Mobile" yields "c_1.2". Without "Chrome", or without a slash in that token,
        // the value stays "w".
        if (userAgent != null && userAgent.contains("Chrome")) {
            String chromePart = userAgent.substring(userAgent.indexOf("Chrome"), userAgent.length());
            String[] chromeNumbers = chromePart.split(" ");

            if (chromeNumbers != null && chromeNumbers.length > 0) {
                String[] chromeVersion = chromeNumbers[0].split("/");

                if (chromeVersion != null && chromeVersion.length > 1) {
                    wvv = "c_" + chromeVersion[1];
                }
            }
        }
        payload.put("webview_version", wvv);

        try {
            // An exception anywhere in this block drops the screen keys not yet written and keeps
            // the ones already put.
            Point displaySize = DisplayUtils.getDisplaySize(context);
            payload.put("resolution_height", displaySize.y);
            payload.put("resolution_width", displaySize.x);
            payload.put("screen_size", DisplayUtils.getScreenDiagonal(context));
            payload.put("dpi", context.getResources().getDisplayMetrics().density);
            // The mask keeps only the screen-size class bits of screenLayout.
            payload.put("screen_category", context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        } catch (Exception ex) {
        }

        String appVersionCode = "";
        String appVersionName = "";

        try {
            // If this lookup fails, both version fields are still sent, as empty strings.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = String.valueOf(info.versionCode);
            appVersionName = info.versionName;
        } catch (Exception ex) {
            Logger.d(LOG_TAG, "Error when trying to get app version name and code: " + ex.getMessage());
        }
        payload.put("app_version_code", appVersionCode);
        payload.put("app_version_name", appVersionName);

        try {
            payload.put("manufacturer", android.os.Build.MANUFACTURER);
            payload.put("model", android.os.Build.MODEL);
        } catch (Exception ex) {

        }

        // Starts as true. With no active network, getType on the null result throws, the exception
        // is caught, and wifi_mode is sent as "1".
        boolean isWiFi = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception ex) {
            Logger.d("DORLEBEX", " " + ex.getMessage());
        }

        if (isWiFi) {
            payload.put("wifi_mode", "1");
        } else {
            payload.put("wifi_mode", "0");
        }

        String carrier = "unknown";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any failure, including a missing telephony service, keeps the value "unknown".
            carrier = manager.getNetworkOperatorName();
        } catch (Exception ex) {
            Logger.d("DORLEBEX", " " + ex.getMessage());
        }
        payload.put("carrier_name", carrier);

        String networkType = "Unknown";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Maps the radio type to a generation label; types not listed here, or any failure,
            // leave "Unknown".
            switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkType = "2G";
                    break;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    networkType = "3G";
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = "4G";
                    break;
            }
        } catch (Exception ex) {
            Logger.d("DORLEBEX", " " + ex.getMessage());
        }

        payload.put("network_type", networkType);
    }

    public void initSdk(Context ctx, ResultCallback<SdkProperties> callback) {
        ContentValues payload = new ContentValues();
        payload.put("method_name", "initSDK");
        addCommonParams(ctx, payload);
        try {
            String url = "https://sdk-api.dorlebex.net/api/initSDK";
            // Unlike the content calls, this payload carries no ts or hash. An exception while
            // starting the request is reported to the callback through onEmpty.
            executeRequest(ctx, url, HttpHelper.HttpMethod.GET, RequestType.VALIDATE_SDK, payload, 1, callback, this.testMode, false);
        } catch (Exception ex) {
            Logger.d(LOG_TAG, "Error when trying to validateSDK: " + ex.getMessage());
            callback.onEmpty();
        }
    }

    public void sendEvent(Context ctx, String eventUrl, ResultCallback<String> callback) {
        // Requests the given URL as it is, with no payload.
        executeRequest(ctx, eventUrl, HttpHelper.HttpMethod.GET, RequestType.SEND_EVENT, null, 0, callback, this.testMode, false);
    }

    public void loadContent(Context ctx, String styleId, String widgetType, ResultCallback<ContentResponse> callback) {
        ContentValues payload = new ContentValues();
        payload.put("method_name", "getContent");
        addCommonParams(ctx, payload);
        payload.put("style_id", styleId);
        payload.put("widget_type", widgetType);
        // Seconds since the epoch. It is added before computeHash so it is part of the signed
        // values; the hash key itself is added afterward and is not signed.
        long ts = System.currentTimeMillis() / 1000;
        payload.put("ts", ts);
        payload.put("hash", computeHash(payload, ts, this.appSecret));

        String url = "https://" + host + "/api/sdk";

        // Exceptions from executeRequest are not caught here and reach the caller, unlike in
        // initSdk.
        executeRequest(ctx, url, HttpHelper.HttpMethod.GET, RequestType.LOAD_SDK_CONTENT, payload, 1, callback, this.testMode, false);
    }

    public void loadWaterfall(Context ctx, String styleID, String widgetType, String supportsRewarded,
                              ResultCallback<ContentResponse> callback) {
        ContentValues payload = new ContentValues();
        payload.put("method_name", "waterfall");
        addCommonParams(ctx, payload);
        payload.put("style_id", styleID);
        payload.put("widget_type", widgetType);
        payload.put("is_rewarded", supportsRewarded);
        long ts = System.currentTimeMillis() / 1000;
        payload.put("ts", ts);
        payload.put("hash", computeHash(payload, ts, this.appSecret));

        // Unlike loadContent, this URL is built from the inherited basePath and waterfallPath
        // rather than host.
        String url = "https://" + basePath + waterfallPath;

        executeRequest(ctx, url, HttpHelper.HttpMethod.GET, RequestType.LOAD_WATERFALL, payload, 1, callback, this.testMode, false);
    }

    public ResponseWrapper<Boolean> sendEventsToServer(String jsonEvents) {
        ContentValues payload = new ContentValues();
        payload.put("methodName", "SendDorlebexEventsToServer");
        ResponseWrapper<Boolean> response = null;
        try {
            // The event JSON is URL-encoded as UTF-8 before it goes into the payload.
            payload.put("DorlebexEventsLogAsJson", URLEncoder.encode(jsonEvents, "UTF-8"));
            payload.put("resFormat", "JSON");
            // post runs synchronously. A null reply or any exception leaves the returned wrapper
            // null.
            String json = post("=", payload);
            if (json != null) {
                response = EventBulk.isSuccessResponse(json);
            }
        } catch (Exception ex) {
            Logger.d(" \n IO Exception On Event send request! \n" + ex.getMessage());
        }
        return response;
    }
}
