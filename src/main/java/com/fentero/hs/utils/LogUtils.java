/*
 * Writes error-level messages to the Android log under one shared tag.
 */
package com.fentero.hs.utils;

import android.util.Log;

public class LogUtils {
    public static String TAG = "SRModule";

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
