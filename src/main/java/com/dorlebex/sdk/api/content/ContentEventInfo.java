/*
 * Wraps one JSONObject as a record of a content event. Setters write keys, getters read them back
 * with per-key defaults, and toJson serializes the current state. Every put swallows
 * JSONException, so no setter throws. The string constructor starts from an empty object, so a
 * malformed string gives an empty record instead of an error.
 */
package com.dorlebex.sdk.api.content;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentEventInfo {
    /**
     * Sole state of the class: all getters and setters go through this object, and toJson returns
     * its string form.
     */
    private JSONObject json;

    public ContentEventInfo() {
        this.json = new JSONObject();
    }

    public ContentEventInfo(String jsonString) {
        this.json = new JSONObject();
        try {
            // If parsing throws, this assignment never happens and the empty object created just
            // above stays in place.
            this.json = new JSONObject(jsonString);
        } catch (JSONException e) {
        }
    }

    public String getAdvertisingId() {
        return this.json.optString("advertisingId", "");
    }

    public void setPositionIndex(int positionIndex) {
        try {
            this.json.put("positionIndex", positionIndex);
        } catch (JSONException e) {
        }
    }

    public void setAdvertisingId(String advertisingId) {
        try {
            // Putting a null value into a JSONObject removes the key, so a later getAdvertisingId
            // returns the empty-string default.
            this.json.put("advertisingId", advertisingId);
        } catch (JSONException e) {
        }
    }

    public String getPackageName() {
        return this.json.optString("packageName", "");
    }

    public void setPackageName(String packageName) {
        try {
            this.json.put("packageName", packageName);
        } catch (JSONException e) {
        }
    }

    public String getTimeStamp() {
        // A missing timeStamp reads as "-1", unlike the other string getters, which default to an
        // empty string or null.
        return this.json.optString("timeStamp", "-1");
    }

    public void setTimeStamp(String timeStamp) {
        try {
            this.json.put("timeStamp", timeStamp);
        } catch (JSONException e) {
        }
    }

    public String getContentType() {
        return this.json.optString("contentType", "");
    }

    public void setContentType(String sdkWidgetType) {
        try {
            this.json.put("contentType", sdkWidgetType);
        } catch (JSONException e) {
        }
    }

    public int getPositionIndex() {
        // optInt returns 0 when positionIndex is absent or not numeric, so an unset record reads
        // as position 0.
        return this.json.optInt("positionIndex");
    }

    public void setName(String name) {
        try {
            this.json.put("name", name);
        } catch (JSONException e) {
        }
    }

    public String getName() {
        return this.json.optString("name", "");
    }

    public void setStyleId(String styleId) {
        try {
            this.json.put("styleId", styleId);
        } catch (JSONException e) {
        }
    }

    public String getStyleId() {
        // Returns null, not an empty string, when no styleId was set; getWidgetType behaves the
        // same way.
        return this.json.optString("styleId", null);
    }

    public void setWidgetType(String widgetType) {
        try {
            this.json.put("widgetType", widgetType);
        } catch (JSONException e) {
        }
    }

    public String getWidgetType() {
        return this.json.optString("widgetType", null);
    }

    public String toJson() {
        return this.json.toString();
    }
}
