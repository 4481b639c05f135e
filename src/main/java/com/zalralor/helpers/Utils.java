/*
 * Static helpers over the running App for network state, sleeping, string emptiness, the
 * placeholder drawable and the screen width.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalralor.app_4904.R;

public class Utils {

    public static boolean isNetworkUp() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which counts as down.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Keeps the thread's interrupted flag when the sleep is interrupted, so callers can see it.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isEmpty(String s) {
        // Null and "" count as empty; a string of spaces does not.
        return s == null || s.length() == 0;
    }

    public static int getPlaceholderId() {
        return R.drawable.placeholder;
    }

    public static int getDeviceWidth() {
        // Width in pixels, not density-independent units.
        return App.get().getResources().getDisplayMetrics().widthPixels;
    }
}
