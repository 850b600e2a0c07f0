package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.utils.RemoteLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs after a config of the app is saved: reads the system switch "#rcc_stop" from the app's
 * saved configs, so the server can stop the app's fetches.
 */
public final class ConfigSavedTask implements Runnable {

    private final ConfigIdentity identity;

    public ConfigSavedTask(ConfigIdentity identity) {
        this.identity = identity;
    }

    @Override
    public void run() {
        boolean stop = false;
        for (Object templateCode : identity.getTemplateCodes()) {
            RemoteConfigStore store = identity.getStore((String) templateCode);
            store.initStorage();
            try {
                JSONObject saved = new JSONObject((String) store.storage.get(1002)).optJSONObject("config");
                stop |= saved != null && saved.optBoolean("#rcc_stop");
            } catch (JSONException e) {
                RemoteLogger.exception(e);
            }
        }
        SystemConfigManager.getInstance().setRCCStop(identity.getAppId(), stop);
    }
}
