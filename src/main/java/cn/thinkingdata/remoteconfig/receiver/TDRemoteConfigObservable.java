/*
 * One process-wide list of observers. Each notify calls all of them in registration order, on the
 * caller's thread, with the app, template and client user of the applied config.
 */
package cn.thinkingdata.remoteconfig.receiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its observers (the strategy module) when a fetched config of a template has been applied.
 */
public final class TDRemoteConfigObservable {

    public interface ConfigObserver {
        void onConfigApplySuccess(String appId, String templateCode, String clientUserId);
    }

    private static final TDRemoteConfigObservable INSTANCE = new TDRemoteConfigObservable();
    /**
     * Copy-on-write lets observers register during a notify, which walks the list as it stood when
     * the loop began.
     */
    private final List<ConfigObserver> observers = new CopyOnWriteArrayList<>();

    public static TDRemoteConfigObservable getInstance() {
        return INSTANCE;
    }

    public void registerObserver(ConfigObserver observer) {
        observers.add(observer);
    }

    public void notifyOnConfigApplySuccess(String appId, String templateCode, String clientUserId) {
        for (ConfigObserver observer : observers) {
            observer.onConfigApplySuccess(appId, templateCode, clientUserId);
        }
    }
}
