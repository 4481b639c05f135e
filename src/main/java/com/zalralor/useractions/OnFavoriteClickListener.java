package com.zalralor.useractions;

import android.app.Activity;
import android.view.View;

import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;

/**
 * Toggles an item's favorite flag, kept in the preferences per controller and item.
 */
public class OnFavoriteClickListener implements View.OnClickListener {
    private final String key;
    private final OnUserActionFavorite callback;

    public OnFavoriteClickListener(Activity activity, String guid, String controller, OnUserActionFavorite callback) {
        // Spelled as the detail screens read it.
        this.key = Strings.build("favortie", "_", controller, "_", guid);
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        boolean isFavorite = !PreferenceManager.get().getBoolean(key);
        PreferenceManager.get().setBoolean(key, isFavorite);
        callback.onFavoriteSuccess(isFavorite);
    }
}
