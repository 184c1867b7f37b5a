/*
 * Holds one event's fields as a JSON object, stamped at creation with its time both in epoch
 * milliseconds and as local text. Values are added one at a time by type or merged in from a JSON
 * string. The level and timestamp are kept outside the JSON and are used by EventManager for
 * filtering and for timed-event durations. Errors are logged and never thrown to the caller.
 */
package com.dorlebex.events;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import com.dorlebex.sdk.api.general.util.Logger;

import org.json.JSONObject;

public class EventParams {

    private final String TAG = EventParams.class.getName();

    private int level;
    /**
     * Creation time in epoch milliseconds; endTimedEvent subtracts it from the end time.
     */
    private long timestamp;
    private JSONObject params;

    public EventParams() {
    	
    	this.params = new JSONObject();
    	
    	// Two-digit year in the device's default zone and locale.
    	SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.getDefault());
    	sdf.setTimeZone(TimeZone.getDefault());
                 
    	this.timestamp = System.currentTimeMillis();
    	// LogTimeUTC is the epoch milliseconds as a decimal string, which does not depend on the
    	// time zone.
    	String logTimeUTC = String.valueOf(timestamp);
    	// The local text comes from a second clock read, so it can differ from timestamp by a few
    	// milliseconds.
    	Date currentTimeStamp = new Date(System.currentTimeMillis());
    	String logTimeLocal = sdf.format(currentTimeStamp);

        try {
            params.put("LogTimeUTC", logTimeUTC);
            params.put("LogTimeLocal", logTimeLocal);
        } catch (Exception ex) {
            Logger.error(this.TAG, "Error when trying to add parameters to JsonObject: " + ex.getMessage());
        }
    }

    /**
     * Returns the live object, so changes made by the caller appear in the sent event.
     */
    public JSONObject getParams() {
        return params;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Merges keys from a JSON object string, overwriting existing keys of the same name. Null
     * input is ignored. A string that does not parse as an object is logged and leaves the params
     * unchanged, and a key that fails is logged and skipped.
     */
    public void addParamsJson(String paramsJson) {
        if (null != paramsJson) {
	    	try {
	            if (null == params) {
	                params = new JSONObject(paramsJson);
	            } else {
	                JSONObject jsonParams = new JSONObject(paramsJson);
	                Iterator<String> iter = jsonParams.keys();
	                
	                  // loop over the iterator
	                 while(iter.hasNext()){
	                    // if we can promise all keys will be Strings
	                    String key = iter.next();
	                    try {
	                         // use the iterator to get a key then use the key to
	                         // get the value
	                         Object value = jsonParams.get(key);
	                         this.params.put(key, value);
	                     } catch (Exception xe) {
	                         // log the "message" from the exception
	                         Logger.error(this.TAG, "Error when trying to add iterate JsonObject: " + xe.getMessage());
	                    }
	                 }

	            }
	        } catch (Exception ex) {
	            Logger.error(this.TAG, "Error when trying to add jsonAsString to JsonObject: " + ex.getMessage());
	        }
        }
    }

    public void addIntParam(String key, int value) {
        try {
            // put replaces any existing value under the key.
            this.params.put(key, value);
        } catch (Exception ex) {
            Logger.error(this.TAG, "Error when trying to add parameter to JsonObject: " + ex.getMessage());
        }
    }
    
    public void addLongParam(String key, long value) {
        try {
            this.params.put(key, value);
        } catch (Exception ex) {
            Logger.error(this.TAG, "Error when trying to add parameter to JsonObject: " + ex.getMessage());
        }
    }

    /**
     * A null key or value is ignored, so it neither adds nor clears the key.
     */
    public void addStringParam(String key, String value) {
    	if (key != null && value != null) {
	        try {
	            this.params.put(key, value);
	        } catch (Exception ex) {
	            Logger.error(this.TAG, "Error when trying to add parameter to JsonObject: " + ex.getMessage());
	        }
	    }
    }

    public int getLevel() {
        return level;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
