/*
 * Logs each debug message and, when the app has a registered client, also toasts it with that
 * client's context; the signing time is wall-clock milliseconds.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;

import org.json.JSONObject;

/**
 * The time that signs a fetch, and the toasts that show a debug config or a debug error.
 */
public final class ConfigDebugUtils {

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    public static void showDebugConfig(String appId, JSONObject config) {
        show(appId, "remote config (debug): " + config);
    }

    public static void showDebugError(String appId, int errorCode) {
        show(appId, "remote config debug error: " + errorCode);
    }

    private static void show(String appId, String text) {
        RemoteLogger.info(text);
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client != null) {
            // Toasts need a looper thread, so the toast is posted to the main looper, which lets
            // callers on any thread use this.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(client.context, text, Toast.LENGTH_LONG).show());
        }
    }
}
