package com.zalralor.helpers;

/**
 * The names of feed and configuration values, held in the K_* string resources.
 */
public class Keys {

    public static String get(int resId) {
        return App.get().getString(resId);
    }
}
