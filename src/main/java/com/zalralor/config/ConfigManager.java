/*
 * Loads the app's configuration once from the bundled config.json and answers questions about it:
 * sections, tabs, category mapping, feature flags and the theme object. It also builds every
 * content-server URL by joining path parts onto the configured base URL. The single instance is
 * rebuilt whenever the App context changes, and each build also stores a "has_music_section"
 * preference. If the asset cannot be read or parsed, an empty JSON object takes its place. Every
 * getter then falls back to its default: an empty base URL, no sections and disabled features.
 */
package com.zalralor.config;

import android.content.Context;

import com.zalralor.dataaccess.DataAccess;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.models.DataRow;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The app's configuration, read from assets/config.json: the content server, the sections, the
 * tabs, the features and the theme. Every feed URL is built here on the server's base URL.
 */
public class ConfigManager {
    private static final String TAG = ConfigManager.class.getName();
    /**
     * Shared instance; get() replaces it and never changes it in place.
     */
    private static ConfigManager instance;

    private final Context context;
    private final JSONObject config;
    private final String baseUrl;

    private ConfigManager(Context context) {
        this.context = context;
        config = read(context);
        baseUrl = config.optString("base_url");
        // Written on every build, so the preference follows the configuration that was read most
        // recently.
        PreferenceManager.get().setBoolean("has_music_section", hasSection("MusicViewController"));
    }

    /**
     * The configuration of the running App, read once for it.
     */
    public static synchronized ConfigManager get() {
        // Compares by reference, so a new App context object forces the file to be read again,
        // even if its content is the same.
        if (instance == null || instance.context != App.get()) {
            instance = new ConfigManager(App.get());
        }
        return instance;
    }

    private static JSONObject read(Context context) {
        // try-with-resources closes the asset stream whether parsing succeeds or fails.
        try (InputStream in = context.getAssets().open("config.json")) {
            return new JSONObject(new String(DataAccess.readAll(in), StandardCharsets.UTF_8));
        } catch (Exception e) {
            L.e(TAG, "Configuration not readable", e);
            // Returning an empty object instead of null lets every opt* lookup in this class run
            // safely and return its default.
            return new JSONObject();
        }
    }

    /**
     * Returns null when the configuration has no "theme" object.
     */
    JSONObject getTheme() {
        return config.optJSONObject("theme");
    }

    public boolean hasSection(String viewController) {
        JSONArray sections = config.optJSONArray("sections");
        // A missing "sections" array ends the loop at once, so the answer is false.
        for (int i = 0; sections != null && i < sections.length(); i++) {
            // Exact, case-sensitive match against each entry; the getController value
            // "MusicViewController" is the name looked up for the music preference.
            if (viewController.equals(sections.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public List<DataRow> getTabData() {
        JSONObject tabs = new JSONObject();
        try {
            // Wraps the configured tabs array under "rows" and hands that object to DataRow.list,
            // the same call used on feeds. A failure is only logged, and the list is still built
            // from whatever the object holds.
            tabs.put("rows", config.optJSONArray("tabs"));
        } catch (Exception e) {
            L.e(TAG, "Tabs not readable", e);
        }
        return DataRow.list(tabs);
    }

    /**
     * The section whose categories a tab's controller shows, or "" when it shows none.
     */
    public static String getSectionForCategory(String tabController) {
        JSONObject categories = get().config.optJSONObject("categories");
        // optString returns "" both when the map is absent and when the controller has no entry.
        return categories == null ? "" : categories.optString(tabController);
    }

    public boolean isSharingFeatureEnabled() {
        return config.optBoolean("sharing");
    }

    public boolean isCommentFeatureEnabled() {
        return config.optBoolean("comments");
    }

    /**
     * The base URL followed by the non-empty parts, joined by "/", with the given ending.
     */
    private String url(String ending, Object... parts) {
        // The first non-empty part is appended straight after baseUrl with no separator, so how
        // the two join depends on how the configured base URL ends.
        StringBuilder builder = new StringBuilder(baseUrl);
        String separator = "";
        for (Object part : parts) {
            // Null and empty parts are dropped, and later parts move up into their place. Numbers
            // are always kept, so page 0 gives "0". Example: feed("tours", "", 3, null, "x") gives
            // base + "tours/3/x.json".
            if (part != null && !String.valueOf(part).isEmpty()) {
                builder.append(separator).append(part);
                separator = "/";
            }
        }
        // With no usable parts, the result is baseUrl plus the ending.
        return builder.append(ending).toString();
    }

    /**
     * Builds a JSON feed URL; for example, getNewsUrl(2, null) gives base + "news/2.json".
     */
    private String feed(Object... parts) {
        return url(".json", parts);
    }

    public String getCategoriesUrl(String section) {
        return feed("categories", section);
    }

    public String getCategorizedSectionUrl(String section, String categoryId) {
        return feed(section, "category", categoryId);
    }

    public String getAttendeesUrl(String lastId) {
        return feed("attendees", lastId);
    }

    public String getFlagUrl(String country) {
        // A country code "fr" gives base + "img/flags/fr.png"; a null country gives base +
        // "img/flags.png".
        return url(".png", "img", "flags", country);
    }

    public String getNewsUrl(int page, String lastId) {
        return feed("news", page, lastId);
    }

    public String getNewsDetailUrl(String guid) {
        return feed("news", "detail", guid);
    }

    public String getPhotosUrl(String lastId) {
        return feed("photos", lastId);
    }

    public String getFeaturesUrl(String lastId) {
        return feed("features", lastId);
    }

    public String getLocationsUrl(String latitude, String longitude, String lastId, String category) {
        return feed("locations", latitude, longitude, lastId, category);
    }

    public String getLocationsDetailUrl(String id) {
        return feed("locations", "detail", id);
    }

    public String getFavoritesUrl(String action, String guid) {
        return feed("favorites", action, guid);
    }

    public String getToursUrl(String lastId, int page, String from, String to) {
        return feed("tours", lastId, page, from, to);
    }

    public String getToursDetailUrl(String guid) {
        return feed("tours", "detail", guid);
    }

    public String getRosterUrl(String lastId) {
        return feed("roster", lastId);
    }

    public String getDiscographyUrl(String lastId) {
        return feed("discography", lastId);
    }

    public String getDiscographyDetailUrl(String guid) {
        return feed("discography", "detail", guid);
    }

    public String getItemsUrl(int itemType, String lastId) {
        return feed("items", itemType, lastId);
    }

    public String getItemsDetailUrl(String guid) {
        return feed("items", "detail", guid);
    }

    public String getMenusUrl(String action, String guid) {
        return feed("menus", action, guid);
    }

    public String getTopUsersUrl(String filter, int page) {
        return feed("topusers", filter, page);
    }

    public String getMusicUrl(String lastId) {
        return feed("music", lastId);
    }

    public String getMusicDetailUrl(String guid) {
        return feed("music", "detail", guid);
    }

    public String getApplicationImageUrl(int width, int height) {
        // Width and height go into one part, so 512 and 256 give base + "img/app_512x256.png".
        return url(".png", "img", "app_" + width + "x" + height);
    }

    public String getLikesUrl(String controller, String guid) {
        return feed("likes", controller, guid);
    }

    public String getCommentsUrl(String guid) {
        return feed("comments", guid);
    }

    /**
     * The page that a shared item links to.
     */
    public String getShareUrl(String shareType, String guid) {
        // The empty ending leaves the URL with no file extension, unlike the feed URLs.
        return url("", "share", shareType, guid);
    }
}
