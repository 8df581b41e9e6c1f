/*
 * Writes error messages with their throwables to the Android log under one shared tag.
 */
package com.sysaren.linkme.immutable.log;

import android.util.Log;

/**
 * 日志工具
 */
public class Lg {

    private static final String TAG = "Lg";

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
