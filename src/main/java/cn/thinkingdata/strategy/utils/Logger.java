package cn.thinkingdata.strategy.utils;

import android.util.Log;

/**
 * The strategy module's log, under the tag "TDStrategy".
 */
public final class Logger {

    public static void log(String message) {
        Log.i("TDStrategy", message);
    }
}
