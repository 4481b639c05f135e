/*
 * Music feed model: the feed's rows plus its "header" image URL, which is "" when the feed has
 * none.
 */
package com.zalralor.devpackage.music;

import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.models.DataRow;

import org.json.JSONObject;

public class MusicModel extends AbstractDataRowModel<DataRow> {
    private final String header;

    public MusicModel(JSONObject feed) {
        data.addAll(DataRow.list(feed));
        header = feed.optString("header");
    }

    /**
     * The URL of the music section's header image.
     */
    public String getHeader() {
        return header;
    }
}
