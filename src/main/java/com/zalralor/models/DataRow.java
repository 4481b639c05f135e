package com.zalralor.models;

import com.zalralor.helpers.Keys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a feed: its values by the names that the K_* string resources hold.
 */
public class DataRow {
    private final JSONObject values;

    public DataRow(JSONObject values) {
        this.values = values;
    }

    /**
     * The rows of a feed's "rows" array.
     */
    public static List<DataRow> list(JSONObject feed) {
        List<DataRow> rows = new ArrayList<>();
        JSONArray array = feed.optJSONArray("rows");
        for (int i = 0; array != null && i < array.length(); i++) {
            rows.add(new DataRow(array.optJSONObject(i)));
        }
        return rows;
    }

    /**
     * The value under the key that keyRes names, or "" when the row has none.
     */
    public String getValue(int keyRes) {
        return values.optString(Keys.get(keyRes));
    }
}
