// Small replacement for ThinkingData core's analytics observable (outside code): hands each event that
// analytics tracks on to the registered observers.
package cn.thinkingdata.core.receiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class TDAnalyticsObservable {

    public interface AnalyticsObserver {
        void onDataTracked(String appId, JSONObject event);
    }

    private static final TDAnalyticsObservable INSTANCE = new TDAnalyticsObservable();
    private final List<AnalyticsObserver> observers = new CopyOnWriteArrayList<>();

    public static TDAnalyticsObservable getInstance() {
        return INSTANCE;
    }

    public void registerObserver(AnalyticsObserver observer) {
        observers.add(observer);
    }

    public void notifyObservers(String appId, JSONObject event) {
        for (AnalyticsObserver observer : observers) {
            observer.onDataTracked(appId, event);
        }
    }
}
