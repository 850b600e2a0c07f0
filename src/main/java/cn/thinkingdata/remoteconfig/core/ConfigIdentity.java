package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.ConfigResponse;
import cn.thinkingdata.remoteconfig.sp.ConfigStorage;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * One app's settings, user, user storage (1007, 1010) and one store per template.
 */
public final class ConfigIdentity {

    public final Context context;
    public final TDRemoteConfigSettings settings;
    public volatile String clientUserId;
    public final AbstractStoragePlugin storagePlugin;
    public final LinkedHashMap stores = new LinkedHashMap();

    public ConfigIdentity(Context context, TDRemoteConfigSettings settings) {
        this.context = context;
        this.settings = settings;
        this.storagePlugin = new ConfigStorage(context, settings.appId, "");
    }

    /**
     * The store of a template, made on first use; null for an empty template code.
     */
    public RemoteConfigStore getStore(String templateCode) {
        if (TextUtils.isEmpty(templateCode)) {
            return null;
        }
        synchronized (stores) {
            RemoteConfigStore store = (RemoteConfigStore) stores.get(templateCode);
            if (store == null) {
                store = new RemoteConfigStore(context, settings.copy(templateCode), this);
                store.updateBaseUrl();
                // A fetched config is saved only into a store whose storage is set up; the config
                // from before this launch's fetch is loaded now, so only "immediately" replaces it.
                store.initStorage();
                synchronized (store.configLock) {
                    store.loadCachedConfig();
                }
                stores.put(templateCode, store);
            }
            return store;
        }
    }

    public ArrayList getTemplateCodes() {
        synchronized (stores) {
            return new ArrayList(stores.keySet());
        }
    }

    /**
     * Hands the client's fetch listeners on to each store that does not hold them yet.
     */
    public void addFetchListeners(ArrayList listeners) {
        Object[] added;
        synchronized (listeners) {
            added = listeners.toArray();
        }
        for (Object templateCode : getTemplateCodes()) {
            ArrayList fetchListeners = getStore((String) templateCode).fetchListeners;
            synchronized (fetchListeners) {
                for (Object listener : added) {
                    if (!fetchListeners.contains(listener)) {
                        fetchListeners.add(listener);
                    }
                }
            }
        }
    }

    public String getAccountId() {
        return TDAnalytics.getAccountId();
    }

    public String getDistinctId() {
        return TDAnalytics.getDistinctId();
    }

    public String getAppId() {
        return settings.appId;
    }

    public String getServerUrl(String templateCode) {
        return getStore(templateCode).baseUrl;
    }

    /**
     * Keeps the local user id that the server hands out (1010) and its expiry in epoch seconds
     * (1007).
     */
    public void handleResponse(ConfigResponse response) {
        JSONObject data = response.data;
        String localUserId = data.optString("localUserId");
        if (!TextUtils.isEmpty(localUserId)) {
            storagePlugin.save(1010, localUserId);
            storagePlugin.save(1007, System.currentTimeMillis() / 1000 + data.optLong("localUserIdExpiration"));
        }
    }
}
