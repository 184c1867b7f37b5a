/*
 * Turns app-level analytics calls into single-event uploads. Each public log method fills an
 * EventParams. logEvent drops it when its level exceeds maxLogLevel, adds shared fields, and wraps
 * it with freshly built device details in an EventBulk. sendBulk then posts to the main thread an
 * EventSyncTask that sends it. State lives in one lazily created instance: session id, developer
 * id, referral and maximum level come from init, which either takes them from a JSON object and
 * saves the level and developer id to shared preferences, or reads them back from there. Timed
 * events wait in activeEvents between startTimedEvent and endTimedEvent.
 */
package com.dorlebex.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.WindowManager;

import com.dorlebex.sdk.api.HostApp;
import com.dorlebex.sdk.api.general.util.DeviceInfo;
import com.dorlebex.sdk.api.general.util.DeviceUtils;
import com.dorlebex.sdk.api.general.util.DisplayUtils;
import com.dorlebex.sdk.api.general.util.Logger;
import com.dorlebex.sdk.api.general.util.SdkConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class EventManager {

    /**
     * Sent with every event; it is -1 when init ran without bulk params, and 0 when the bulk
     * params lacked SessionID.
     */
    private long sessionId;
    private String developerId;
    private String userReferral;
    /**
     * Upper bound for event levels; events with a higher level are not sent.
     */
    private int maxLogLevel;

    /**
     * Timed events waiting for endTimedEvent, keyed by the int passed as duration.
     */
    private SparseArray<EventParams> activeEvents = new SparseArray<>();
    private static EventManager instance;
    /**
     * Static, so it is shared across instances and created once, on first use.
     */
    private static DeviceUtils.UiHandler mainHandler;

    private EventManager() {

    }

	/**
	 * Lazily creates a handler on the main looper; its handleMessage does nothing because the
	 * handler is used only to post runnables.
	 */
	private Handler getHandler() {
		if (mainHandler == null) {
			mainHandler = new DeviceUtils.UiHandler(Looper.getMainLooper()) {

				@Override
				public void handleMessage(Message msg) {
				}
			};
		}
		return mainHandler;
	}
	
	
	/**
	 * Creates the instance on the first call and runs init with no bulk params, so settings come
	 * from shared preferences and sessionId is -1. Later calls ignore the context.
	 */
	public static EventManager getInstance(Context context) {
        if(instance == null) {
            instance = new EventManager();
            instance.init(context, null);
        }
        return instance;
    }

    /**
     * Null strings are skipped. SessionID and SdkVersion are always set, replacing any earlier
     * values under those keys. Always returns 0.
     */
    private int addCommonFields(EventParams params,String category, String action, String label, String widgetType, String styleId) {

        if (category != null) {
            params.addStringParam("Category", category);
        }

        if (action != null) {
        	params.addStringParam("Action", action);
        }

        if (label != null) {
        	params.addStringParam("Label", label);
        }

        params.addLongParam("SessionID", sessionId);

        if (widgetType != null) {
        	params.addStringParam("WidgetType", widgetType);
        }

        if (styleId != null) {
        	params.addStringParam("StyleId", styleId);
        }

        params.addStringParam("SdkVersion", "0.8.5.1");

        return 0;
    }

	private void sendBulk(final Context context, final EventBulk bulk) {
				
		// The task is created and started from the main thread, which AsyncTask requires on older
		// platform versions.
		getHandler().post(new Runnable() { 
			@Override
			public void run() {
				
				EventSyncTask eventSyncTask = new EventSyncTask(context);
				
				try {
					// From Honeycomb on, plain execute runs tasks one at a time, so the thread
					// pool executor is named explicitly to let uploads run in parallel.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						eventSyncTask.execute(bulk);
					} else {
						eventSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bulk);
					}
				} catch (RejectedExecutionException e) {
					// The executor refuses work when its queue is full; the bulk is then dropped
					// after this log line.
					Logger.error("Failed server syncing event.");
				}
				
			}
		});
	}

    /**
     * Synchronized on the instance so concurrent log calls do not interleave while filling and
     * sending. Each call sends a bulk holding exactly one entry, with device params rebuilt from
     * the context every time.
     */
    private synchronized int logEvent(Context context, String widgetType, String styleId, int level, EventParams params, String category, String action, String label) {
        // e.g. with maxLogLevel 0, an event at level 1 returns 0 without being sent, while level 0
        // goes through.
        if (level > maxLogLevel) { //if event's log level is higher than the required level: ignore
            return 0;
        }

        if (params == null) {
            params = new EventParams(); 
        }

        addCommonFields(params, category, action, label, widgetType, styleId);

        // Failures while building or posting are swallowed, and the caller still gets 0.
        try {
        	ArrayList<EventParams> totalEntries = new ArrayList<>(Collections.singletonList(params));

        	EventBulk bulk = new EventBulk(); 

       		bulk.setDeviceParams(buildDeviceParams(context));
        	bulk.setEntries(totalEntries); 
        	sendBulk(context, bulk);

        } catch (Exception ex) {
            
        }

        return 0;
    }

    /**
     * Returns an empty object for a null context. If any step throws, the fields put before it
     * stay and the later ones are missing.
     */
    private JSONObject buildDeviceParams(Context context) {

        JSONObject deviceParams = new JSONObject();

        if (context != null) {

	        try {
	            // developerId is read from preferences here only when init has left it null.
	            if (developerId == null) {
	                SharedPreferences prefs = context.getSharedPreferences("events_shared_preferences", Context.MODE_PRIVATE);
	                developerId = prefs.getString("DeveloperID", "");
	            }
	            // The host package name, when HostApp has one, takes precedence over the context's
	            // package for the hash, PackageID and AppID.
	            String packageId = HostApp.getPackageName() != null ? HostApp.getPackageName() : context.getPackageName();
	            deviceParams.put("DeviceHash", DeviceUtils.generateDeviceId(packageId, developerId));

	            deviceParams.put("UserRefferal", userReferral);
	            deviceParams.put("PackageID", (HostApp.getPackageName() != null ? HostApp.getPackageName() :context.getPackageName()));
	            // AppVersion always comes from the context's own package, even when the host
	            // package name differs.
	            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	            deviceParams.put("AppVersion", String.valueOf(info.versionName));
	            String appId;
	            appId = (HostApp.getPackageName() != null ? HostApp.getPackageName() :String.valueOf(info.packageName));

	            deviceParams.put("AppID", appId);
	            deviceParams.put("DeveloperID", developerId);
	            deviceParams.put("EventVersion", 0);
	            deviceParams.put("DeviceType", String.valueOf(Build.DEVICE));
	            deviceParams.put("DeviceBrand", String.valueOf(Build.MANUFACTURER));
	            deviceParams.put("DeviceModel", String.valueOf(Build.MODEL));
	            // Keeps only the screen size class bits of screenLayout, sent as a number string.
	            deviceParams.put("ScreenType", String.valueOf((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)));
	            deviceParams.put("ScreenSize", String.valueOf(DisplayUtils.getScreenDiagonal(context)));
	            
	            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			    DisplayMetrics metrics = new DisplayMetrics();
			    wm.getDefaultDisplay().getMetrics(metrics);
			    deviceParams.put("DpiFactor", String.valueOf(metrics.densityDpi));
	            
	            deviceParams.put("ScreenW", String.valueOf(DeviceInfo.getDisplayDimension(context, true)));
	            deviceParams.put("ScreenH", String.valueOf(DeviceInfo.getDisplayDimension(context, false)));
	            deviceParams.put("OsType", String.valueOf("Android"));
	            deviceParams.put("OsVersion", String.valueOf(Build.VERSION.SDK_INT));
	            deviceParams.put("DeviceLang", String.valueOf(Locale.getDefault().getLanguage()));
	            deviceParams.put("TimeZone", TimeZoneUtils.getUtcOffsetString());
	            deviceParams.put("Country", String.valueOf(Locale.getDefault().getCountry()));
	            deviceParams.put("EventType", "Device Info");
	            deviceParams.put("SdkVersion", "0.8.5.1");
	            deviceParams.put("ExtensionType", SdkConfig.EXTENSION_TYPE);
	
	        } catch (Exception ex) {
	            Logger.error("Error when trying to create device params: " + ex.getMessage());
	        }
	    }
        
        return deviceParams;
    }

    /**
     * Captures the common fields, ItemID and level now. The duration argument serves only as the
     * key, so a second start with the same key replaces the first. The start time is the creation
     * time of the new EventParams.
     */
    public int startTimedEvent(String widgetType, String styleId, int level, int duration, String category, String action, String label, String packageName) {
        try {
            EventParams params = new EventParams(); 

            addCommonFields(params, category, action, label, widgetType, styleId);

            params.addStringParam("ItemID", packageName);
            
            params.setLevel(level);
            activeEvents.put(duration, params);
        } catch (Exception ex) {
            Logger.error("Error on EventManager logEventWithDuration " + ex.getMessage());
        }
        return 0;
    }

    public int endTimedEvent(Context context, String widgetType, String styleId, int duration) {
        try {
            EventParams params = activeEvents.get(duration);
            if (params != null) {
                // Elapsed milliseconds since startTimedEvent, cast to int; e.g. a creation time of
                // 10,000 and an end time of 13,250 give 3250.
                params.addIntParam("Duration", (int) (System.currentTimeMillis() - params.getTimestamp()));
                
                // Null category, action and label keep the values captured at start. SessionID and
                // SdkVersion are set again, and a non-null widgetType or styleId replaces the
                // earlier value. The level filter uses the level saved at start.
                logEvent(context,
                        widgetType,
                        styleId,
                        params.getLevel(),
                        params,
                        null, // category,
                        null, // action,
                        null);//label
                // The entry is removed only after logging. An unknown key sends nothing and only
                // writes the info line.
                activeEvents.remove(duration);
            }
            Logger.info("activity end event called");
        } catch (Exception ex) {
            Logger.error("Error on EventManager logEventWithDuration " + ex.getMessage());
        }
        return 0;
    }

    public int logEventWithParams(Context context, String widgetType, String styleId, int level, EventParams params, String category, String action, String label) {
        return logEvent(context, widgetType, styleId, level, params, category, action, label);
    }

    public int logSimpleEvent(Context context, String widgetType, String styleId, int level, String category, String action, String label) {
        return logEvent(context, widgetType, styleId, level, null, category, action, label);
    }

    public int logIntEvent(Context context, String widgetType, String styleId, int level, String category, String action, String label, int number) {
        EventParams params = new EventParams();
        // The number goes under the generic key "intField".
        params.addIntParam("intField", number);
        return logEvent(context, widgetType, styleId, level, params, category, action, label);
    }

    /**
     * Adds ItemID, AdvertiserID and ItemIndex, plus txType and currency under intField and
     * intField2, to the given EventParams (changed in place) or to a new one. It then logs the
     * event under "Sponsored Content"/"Conversion" at defaultLogLevel.
     */
    public int logSponsoredConversion(Context context,
    									String widgetType,
										String styleId,
                                        EventParams params,
                                        String label,
										String promotionId,
										String packageId,
										int adPosition,
										int txType,
										int currency) {
        try {
            if (params == null) {
                params = new EventParams(); 
            }

            params.addStringParam("ItemID", packageId);
            params.addStringParam("AdvertiserID", promotionId);
            params.addIntParam("ItemIndex", adPosition);
            params.addIntParam("intField", txType);
            params.addIntParam("intField2", currency);
            
            logEvent(context, widgetType, styleId, defaultLogLevel, params, "Sponsored Content","Conversion", label);
        } catch (Exception ex) {
            Logger.error("Error on EventManager logSponsoredConversionEvent " + ex.getMessage());
            return -1;
        }
        return 0;
    }

    /**
     * Uses eventLevel rather than defaultLogLevel, so it passes the level filter differently from
     * the sponsored events. Unlike its neighbours it has no try block and always returns 0.
     */
    public int logContentClick(Context context, String widgetType, String styleId, String action, String label, String itemId, int itemIndex) {
        EventParams params = new EventParams();
        params.addStringParam("ItemID",itemId);
        params.addIntParam("ItemIndex", itemIndex);
        logEvent(context, widgetType, styleId, eventLevel, params, "Content Click", action, label);
        return 0;
    }

    /**
     * Same fields as logSponsoredClick, but uses the caller's action instead of "Click".
     */
    public int logImpression(Context context, String widgetType, String styleId, String action, String label, String promotionId, String packageId, int adPosition) {
        try {
            EventParams params = new EventParams();
            params.addStringParam("ItemID", packageId);
            params.addStringParam("AdvertiserID", promotionId);
            params.addIntParam("ItemIndex", adPosition);
            logEvent(context, widgetType, styleId, defaultLogLevel, params, "Sponsored Content",action, label);
        } catch (Exception ex) {
            Logger.error("Error on EventManager logImpressionEvent " + ex.getMessage());
            return -1;
        }
        return 0;
    }

    public int logSponsoredClick(Context context, String widgetType, String styleId, String label, String promotionId, String packageId, int adPosition) {
        try {
            EventParams params = new EventParams();
            params.addStringParam("ItemID", packageId);
            params.addStringParam("AdvertiserID", promotionId);
            params.addIntParam("ItemIndex", adPosition);
            logEvent(context, widgetType, styleId, defaultLogLevel, params, "Sponsored Content","Click", label);
        } catch (Exception ex) {
            Logger.error("Error on EventManager logImpressionEvent " + ex.getMessage());
            return -1;
        }
        return 0;
    }
	

    /**
     * Action is fixed as "Install Completed"; the fields match logSponsoredClick.
     */
    public int logInstallCompleted(Context context, String widgetType, String styleId, String label, String promotionId, String packageId, int adPosition) {
        try {
            EventParams params = new EventParams();
            params.addStringParam("ItemID", packageId);
            params.addStringParam("AdvertiserID", promotionId);
            params.addIntParam("ItemIndex", adPosition);
            logEvent(context, widgetType, styleId, defaultLogLevel, params, "Sponsored Content","Install Completed", label);
        } catch (Exception ex) {
            Logger.error("Error on EventManager logImpressionEvent " + ex.getMessage());
            return -1;
        }
        return 0;
    }


    /**
     * Like logImpression without AdvertiserID, logged under category "Organic Content".
     */
    public int logOrganicImpression(Context context, String widgetType, String styleId, String action, String label, String packageId, int adPosition) {
        try {
            EventParams params = new EventParams(); 

            params.addStringParam("ItemID", packageId);
            params.addIntParam("ItemIndex", adPosition);
            logEvent(context, widgetType, styleId, defaultLogLevel, params, "Organic Content",action, label);
        } catch (Exception ex) {
            Logger.error("Error on EventManager logImpressionEvent " + ex.getMessage());
            return -1;
        }
        return 0;
    }


    /**
     * With bulkParams, missing keys fall back to defaultLogLevel, "" and 0, and only the level and
     * developer id are saved. Without bulkParams they are read back from preferences and sessionId
     * becomes -1, so the session id does not outlive the process.
     */
    public void init(Context context, JSONObject bulkParams) {

    	userReferral = DeviceInfo.getReferralId(context);
    	
    	int userReferralResourseId = 0;
    	
    	try {
    		String packageId = (HostApp.getPackageName() != null ? HostApp.getPackageName() :context.getPackageName());
	        userReferralResourseId = context.getResources().getIdentifier("PROPERTY_APPLICATION_REFFERAL", "string", packageId);
	    	// getIdentifier returns 0 when the host package defines no such string, leaving the
	    	// DeviceInfo value; any failure also keeps it.
	    	if (userReferralResourseId != 0) {
	        	userReferral = context.getString(userReferralResourseId);
	        }
        } catch (Exception ex) {

        }
        
    	SharedPreferences prefs = context.getSharedPreferences("events_shared_preferences", Context.MODE_PRIVATE);
        
        try {
            if (bulkParams != null) {
                maxLogLevel = bulkParams.optInt("log_level", defaultLogLevel);
                developerId = bulkParams.optString("DeveloperID", "");
                sessionId = bulkParams.optLong("SessionID", 0);
				
				SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("log_level", maxLogLevel);
                editor.putString("DeveloperID", developerId);
				// apply updates the in-memory preferences at once and writes to disk in the
				// background.
				editor.apply();
            } else {
                maxLogLevel = prefs.getInt("log_level", defaultLogLevel);
                developerId = prefs.getString("DeveloperID", "");
                sessionId = -1;
            }
            Logger.info("init Event manager");
        } catch (Exception ex) {
            Logger.error("Error on EventManager init " + ex.getMessage());
        }
    }

    /**
     * Level used by the sponsored and organic events and as the fallback log_level; as an
     * uninitialised static it starts at 0.
     */
    public static int defaultLogLevel;
    /**
     * Level for content clicks; with maxLogLevel 0 they are dropped.
     */
    public static int eventLevel = 1;
	public static int counter = 0;
}
