package cn.thinkingdata.remoteconfig;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry of the remote config module: sets up one client per app id and reads its configs.
 */
public final class TDRemoteConfig {

    public interface OnConfigFetchListener {
        void onFetchSuccess(JSONObject result);
    }

    /**
     * Creates and registers the app's client on first use, adds the template and fetches.
     */
    public static void init(Context context, TDRemoteConfigSettings settings) {
        RemoteConfigClient client;
        synchronized (RemoteConfigClient.instances) {
            client = (RemoteConfigClient) RemoteConfigClient.instances.get(settings.appId);
            if (client == null) {
                client = new RemoteConfigClient(context, settings);
                RemoteConfigClient.instances.put(settings.appId, client);
            }
            // The first app set up is the one getInstance gives for an empty app id.
            if (TextUtils.isEmpty(RemoteConfigClient.defaultAppId)) {
                RemoteConfigClient.defaultAppId = settings.appId;
            }
        }
        RemoteConfigClient.getIdentity(client).getStore(settings.templateCode);
        RemoteConfigClient.submitTask(client);
    }

    /**
     * The listener hears of each config of the app that is applied at once.
     */
    public static void addConfigFetchListener(String appId, OnConfigFetchListener listener) {
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client == null) {
            return;
        }
        synchronized (client.listeners) {
            client.listeners.add(listener);
        }
        RemoteConfigClient.getIdentity(client).addFetchListeners(client.listeners);
    }

    public static ConfigData getData(String appId, String templateCode) {
        return new ConfigData(RemoteConfigClient.getInstance(appId), templateCode);
    }

    /**
     * The configs of one template of one app.
     */
    public static final class ConfigData {
        private final RemoteConfigClient client;
        private final String templateCode;

        ConfigData(RemoteConfigClient client, String templateCode) {
            this.client = client;
            this.templateCode = templateCode;
        }

        public ConfigValue get(String key) {
            return new ConfigValue(client, templateCode, key);
        }
    }

    /**
     * One key of a template, read when it is asked for: the fetched value when the fetched config
     * holds the key, else the default value.
     */
    public static final class ConfigValue {
        private final RemoteConfigClient client;
        private final String templateCode;
        private final String key;

        ConfigValue(RemoteConfigClient client, String templateCode, String key) {
            this.client = client;
            this.templateCode = templateCode;
            this.key = key;
        }

        public JSONArray arrayValue() {
            if (client == null) {
                return null;
            }
            Pair<JSONObject, JSONObject> configs = client.getConfigs(templateCode);
            Object value = configs.first.has(key) ? configs.first.opt(key) : configs.second.opt(key);
            return value instanceof JSONArray ? (JSONArray) value : null;
        }
    }
}
