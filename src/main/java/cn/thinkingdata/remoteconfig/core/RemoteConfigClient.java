/*
 * Fetches and serves remote config for one app ID, with one client per entry in a static map that
 * getInstance looks up. fetchConfig gathers the account, distinct, client and local user IDs,
 * builds signed request parameters and hands them to requestConfig. requestConfig posts them to
 * the template's server URL and, on success, passes the response to the identity and then to the
 * template's RemoteConfigStore. Failure codes select a retry on the same thread, a switch out of
 * debug mode, or a later fetch through ConfigTaskScheduler. getConfigs reads under the store's
 * configLock, the same lock applyResponse holds while it replaces the config.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.core.network.Request;
import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.core.preset.TDPresetModel;
import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.receiver.TDNetWorkObservable;
import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.ConfigResponse;
import cn.thinkingdata.remoteconfig.receiver.ConfigAnalyticsObserver;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.ConfigTaskExecutor;
import cn.thinkingdata.remoteconfig.task.ConfigTaskScheduler;
import cn.thinkingdata.remoteconfig.user.ConfigUserInfo;
import cn.thinkingdata.remoteconfig.utils.ConfigCrypto;
import cn.thinkingdata.remoteconfig.utils.ConfigDebugUtils;
import cn.thinkingdata.remoteconfig.utils.ConfigJsonUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class RemoteConfigClient {

    /**
     * Clients keyed by app ID; getInstance reads this map while holding the map's own lock.
     */
    public static final HashMap instances = new HashMap();

    /**
     * App ID that getInstance uses when the caller passes a null or empty ID.
     */
    public static String defaultAppId;
    public final Context context;
    public final ConfigIdentity identity;
    public final ArrayList listeners;
    /**
     * Set by registerNetworkObserver, so that method adds at most one network observer per client.
     */
    public boolean networkObserverRegistered = false;

    static {
        // Runs once when the class is loaded, so the analytics observer is registered a single
        // time however many clients are created.
        TDAnalyticsObservable.getInstance().registerObserver(new ConfigAnalyticsObserver());
    }

    public RemoteConfigClient(Context context, TDRemoteConfigSettings settings) {
        // Keeps the application context, which lives as long as the process, instead of whatever
        // context the caller passed.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
        this.identity = new ConfigIdentity(applicationContext, settings);
        this.listeners = new ArrayList();
    }

    /**
     * Returns the fetched config (first) and the default config (second) of a template.
     */
    public final Pair<JSONObject, JSONObject> getConfigs(String templateCode) {
        // An unknown template yields two empty objects rather than null.
        RemoteConfigStore store = this.identity.getStore(templateCode);
        if (store == null) {
            return new Pair<>(new JSONObject(), new JSONObject());
        }
        // loadCachedConfig reads from storage, so storage must exist before it is called.
        store.initStorage();
        int useConfig = 1;
        JSONObject configResult = new JSONObject();
        JSONObject defaultResult = new JSONObject();
        Pair<JSONObject, JSONObject> pair = new Pair<>(configResult, defaultResult);
        try {
            synchronized (store.configLock) {
                store.loadCachedConfig();
                boolean expired = false;
                // With the "next" strategy the expiry check is skipped and the fetched config is
                // always returned.
                boolean activateNext = TextUtils.equals(store.activationStrategy, "next");
                if (!activateNext) {
                    if (System.currentTimeMillis() / 1000 > store.expiresAt) {
                        expired = true;
                    }
                    if (expired) {
                        RemoteLogger.info("remote config is expired");
                    }
                    // expiresAt is in epoch seconds, and 0 means no expiry was read or set. For
                    // example, expiresAt 44200 and a current time of 44201 count as expired, so
                    // only the defaults are returned.
                    useConfig = (store.expiresAt != 0 && !expired) ? 1 : 0;
                }
                if (useConfig != 0) {
                    ConfigJsonUtils.copy(store.config, configResult);
                }
                ConfigJsonUtils.copy(store.defaultConfig, defaultResult);
                return pair;
            }
        } catch (Exception ignored) {
            return pair;
        }
    }

    public final void fetchConfig(String templateCode, int retryCount, boolean checkThrottle) {
        // Returns without fetching when SystemConfigManager reports isRCCStop for these settings.
        if (SystemConfigManager.getInstance().isRCCStop(this.identity.settings)) {
            return;
        }
        String accountId = this.identity.getAccountId();
        String distinctId = this.identity.getDistinctId();
        ConfigIdentity configIdentity = this.identity;
        String clientUserId = configIdentity.clientUserId;
        AbstractStoragePlugin storagePlugin = configIdentity.storagePlugin;
        String localUserId = "";
        if (storagePlugin != null) {
            // The value under 1007 is an expiry in epoch seconds for the local user ID stored
            // under 1010; -1 means none is set.
            long localUserIdExpiry = (Long) storagePlugin.get(1007);
            if (localUserIdExpiry != -1) {
                if (System.currentTimeMillis() / 1000 > localUserIdExpiry) {
                    AbstractStoragePlugin storagePlugin2 = configIdentity.storagePlugin;
                    if (storagePlugin2 != null) {
                        // Clearing both keys makes later calls skip this check until a new expiry
                        // is stored.
                        storagePlugin2.save(1010, "");
                        configIdentity.storagePlugin.save(1007, -1L);
                    }
                    RemoteLogger.info("local userId has expired and has been cleared");
                } else {
                    localUserId = (String) configIdentity.storagePlugin.get(1010);
                }
            }
        }
        ConfigUserInfo configUserInfo = new ConfigUserInfo(accountId, distinctId, clientUserId, localUserId);
        // The parameters are built once here; retries in requestConfig resend the same object.
        requestConfig(templateCode, retryCount, ConfigCrypto.buildParams(this.context, this.identity.settings, this.identity.getStore(templateCode), configUserInfo), checkThrottle);
    }

    public final void requestConfig(String templateCode, int retryCount, JSONObject params, boolean checkThrottle) {
        RemoteConfigStore store = this.identity.getStore(templateCode);
        if (store == null) {
            return;
        }
        // The attempt is counted before the throttle check, so a refused attempt still adds to
        // this minute's count.
        store.recordFetchAttempt();
        if (checkThrottle && store.isFetchThrottled()) {
            return;
        }
        try {
            TEHttpClient client = new TEHttpClient.Builder().readTimeout(30000).connectTimeout(30000).build();
            String body = params.toString();
            long timestamp = ConfigDebugUtils.getTimestamp();
            // The signature covers the timestamp string and the exact body that is posted; the
            // same timestamp is sent in the timestamp header.
            String sign = ConfigCrypto.sign(timestamp + "", body);
            RemoteLogger.info(String.format("fetch config start with appId = %s\uff0ctemplate = %s\uff0cparams = %s", this.identity.getAppId(), templateCode, params.toString(4)));
            ConfigResponse response = ConfigCrypto.parseResponse(client.newCall(new Request.Builder().url(this.identity.getServerUrl(templateCode)).addHeader("sign", sign).addHeader("Content-Type", "application/json").addHeader("Connection", "close").addHeader("device_id", TDPresetModel.getInstance(this.context).getDeviceId()).addHeader("template_code", store.getRequestTemplateCode()).addHeader("timestamp", timestamp + "").addHeader("appid", this.identity.getAppId()).post(body).build()).execute(), this.identity.getAppId());
            if (response.code == 0) {
                RemoteLogger.info(String.format("get remote config success = %s", response.data.toString(4)));
                // The identity sees the response before the store saves and applies it.
                this.identity.handleResponse(response);
                store.applyResponse(response);
                return;
            }
            RemoteLogger.error(String.format("get remote config fail with reason %s", response.message));
            int code = response.code;
            // Codes -1 to -99 report a debug error, then also reach the last branch and schedule
            // another fetch.
            if (code < 0 && code > -100) {
                store.reportDebugFailure(code);
            }
            // Retries run recursively on this thread after a 3 s sleep. With retryCount 3 the
            // calls get 3, 2 and 1, so at most three requests are sent; retryCount 1 sends only
            // one.
            if ((code <= -100 && code >= -200) || code == -201) {
                int remaining = retryCount - 1;
                if (remaining <= 0) {
                    return;
                }
                RemoteLogger.info("retry fetch after 3 seconds");
                Thread.sleep(3000L);
                requestConfig(templateCode, remaining, params, checkThrottle);
                return;
            }
            if (code == -202 || code == -203) {
                store.exitDebugMode();
                return;
            }
            // Codes 500 to 599, -10001 and -10002 end here with no further fetch, and every other
            // code that reaches this point is scheduled again.
            if ((code < 500 || code >= 600) && code != -10001 && code != -10002) {
                ConfigTaskScheduler.getInstance().scheduleFetch(this.identity.getAppId(), templateCode);
            }
        } catch (Exception e) {
            RemoteLogger.exception(e);
        }
    }

    public static RemoteConfigClient getInstance(String appId) {
        synchronized (instances) {
            // A null or empty appId selects the client of defaultAppId; an ID with no entry
            // returns null.
            return (RemoteConfigClient) (TextUtils.isEmpty(appId) ? instances.get(defaultAppId) : instances.get(appId));
        }
    }

    public static void registerNetworkObserver(RemoteConfigClient remoteConfigClient) {
        // Once the flag is set, repeat calls do nothing.
        if (remoteConfigClient.networkObserverRegistered) {
            return;
        }
        remoteConfigClient.networkObserverRegistered = true;
        TDNetWorkObservable.getInstance(remoteConfigClient.context).addNetWorkObserver(new ClientNetworkObserver(remoteConfigClient));
    }

    public static void submitTask(RemoteConfigClient remoteConfigClient) {
        // Runs ClientTask for this client on the shared ConfigTaskExecutor rather than on the
        // caller's thread.
        ConfigTaskExecutor.getInstance().execute(new ClientTask(remoteConfigClient));
    }

    public static ConfigIdentity getIdentity(RemoteConfigClient remoteConfigClient) {
        return remoteConfigClient.identity;
    }

    public static ArrayList getListeners(RemoteConfigClient remoteConfigClient) {
        return remoteConfigClient.listeners;
    }
}
