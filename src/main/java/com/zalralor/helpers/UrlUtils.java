/*
 * Reads a row's list and detail image URLs; a row without the key gives the empty string, as
 * DataRow.getValue does.
 */
package com.zalralor.helpers;

import com.zalralor.app_4904.R;
import com.zalralor.models.DataRow;

public class UrlUtils {

    public static String getListImageUrl(DataRow row) {
        return row.getValue(R.string.K_LIST_IMAGE);
    }

    public static String getDetailImageUrl(DataRow row) {
        return row.getValue(R.string.K_DETAIL_IMAGE);
    }
}
