package com.zalralor.ga;

import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each hit is written to the log.
 */
public class GATrackingHelper {
    private static final String TAG = GATrackingHelper.class.getName();

    public static GAScreen getDetailScreenByController(String controller) {
        return new GAScreen(Strings.build(controller, " Detail"));
    }

    public static void trackPlayTrack() {
        L.i(TAG, "Hit: play track");
    }

    public static void trackComment(GAScreen screen) {
        L.i(TAG, Strings.build("Hit: comment on ", String.valueOf(screen)));
    }

    public static void trackShare(GAScreen screen) {
        L.i(TAG, Strings.build("Hit: share from ", String.valueOf(screen)));
    }
}
