/*
 * Lazily creates one shared dispatcher that holds a raw list of result listeners and a Handler
 * bound to the main Looper, so any Runnable posted to it runs on the main thread.
 */
package cn.thinkingdata.strategy.core.result;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Holds the result listeners and the main-thread handler that results are posted to.
 */
public final class ResultDispatcher {

    /**
     * Volatile so a thread that skips the lock still sees a fully built instance.
     */
    public static volatile ResultDispatcher instance;

    public final ArrayList listeners = new ArrayList();

    public final Handler handler = new Handler(Looper.getMainLooper());

    public static ResultDispatcher getInstance() {
        if (instance == null) {
            synchronized (ResultDispatcher.class) {
                // The second check stops two threads that both passed the first check from each
                // creating a dispatcher.
                if (instance == null) {
                    instance = new ResultDispatcher();
                }
            }
        }
        return instance;
    }
}
