/*
 * Looks up the app's client only when run and fetches one template through it. If no client is
 * registered by then, it does nothing.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;

import java.util.Objects;

/**
 * A later fetch of one template of one app; equal by app id and template.
 */
public final class ConfigFetchTask implements Runnable {

    public final String appId;
    public final String templateCode;
    public boolean debug;

    public ConfigFetchTask(String appId, String templateCode) {
        this.appId = appId;
        this.templateCode = templateCode;
    }

    @Override
    public void run() {
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client != null) {
            client.fetchConfig(templateCode, 3, true);
        }
    }

    /**
     * The debug flag is left out, so a queue that checks contains before adding holds at most one
     * task per app and template.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ConfigFetchTask && Objects.equals(appId, ((ConfigFetchTask) other).appId)
                && Objects.equals(templateCode, ((ConfigFetchTask) other).templateCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, templateCode);
    }
}
