/*
 * Reacts to the network coming back by fetching again each of the client's templates whose fetched
 * config is still empty. The work runs on the shared config thread, after any task already queued
 * there.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.core.receiver.TDNetWorkObservable;
import cn.thinkingdata.remoteconfig.task.ConfigTaskExecutor;

/**
 * When the network comes back, fetches each template of its client that has no live config.
 */
public final class ClientNetworkObserver implements TDNetWorkObservable.NetWorkObserver {

    public final RemoteConfigClient client;

    public ClientNetworkObserver(RemoteConfigClient client) {
        this.client = client;
    }

    @Override
    public void onNetworkAvailable() {
        ConfigTaskExecutor.getInstance().execute(() -> {
            for (Object templateCode : RemoteConfigClient.getIdentity(client).getTemplateCodes()) {
                // Templates that already hold fetched values are skipped.
                if (client.getConfigs((String) templateCode).first.length() == 0) {
                    client.fetchConfig((String) templateCode, 3, true);
                }
            }
        });
    }
}
