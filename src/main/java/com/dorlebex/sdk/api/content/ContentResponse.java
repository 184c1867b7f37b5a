/*
 * Parses a content API reply into styling values and a list of ContentItem objects. parse expects
 * a JSON object whose success flag is true and whose data object carries colors, header text and a
 * content_items table. The table's first row names the columns, and each later row becomes one
 * item built with the shared name-to-index map. Failures are logged, not thrown, so callers check
 * hasItems after parse.
 */
package com.dorlebex.sdk.api.content;

import android.graphics.Color;

import com.dorlebex.sdk.api.general.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentResponse implements Serializable {
    private JSONArray rawItems = new JSONArray();

    /**
     * JSON key names read in parse; the key for the item background color is written inline
     * instead.
     */
    private static String cornerRadiusKey = "viewItemCorenrRadiusPx";
    private static String containerBgColorKey = "containerViewBgColor";
    private static String headerColorKey = "headerColor";
    private static String footerColorKey = "footerColor";
    private static String headerTextKey = "headerText";
    private static String poweredByUrlKey = "powerd_by_url";
    private static String dataKey = "data";
    private static String contentItemsKey = "content_items";


    public int viewItemBgColor;
    public int cornerRadiusPx;
    public int containerBgColor;
    public int headerColor;
    public int footerColor;
    public String headerText = "";
    public String poweredByUrl = "";
    public String footerText = "";

    /**
     * Stays null until parse finds a content_items key, and hasItems treats null as having no
     * items.
     */
    private ArrayList<ContentItem> items;
    private HashMap<String, Integer> columnIndex;

    private String nextPageKey = null;
    private String prevPageKey = null;

    public void parse(String jsonObject) {
        try {
            JSONObject json = new JSONObject(jsonObject);
            if (json.optBoolean("success")) {
                JSONObject data = json.optJSONObject(dataKey);
                if (data != null) {
                    // Color.parseColor throws on a malformed string. The outer catch then ends
                    // parsing, so a bad color here means no items are read.
                    viewItemBgColor = Color.parseColor(data.optString("viewItemBgColor", "#ffffffff"));
                    cornerRadiusPx = data.optInt(cornerRadiusKey, 20);
                    containerBgColor = Color.parseColor(data.optString(containerBgColorKey, "#ffffffff"));
                    headerColor = Color.parseColor(data.optString(headerColorKey, "#ffffffff"));
                    footerColor = Color.parseColor(data.optString(footerColorKey, "#ffffffff"));

                    headerText = data.optString(headerTextKey, "More Cool Stuff");

                    poweredByUrl = data.optString(poweredByUrlKey, "");

                    if (data.has(contentItemsKey)) {
                        items = new ArrayList<>();

                        rawItems = data.optJSONArray(contentItemsKey);

                        ContentItem item;
                        int i = 0;
                        if (rawItems != null && rawItems.length() > 0) {
                            // The first row holds the column names, the rest are items.
                            HashMap<String, Integer> columnIndex = new LinkedHashMap<>();
                            // getJSONArray throws if the first row is not an array; the outer
                            // catch handles that, and items is left empty.
                            JSONArray columnNames = rawItems.getJSONArray(0);
                            if (columnNames != null && columnNames.length() > 0) {
                                for (i = 0; i < columnNames.length(); i++) {
                                    // A duplicate column name keeps its later index: the names
                                    // [id, title, id] map id to 2.
                                    columnIndex.put(columnNames.getString(i), i);
                                }
                            }
                            if (!columnIndex.isEmpty()) {
                                this.columnIndex = columnIndex;
                                // Starts at 1 to skip the header row of column names.
                                for (i = 1; i < rawItems.length(); i++) {
                                    try {
                                        // A row that is not an array is logged and skipped, and
                                        // the loop continues with the next row.
                                        item = new ContentItem(rawItems.getJSONArray(i), columnIndex);
                                        items.add(item);
                                    } catch (JSONException e) {
                                        Logger.error("Error parsing Content data item!");
                                    }
                                }
                            }
                        }

                        // Positions follow list order after any skips: if raw rows 1 to 3 are read
                        // and row 2 fails, the two items get positions 0 and 1.
                        for (int j = 0; j < items.size(); j++) {
                            ContentItem it = items.get(j);
                            it.setPosition(j);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error("Error parsing Content data object!\n" + ex.getMessage());
        }
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    public ArrayList<ContentItem> getItems() {
        return items;
    }

    public void setNextPageKey(String nextPageKey) {
        this.nextPageKey = nextPageKey;
    }

    public HashMap<String, Integer> getColumnIndex() {
        return columnIndex;
    }

    public void setPrevPageKey(String prevPageKey) {
        this.prevPageKey = prevPageKey;
    }
}
