package cn.thinkingdata.remoteconfig.receiver;

import android.text.TextUtils;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.task.ConfigTaskExecutor;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.remoteconfig.utils.RemoteLogger;

import org.json.JSONObject;

/**
 * When a tracked event's user is not the one its app's client fetched for, the client starts again.
 */
public final class ConfigAnalyticsObserver implements TDAnalyticsObservable.AnalyticsObserver {

    @Override
    public void onDataTracked(String appId, JSONObject event) {
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client == null) {
            return;
        }
        ConfigTaskExecutor.getInstance().execute(() -> {
            String current = RemoteConfigClient.getIdentity(client).clientUserId;
            // No user yet: the client's first task is still to come.
            if (current == null) {
                return;
            }
            try {
                String userId = ClientUserManager.getInstance(client.context).getClientUserId(appId,
                        event.optString("#account_id"), event.optString("#distinct_id")).get();
                if (!TextUtils.equals(userId, current)) {
                    RemoteConfigClient.submitTask(client);
                }
            } catch (Exception e) {
                RemoteLogger.exception(e);
            }
        });
    }
}
