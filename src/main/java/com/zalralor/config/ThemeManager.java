package com.zalralor.config;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.zalralor.app_4904.R;
import com.zalralor.helpers.Keys;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The theme of the configuration: its colours and background images.
 */
public class ThemeManager {
    private static final ThemeManager INSTANCE = new ThemeManager();

    public static final Factory FACTORY = new Factory();

    public static ThemeManager get() {
        return INSTANCE;
    }

    /**
     * The colour that the theme gives under the key that keyRes names; black when it gives none.
     */
    public int getColor(int keyRes) {
        String color = ConfigManager.get().getTheme().optString(Keys.get(keyRes));
        return color.isEmpty() ? Color.BLACK : Color.parseColor(color);
    }

    public List<String> getBackgroundUrls() {
        List<String> urls = new ArrayList<>();
        JSONArray array = ConfigManager.get().getTheme().optJSONArray("background_urls");
        for (int i = 0; array != null && i < array.length(); i++) {
            urls.add(array.optString(i));
        }
        return urls;
    }

    public static class Factory {

        /**
         * The navigation bar's colour, translucent as the collapsing header's when asked.
         */
        public Drawable newActionBarBackground(boolean translucent) {
            int color = get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR);
            return new ColorDrawable(translucent ? Color.argb(153, Color.red(color), Color.green(color), Color.blue(color)) : color);
        }
    }
}
