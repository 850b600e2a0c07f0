package cn.thinkingdata.strategy;

import android.content.Context;
import android.os.SystemClock;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.strategy.core.result.ResultDispatcher;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;
import cn.thinkingdata.strategy.core.task.TaskManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry of the strategy module: starts it for an app and sets the listener that strategy results
 * reach.
 */
public final class TDStrategy {

    public static Context mContext;

    /** The app ids the module was started for; it is off for any other. */
    public static final Set<String> appIds = ConcurrentHashMap.newKeySet();

    /** The one thread the module's work runs on, so it runs in order. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    static {
        // Applied configs and tracked events of each app reach its TaskManager on the module's
        // thread; an event keeps the time it was received.
        TDRemoteConfigObservable.getInstance().registerObserver((appId, templateCode, clientUserId) ->
                executor.execute(() -> TaskManager.getInstance(appId).syncStrategies(templateCode, clientUserId)));
        TDAnalyticsObservable.getInstance().registerObserver((appId, event) -> {
            long insertTime = SystemClock.elapsedRealtime();
            executor.execute(() -> TaskManager.getInstance(appId).handleEvent(event, insertTime));
        });
    }

    /**
     * Starts the module for the settings' app: loads the cached tasks and fetches the
     * "td_strategy" template from the settings' server.
     */
    public static void init(Context context, TDRemoteConfigSettings settings) {
        mContext = context.getApplicationContext();
        appIds.add(settings.appId);
        executor.execute(() -> TaskManager.getInstance(settings.appId).loadLocalStrategies());
        TDRemoteConfig.init(mContext, settings.copy("td_strategy"));
    }

    /**
     * Sets the one listener that results reach, on the main thread; null leaves none.
     */
    public static void setTriggerListener(TDStrategyResultListener listener) {
        ResultDispatcher dispatcher = ResultDispatcher.getInstance();
        synchronized (dispatcher) {
            dispatcher.listeners.clear();
            if (listener != null) {
                dispatcher.listeners.add(listener);
            }
        }
    }
}
