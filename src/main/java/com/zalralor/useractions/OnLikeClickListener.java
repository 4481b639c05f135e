/*
 * Builds one item's likes URL from its controller and guid, then reads the count and posts toggles
 * through DataAccess. Both requests name this object as listener under the LIKES feed type, so
 * every answer reaches the callback through onDataReady.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.view.View;

import com.zalralor.app_4904.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.L;
import com.zalralor.models.DataRow;

/**
 * Reads an item's like count from the content server, and toggles the like there on a click.
 */
public class OnLikeClickListener extends OnDataReadyAdapter implements View.OnClickListener {
    private static final String TAG = OnLikeClickListener.class.getName();

    private final String url;
    private final OnUserActionLiked callback;

    public OnLikeClickListener(Activity activity, String guid, String controller, OnUserActionLiked callback) {
        this.url = ConfigManager.get().getLikesUrl(controller, guid);
        this.callback = callback;
    }

    public void getLikesCount() {
        DataAccess.newInstance().getFreshData(url, AppSections.LIKES, this, null);
    }

    @Override
    public void onClick(View v) {
        // The toggle's answer arrives in onDataReady too, so the callback gets the server's count
        // and state after the change.
        DataAccess.newInstance().postData(url, "toggle", AppSections.LIKES, this, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onDataReady(Object data, String feedType, Object state) {
        DataRow row = ((AbstractDataRowModel<DataRow>) data).getData().get(0);
        // The first row holds the count as a decimal string and the liked flag, which parseBoolean
        // reads as true only for "true", ignoring case.
        callback.onLikedSuccess(Integer.parseInt(row.getValue(R.string.K_COUNT)), Boolean.parseBoolean(row.getValue(R.string.K_LIKED)));
    }

    @Override
    public void onDataError(Exception e, String feedType, Object state) {
        L.e(TAG, "Likes not reachable", e);
    }
}
