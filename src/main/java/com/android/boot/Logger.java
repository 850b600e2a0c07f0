/*
 * Writes messages at error level under the tag "boot_log".
 */
package com.android.boot;

import android.util.Log;

public final class Logger {

    public static void log(String log) {
        Log.e("boot_log", log);
    }
}
