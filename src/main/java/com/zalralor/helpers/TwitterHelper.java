package com.zalralor.helpers;

import android.content.Intent;

/**
 * Stand-in for the Twitter sign-in service, which is not rebuilt here: it only logs the result
 * that Twitter's sign-in screen would hand back.
 */
public class TwitterHelper {
    private static final String TAG = TwitterHelper.class.getName();

    public static void proceedTwitterOperation(int requestCode, int resultCode, Intent data) {
        L.i(TAG, Strings.build("Twitter result ", String.valueOf(requestCode), " -> ", String.valueOf(resultCode)));
    }
}
