package cn.thinkingdata.remoteconfig.sysconfig;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The switch, set by the server through an app's configs, that stops the app's fetches.
 */
public final class SystemConfigManager {

    private static final SystemConfigManager INSTANCE = new SystemConfigManager();
    private final ConcurrentHashMap<String, Boolean> stopped = new ConcurrentHashMap<>();

    public static SystemConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean isRCCStop(TDRemoteConfigSettings settings) {
        return Boolean.TRUE.equals(stopped.get(settings.appId));
    }

    public void setRCCStop(String appId, boolean stop) {
        stopped.put(appId, stop);
    }
}
