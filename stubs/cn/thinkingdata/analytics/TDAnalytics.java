// Small replacement for ThinkingData's analytics SDK (outside code): a distinct id (the device id once init is called), the
// account id, super and user properties, and track, which hands each event to TDAnalyticsObservable.
package cn.thinkingdata.analytics;

import android.util.Log;

import cn.thinkingdata.core.preset.TDPresetModel;
import cn.thinkingdata.core.receiver.TDAnalyticsObservable;

import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TDAnalytics {

    static String distinctId = UUID.randomUUID().toString();
    static String accountId = "";
    static TDConfig config;
    static boolean logEnabled;
    public static final JSONObject superProperties = new JSONObject();
    public static final JSONObject userProperties = new JSONObject();

    /** The preset properties that callers read. */
    public static class PresetProperties {
        /** Hours between the device's time zone and UTC. */
        public final double zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
    }

    public static void init(TDConfig tdConfig) {
        config = tdConfig;
        distinctId = TDPresetModel.getInstance(tdConfig.context).getDeviceId();
    }

    public static void enableLog(boolean enable) {
        logEnabled = enable;
    }

    /** Ignored: this stand-in tracks no events of its own. */
    public static void enableAutoTrack(int types) {
    }

    /** Ignored: this stand-in shares with no one. */
    public static void enableThirdPartySharing(int types) {
    }

    public static String getDistinctId() {
        return distinctId;
    }

    public static String getAccountId() {
        return accountId;
    }

    public static PresetProperties getPresetProperties() {
        return new PresetProperties();
    }

    /** Added to the properties of each later event. */
    public static synchronized void setSuperProperties(JSONObject properties) {
        merge(properties, superProperties);
    }

    public static synchronized void userSet(JSONObject properties) {
        merge(properties, userProperties);
    }

    /**
     * Hands the event ("#type" "track", "#event_name", "#time" in epoch ms, the user ids and the
     * super properties with the given ones) to TDAnalyticsObservable; dropped before init.
     */
    public static void track(String eventName, JSONObject properties) {
        if (config == null) {
            return;
        }
        JSONObject event = new JSONObject();
        try {
            JSONObject all = new JSONObject();
            synchronized (TDAnalytics.class) {
                merge(superProperties, all);
            }
            merge(properties, all);
            event.put("#type", "track").put("#event_name", eventName).put("#time", System.currentTimeMillis())
                    .put("#distinct_id", distinctId).put("#account_id", accountId).put("properties", all);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (logEnabled) {
            Log.i("TDAnalytics", event.toString());
        }
        TDAnalyticsObservable.getInstance().notifyObservers(config.appId, event);
    }

    private static void merge(JSONObject from, JSONObject into) {
        if (from == null) {
            return;
        }
        try {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                into.put(key, from.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
