/*
 * Logs any message at error level under the tag ralrirex_log.
 */
package com.ralrirex;

import android.util.Log;

public final class Logger {

    public static void log(String log) {
        Log.e("ralrirex_log", log);
    }
}
