/*
 * Logs at info level under one shared tag, joining all arguments into a single message.
 */
package com.meta.game.tools.mix.support;

import android.text.TextUtils;
import android.util.Log;

public class LogUtils {

    /** 统一日志TAG */
    public static final String TAG = StringDecoder.decode("TWV0YUxvZw==");

    /**
     * 调试日志
     */
    public static void debug(Object... args) {
        print(TAG, args);
    }

    public static String formatArgs(Object[] args) {
        // Only a null array gives null; an empty array gives an empty string.
        if (args == null) {
            return null;
        }
        // Each argument becomes text: null as nullptr, a Throwable as a prefix plus its stack
        // trace, anything else by toString. So debug("a", null, 3) logs "a; nullptr; 3".
        final String[] arr = new String[args.length];
        for (int i = 0; i < arr.length; i++) {
            if (args[i] == null) {
                arr[i] = "nullptr";
            } else {
                if (args[i] instanceof Throwable) {
                    arr[i] = "已捕获异常：" + Log.getStackTraceString((Throwable) args[i]);
                } else {
                    arr[i] = args[i].toString();
                }
            }
        }
        return TextUtils.join("; ", arr);
    }

    /**
     * 打印日志
     */
    public static void print(String tag, Object... args) {
        if (isLoggable(tag, Log.INFO)) {
            Log.i(tag, formatArgs(args));
        }
    }

    /**
     * 是否允许打印日志 强制打印优先
     *
     * @return 是否打印
     */
    public static boolean isLoggable(String tag, int level) {
        // When forceLogging is set, messages are printed regardless of the platform's per-tag
        // level check.
        return Log.isLoggable(tag, level) || forceLogging;
    }

    /** 强制日志 */
    public static boolean forceLogging = false;
}
