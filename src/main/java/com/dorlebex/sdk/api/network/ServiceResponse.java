/*
 * Reads the success flag and error_code from the top level of a service reply's JSON. Missing or
 * null fields keep the defaults of false and null, and null or unparsable text leaves both unset,
 * so any reply that does not state success true counts as a failure.
 */
package com.dorlebex.sdk.api.network;

import java.io.Serializable;

import org.json.JSONObject;

import com.dorlebex.sdk.api.general.util.Logger;

public class ServiceResponse implements Serializable {

    private static final String TAG = "d";

    private boolean success;
    private String errorCode;

    public ServiceResponse() {
    }

    public ServiceResponse(String responseString) {
        if (responseString != null) {
            try {
                JSONObject jsonObject = new JSONObject(responseString);

                // getBoolean also accepts the strings "true" and "false"; any other value throws
                // and is logged, leaving success false.
                if (jsonObject.has("success") && !jsonObject.isNull("success")) {
                    this.success = jsonObject.getBoolean("success");
                }

                if (jsonObject.has("error_code") && !jsonObject.isNull("error_code")) {
                    errorCode = jsonObject.getString("error_code");
                }
            } catch (Exception e) {
                Logger.printDebugLog(TAG, "Error creating response status: " + e.getMessage());
            }
        }
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
