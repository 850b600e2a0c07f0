package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.remoteconfig.utils.RemoteLogger;

/**
 * A client's start: works out the client user id, hands the fetch listeners on to the stores,
 * fetches each template and then watches the network.
 */
public final class ClientTask implements Runnable {

    private final RemoteConfigClient client;

    public ClientTask(RemoteConfigClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        ConfigIdentity identity = RemoteConfigClient.getIdentity(client);
        try {
            identity.clientUserId = ClientUserManager.getInstance(client.context)
                    .getClientUserId(identity.getAppId(), identity.getAccountId(), identity.getDistinctId()).get();
        } catch (Exception e) {
            RemoteLogger.exception(e);
        }
        identity.addFetchListeners(RemoteConfigClient.getListeners(client));
        for (Object templateCode : identity.getTemplateCodes()) {
            client.fetchConfig((String) templateCode, 3, true);
        }
        RemoteConfigClient.registerNetworkObserver(client);
    }
}
