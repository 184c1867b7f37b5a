/*
 * Holds one content entry built from a row of a column-oriented JSON table, where a map from
 * column name to cell index tells the constructor which cell feeds which field. Every column is
 * optional. The no-argument constructor first sets defaults (no action, empty raw data and extra,
 * white background), and only columns present in the map overwrite them. After parsing, a
 * background that is still white is replaced by a color chosen from the action type. The extra
 * JSON object carries display flags that the boolean getters and the HTML getters read.
 */
package com.dorlebex.sdk.api.content;

import android.graphics.Color;

import com.dorlebex.sdk.api.general.enums.HtmlType;
import com.dorlebex.sdk.api.general.util.DeviceUtils;
import com.dorlebex.sdk.api.general.util.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentItem {
    private int position;
    private JSONArray rawData;
    private String itemId;
    private JSONObject extra;
    private String thumbUrl;
    public String secondaryThumbUrl;
    private com.dorlebex.sdk.api.general.enums.ContentAction action;
    private String payload;
    private String impressionUrl;
    /**
     * Starts at 0.5; the img_ratio column overrides it when that cell holds a number.
     */
    public float imageRatio = 1 / 2f;
    private String title;
    private String advertiserId;
    private boolean promoted;
    private int bgColor;

    public int getBgColor() {
        return bgColor;
    }

    private int textColor = Color.parseColor("#484848");


    public ContentItem() {
        this.action = com.dorlebex.sdk.api.general.enums.ContentAction.NONE;
        this.rawData = new JSONArray();
        this.impressionUrl = null;
        this.extra = new JSONObject();

        // White also acts as the marker the row constructor checks later to decide whether to
        // apply an action-based color.
        this.bgColor = Color.WHITE;
    }

    /**
     * Cells are read by index through columnIndex, so columnIndex must not be null when row is
     * non-null. A null row keeps every default. An index past the end of the row yields the opt
     * default for that field.
     */
    public ContentItem(JSONArray row, HashMap<String, Integer> columnIndex) {
        this();
        if (row != null) {
            this.rawData = row;
            if (columnIndex.containsKey("id")) {
                itemId = row.optString(columnIndex.get("id"), "");
            }

            if (columnIndex.containsKey("thumb")) {
                thumbUrl = row.optString(columnIndex.get("thumb"), "");
                // The raw cell text is passed through sanitizeUrl before it is stored, and the
                // same is done for the secondary thumbnail.
                thumbUrl = DeviceUtils.sanitizeUrl(thumbUrl);
            }

            if (columnIndex.containsKey("sec_thumb")) {
                secondaryThumbUrl = row.optString(columnIndex.get("sec_thumb"), "");
                secondaryThumbUrl = DeviceUtils.sanitizeUrl(secondaryThumbUrl);
            }

            if (columnIndex.containsKey("type")) {
                try {
                    // A missing or non-numeric type cell passes -1 to fromValue; any exception
                    // from fromValue resets the action to NONE.
                    action = com.dorlebex.sdk.api.general.enums.ContentAction.fromValue(row.optInt(columnIndex.get("type"), -1));
                } catch (Exception ex) {
                    Logger.d("Error parsing single content item Action : \n" + ex.getMessage());
                    this.action = com.dorlebex.sdk.api.general.enums.ContentAction.NONE;
                }
            }

            if (columnIndex.containsKey("data")) {
                payload = row.optString(columnIndex.get("data"), "");
            }

            if (columnIndex.containsKey("title")) {
                title = row.optString(columnIndex.get("title"), "");
            }

            if (columnIndex.containsKey("lang")) {
                this.language = row.optString(columnIndex.get("lang"), "");
            }

            if (columnIndex.containsKey("advertiser_id")) {
                // A missing cell gives "0" here, not an empty string as the other text columns do.
                advertiserId = row.optString(columnIndex.get("advertiser_id"), "0");
            }

            if (columnIndex.containsKey("promoted")) {
                // Only an integer 1 marks the item as promoted; 0, any other number or a missing
                // cell leave it false.
                promoted = row.optInt(columnIndex.get("promoted"), 0) == 1;
            }

            if (columnIndex.containsKey("bg_color")) {
                String bgc = row.optString(columnIndex.get("bg_color"), "#ffffff");

                if (null != bgc) {
                    try {
                        // An unparseable color string throws and is ignored, which leaves the
                        // background white. An explicit "#ffffff" also equals Color.WHITE, so such
                        // items still get the action color below.
                        bgColor = Color.parseColor(bgc);
                    } catch (Exception ex) {
                    }
                }
            }

            // Items left on the default white get a color by action type.
            if (bgColor == Color.WHITE && action != null) {
                // A null action from fromValue skips this block, and actions other than the five
                // listed keep the white background.
                try {
                    if (action == com.dorlebex.sdk.api.general.enums.ContentAction.EXTERNAL_BROWSER_URL
                            || action == com.dorlebex.sdk.api.general.enums.ContentAction.WEB_GAME_URL) {
                        bgColor = Color.parseColor("#b0d63a");
                    } else if (action == com.dorlebex.sdk.api.general.enums.ContentAction.WEBSITE_URL) {
                        bgColor = Color.parseColor("#f8a850");
                    } else if (action == com.dorlebex.sdk.api.general.enums.ContentAction.GOOGLE_PLAY_APPLICATION
                            || action == com.dorlebex.sdk.api.general.enums.ContentAction.PROMOTED_PLAY_APPLICATION) {
                        bgColor = Color.parseColor("#4aaed3");
                    }
                } catch (Exception ex) {

                }
            }


            if (columnIndex.containsKey("img_ratio")) {
                // A cell that is missing or not a number keeps the 0.5 default.
                imageRatio = (float) row.optDouble(columnIndex.get("img_ratio"), imageRatio);
            }

            if (columnIndex.containsKey("ext")) {
                // optJSONObject returns null when the cell is not a JSON object, so extra can
                // become null here; the getters below check for that.
                extra = row.optJSONObject(columnIndex.get("ext"));
            }

            if (columnIndex.containsKey("impUrl")) {
                // Stays null when the column is absent or the cell is missing.
                impressionUrl = row.optString(columnIndex.get("impUrl"), null);
            }
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setAction(com.dorlebex.sdk.api.general.enums.ContentAction action) {
        this.action = action;
    }

    public void setAdvertiserId(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public void setPromoted(boolean promoted) {
        this.promoted = promoted;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public com.dorlebex.sdk.api.general.enums.ContentAction getAction() {
        return action;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSecondaryThumbUrl() {
        return secondaryThumbUrl;
    }

    public String getPayload() {
        return payload;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public int getPosition() {
        return position;
    }

    private String language;

    public JSONArray getRawData() {
        return rawData;
    }

    public JSONObject getExtra() {
        return extra;
    }

    public boolean shouldAvoidAutoImpression() {
        // Each flag getter reads a boolean from extra and falls back to false when the key is
        // missing or extra is null.
        return extra != null ? extra.optBoolean("avoidAutoImpression", false) : false;
    }

    public boolean hasNonDefaultHtml() {
        return extra != null ? extra.optBoolean("nonDefaultHTML", false) : false;
    }

    public boolean shouldShowMaximize() {
        return extra != null ? extra.optBoolean("showMaximize", false) : false;
    }

    public boolean shouldUseNativeTopBar() {
        // Unlike the other flags, this one defaults to true when extra exists but lacks the key,
        // yet it returns false when extra is null.
        return extra != null ? extra.optBoolean("useNativeTopBar", true) : false;
    }

    public boolean shouldHideTextOverlay() {
        return extra != null ? extra.optBoolean("hideTextOverlay", false) : false;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public HtmlType getHtmlType() {
        // Reads html_type as an int and maps it through HtmlType.fromValue. The integer code of
        // NONE is used when the key is missing, and NONE itself when extra is null.
        return extra != null ? HtmlType.fromValue(extra.optInt("html_type", HtmlType.toValue(HtmlType.NONE))) : HtmlType.NONE;
    }

    public String getHtmlUrl() {
        return extra != null ? extra.optString("html_url", null) : null;
    }
}
