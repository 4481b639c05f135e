/*
 * News feed model: the feed's rows plus its "featured_image" URL, "" when absent. getType returns
 * the K_TYPE value of a given row.
 */
package com.zalralor.devpackage.news;

import com.zalralor.app_4904.R;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.models.DataRow;

import org.json.JSONObject;

public class NewsModel extends AbstractDataRowModel<DataRow> {

    public enum NewsTypes {
        news,
        twitter
    }

    private final String featuredImageUrl;

    public NewsModel(JSONObject feed) {
        data.addAll(DataRow.list(feed));
        featuredImageUrl = feed.optString("featured_image");
    }

    public String getFeaturedImageUrl() {
        return featuredImageUrl;
    }

    public String getType(DataRow row) {
        return row.getValue(R.string.K_TYPE);
    }
}
