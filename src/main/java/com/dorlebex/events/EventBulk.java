/*
 * Packs device details and a list of event entries into one JSON upload body, and reads the
 * server's reply into a status and a success flag. Callers set the device params and entries, then
 * call toString, which yields null when either is missing or the list is empty. isSuccessResponse
 * goes through parseResponseStatus, which reads only the first object of a JSON array reply.
 */
package com.dorlebex.events;

import java.util.ArrayList;

import com.dorlebex.sdk.api.general.util.Logger;
import com.dorlebex.sdk.api.network.ResponseWrapper;
import com.dorlebex.sdk.api.network.ServiceResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBulk {
	
	private static final String TAG = "b";
	
	/**
	 * Device-level fields placed once under "DeviceParams"; when null, toString returns null.
	 */
	private JSONObject deviceParams;
	private ArrayList<EventParams> entries;
	
	/**
	 * Data is true only when the parsed code equals the string "1000"; e.g. a reply of
	 * [{"messageCode":"1000"}] gives true, while [{"errorMessage":"x"}] gives false. A null
	 * response leaves the new wrapper's status and data as constructed.
	 */
	public static ResponseWrapper<Boolean> isSuccessResponse(String response) {
        ResponseWrapper<Boolean> res = new ResponseWrapper<>();
        if (response != null) {
            res.setStatus(parseResponseStatus(response));
            if (res.getStatus().getErrorCode() != null && res.getStatus().getErrorCode().equals(String.valueOf(1000))) {
                res.setData(true);
            } else {
                res.setData(false);
            }
        }
        return res;
    }
	
	/**
	 * Builds {"DeviceParams":{...},"Entries":[{"EventParams":{...}}, ...]}, with one wrapper
	 * object per entry in list order, while holding this bulk's lock.
	 */
	private String toJsonString() {
		synchronized (this) {	
			
			String jsonString = null;
			
			if (deviceParams != null && entries != null && entries.size() > 0) { 
				try {
					JSONObject bulkObject = new JSONObject();
					
					bulkObject.put("DeviceParams", deviceParams);
					JSONArray entriesArr = new JSONArray();
		
					for (EventParams params : entries) {
						JSONObject eventParamsObjWrapper = new JSONObject();
						eventParamsObjWrapper.put("EventParams", params.getParams());
						entriesArr.put(eventParamsObjWrapper);
					}
					
					bulkObject.put("Entries", entriesArr);
					
					jsonString = bulkObject.toString();
					
				} catch (Exception ex) {
					// Any failure is logged and null is returned rather than a partial body.
					Logger.error(TAG, "Error when trying to create JSONObject from Bulk : " + ex.getMessage());
				}
			}
			return jsonString;
		}
	}
	
	protected static ServiceResponse parseResponseStatus(String responseAsString) {
        ServiceResponse res = new ServiceResponse();
        if (responseAsString != null) {
            try {
                JSONArray entriesArr = new JSONArray(responseAsString);
                if (entriesArr.length() > 0) {
					JSONObject mainObject = entriesArr.getJSONObject(0);
					if (mainObject != null) {
						// isNull is also true for a missing key, so success is set only when the
						// key is present and non-null.
						if (!mainObject.isNull("success")) {
							res.setSuccess(mainObject.getBoolean("success"));
						}
						// messageCode takes precedence over errorMessage; both fill the same error
						// code field.
						if (mainObject.has("messageCode") && !mainObject.isNull("messageCode")) {
							res.setErrorCode(mainObject.getString("messageCode"));
						} else if (mainObject.has("errorMessage") && !mainObject.isNull("errorMessage")) {
							res.setErrorCode(mainObject.getString("errorMessage"));
						}
					}
				}
            } catch (JSONException ex) {
                Logger.error("Error parsing response status: " + ex.getMessage());
                // A malformed reply, or a first element that is not an object, discards any fields
                // already set and returns an empty status.
                res = new ServiceResponse();
            }
        }
        return res;
    }

	public void setEntries(ArrayList<EventParams> newEntries) {
		this.entries = newEntries;
	}
	
	public void setDeviceParams(JSONObject deviceParams){
		this.deviceParams = deviceParams;
	}
	
	/**
	 * Returns the upload body itself, so it may be null.
	 */
	public String toString() {
		return toJsonString();
	}

}
