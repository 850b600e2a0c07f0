/*
 * Sends purchase messages and exceptions to the Android error log under one tag, only while the
 * debug switch, off by default, is set.
 */
package pickle.purchase;

import android.util.Log;

public final class PurchaseLog {

    public static boolean debug = false;

    public static void log(String log) {
        if (!debug) return;
        Log.e("pickle_log_purchase", log);
    }

    public static void logThrowable(Throwable throwable) {
        if (!debug) return;
        Log.e("pickle_log_purchase", throwable.getMessage(), throwable);

    }
}
