/*
 * Thin wrappers over android.util.Log at info and error level under one tag; logFormat runs
 * String.format first and logs at info.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.util.Log;

/**
 * The remote config module's log, under the tag "TDRemoteConfig".
 */
public final class RemoteLogger {

    private static final String TAG = "TDRemoteConfig";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void exception(Exception e) {
        // String.valueOf turns a null message into "null".
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logFormat(String format, Object... args) {
        info(String.format(format, args));
    }
}
