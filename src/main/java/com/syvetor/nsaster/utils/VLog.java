/*
 * Formats printf-style messages with String.format and logs them under one shared tag at verbose,
 * info or warn level.
 */
package com.syvetor.nsaster.utils;

import android.util.Log;

/**
 * printf-style logging ("%s", "%d").
 */
public class VLog {

    private static final String TAG = "nsaster";

    public static void v(String format, Object... args) {
        Log.v(TAG, String.format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }
}
