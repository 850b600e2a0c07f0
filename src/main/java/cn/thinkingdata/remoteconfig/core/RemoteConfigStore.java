package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.ConfigResponse2;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.sp.ConfigStorage;
import cn.thinkingdata.remoteconfig.task.ConfigFetchTask;
import cn.thinkingdata.remoteconfig.task.ConfigTaskExecutor;
import cn.thinkingdata.remoteconfig.task.ConfigTaskScheduler;
import cn.thinkingdata.remoteconfig.utils.ConfigDebugUtils;
import cn.thinkingdata.remoteconfig.utils.ConfigJsonUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-template state: cached and default config, expiry, activation strategy and the per-minute
 * fetch counter. config and defaultConfig are read and replaced under configLock.
 */
public final class RemoteConfigStore {

    public static boolean debugErrorReported;
    public String baseUrl;
    public volatile ConfigStorage storage;
    public JSONObject defaultConfig;
    public long expiresAt;
    public JSONObject config;
    public String activationStrategy;
    public String currentMd5;
    public long lastFetchMinute;
    public final Object storageLock = new Object();
    public final HashMap valueCache = new HashMap();
    /**
     * Used only as a lock object.
     */
    public final JSONObject configLock = new JSONObject();
    public int fetchCountThisMinute = 0;
    public long lastResponseTimestamp = 0L;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Context context;
    public final TDRemoteConfigSettings settings;
    public final ConfigIdentity identity;
    public final ArrayList fetchListeners;

    public RemoteConfigStore(Context context, TDRemoteConfigSettings tDRemoteConfigSettings, ConfigIdentity configIdentity) {
        this.context = context;
        this.settings = tDRemoteConfigSettings;
        this.identity = configIdentity;
        this.fetchListeners = new ArrayList();
    }

    /**
     * Requires storage to be set up by initStorage first. Each field loads from storage only while
     * it is null. Once set, even to an empty object after a parse failure, storage is not read
     * again for it.
     */
    public final void loadCachedConfig() {
        if (this.defaultConfig == null) {
            this.defaultConfig = new JSONObject();
            String str = (String) this.storage.get(1008);
            try {
                JSONObject jSONObject = new JSONObject(str);
                JSONObject optJSONObject = jSONObject.optJSONObject("config");
                ConfigJsonUtils.applyTypes(optJSONObject, jSONObject.optJSONObject("type"));
                if (optJSONObject != null) {
                    ConfigJsonUtils.copy(optJSONObject, this.defaultConfig);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.config == null) {
            this.config = new JSONObject();
            String str2 = (String) this.storage.get(1002);
            try {
                JSONObject jSONObject2 = new JSONObject(str2);
                JSONObject optJSONObject2 = jSONObject2.optJSONObject("config");
                JSONObject optJSONObject3 = jSONObject2.optJSONObject("type");
                // Despite the key name, this holds the absolute expiry in seconds written by
                // applyResponse.
                this.expiresAt = jSONObject2.optLong("expirationPeriod");
                ConfigJsonUtils.applyTypes(optJSONObject2, optJSONObject3);
                if (optJSONObject2 != null) {
                    ConfigJsonUtils.copy(optJSONObject2, this.config);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }

    public final void updateBaseUrl() {
        try {
            URL url = new URL(this.settings.serverUrl);
            this.baseUrl = url.getProtocol() + "://" + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : "");
            if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
                this.baseUrl += "/v1/remote-config/debug";
            } else {
                this.baseUrl += "/v1/remote-config/get";
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public final void applyResponse(ConfigResponse2 response) {
        String str;
        JSONObject jSONObject = response.data;
        if (jSONObject == null) {
            return;
        }
        if (this.settings.mode != TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            // A response in a new minute restarts the count at 1, which counts this fetch. Debug
            // mode is never counted.
            long currentMinute = (System.currentTimeMillis() / 1000) / 60;
            if (currentMinute != this.lastFetchMinute) {
                this.fetchCountThisMinute = 1;
            }
            this.lastFetchMinute = currentMinute;
        }
        this.lastResponseTimestamp = response.timestamp;
        if (this.storage != null) {
            this.storage.save(1001, response.timestamp);
            JSONObject optJSONObject = jSONObject.optJSONObject("config");
            JSONObject optJSONObject2 = jSONObject.optJSONObject("type");
            JSONObject optJSONObject3 = jSONObject.optJSONObject("templateInfo");
            long optLong = 0;
            if (optJSONObject3 != null) {
                this.activationStrategy = optJSONObject3.optString("activationStrategy");
                optLong = optJSONObject3.optLong("expirationPeriod");
            }
            // A missing or non-positive period defaults to 43200 s (12 h).
            if (optLong <= 0) {
                optLong = 43200;
            }
            this.expiresAt = (System.currentTimeMillis() / 1000) + optLong;
            JSONObject jSONObject2 = new JSONObject();
            try {
                jSONObject2.put("config", optJSONObject);
                jSONObject2.put("type", optJSONObject2);
                jSONObject2.put("expirationPeriod", this.expiresAt);
                this.storage.save(1002, jSONObject2.toString());
                ConfigTaskExecutor.getInstance().execute(new ConfigSavedTask(this.identity));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The debug display applies only to the default template and only when the md5
            // changes, so the same config is not shown twice.
            if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG && TextUtils.equals(this.settings.templateCode, "default")) {
                if (optJSONObject3 != null) {
                    str = optJSONObject3.optString("md5");
                } else {
                    str = "";
                }
                if (!TextUtils.equals(this.currentMd5, str)) {
                    ConfigDebugUtils.showDebugConfig(this.settings.appId, optJSONObject);
                    this.currentMd5 = str;
                }
            }
            // Only "immediately" swaps the in-memory config. Other strategies only persist:
            // loadCachedConfig reads storage only while config is null, so this process keeps its
            // current config.
            if (TextUtils.equals(this.activationStrategy, "immediately")) {
                ConfigJsonUtils.applyTypes(optJSONObject, optJSONObject2);
                // Replaced under configLock so getConfigs never sees a half-copied object.
                synchronized (this.configLock) {
                    this.config = new JSONObject();
                    if (optJSONObject != null) {
                        try {
                            ConfigJsonUtils.copy(optJSONObject, this.config);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                TDRemoteConfigObservable.getInstance().notifyOnConfigApplySuccess(this.settings.appId, this.settings.templateCode, this.identity.clientUserId);
                final JSONObject jSONObject3 = new JSONObject();
                if (optJSONObject != null) {
                    try {
                        jSONObject3.put("strategy_status_map", optJSONObject.optJSONObject("#strategy_status_map"));
                    } catch (JSONException e3) {
                        e3.printStackTrace();
                    }
                }
                // Listeners run on the main thread and receive only the strategy status map.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        synchronized (RemoteConfigStore.this.fetchListeners) {
                            for (TDRemoteConfig.OnConfigFetchListener listener : (ArrayList<TDRemoteConfig.OnConfigFetchListener>) RemoteConfigStore.this.fetchListeners) {
                                listener.onFetchSuccess(jSONObject3);
                            }
                        }
                    }
                });
            }
        }
    }

    public final HashMap getValueCache() {
        return this.valueCache;
    }

    public final String getRequestTemplateCode() {
        // The "default" template is sent as an empty template code.
        if (TextUtils.equals(this.settings.templateCode, "default")) {
            return "";
        }
        return this.settings.templateCode;
    }

    public final void initStorage() {
        // Double-checked locking on the volatile field, so each store builds only one
        // ConfigStorage.
        if (this.storage == null) {
            synchronized (this.storageLock) {
                if (this.storage == null) {
                    this.storage = new ConfigStorage(this.context, this.settings.appId, this.settings.templateCode);
                }
            }
        }
    }

    public final void exitDebugMode() {
        TDRemoteConfigSettings configSettings = this.settings;
        // Does nothing outside debug mode.
        if (configSettings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            configSettings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
            // Rebuilds the URL so later requests go to the get endpoint instead of debug.
            updateBaseUrl();
            // move the task from the debug queue to the normal fetch queue
            ConfigTaskScheduler scheduler = ConfigTaskScheduler.getInstance();
            ConfigFetchTask task = new ConfigFetchTask(this.settings.appId, this.settings.templateCode);
            // A freshly built task serves as the lookup key for both remove and contains.
            scheduler.debugTasks.remove(task);
            // Message 2 is dropped once no debug task is left.
            if (scheduler.debugTasks.size() == 0) {
                scheduler.handler.removeMessages(2);
            }
            if (!scheduler.normalTasks.contains(task)) {
                task.debug = false;
                scheduler.normalTasks.add(task);
                // At most one pending message 1 is kept; adding a task does not postpone it.
                if (!scheduler.handler.hasMessages(1)) {
                    scheduler.handler.sendEmptyMessageDelayed(1, 30000L);
                }
            }
        }
    }

    /**
     * More than three fetches within the same minute are refused and a new fetch is scheduled in 60s.
     */
    public final boolean isFetchThrottled() {
        boolean throttled = false;
        if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            return false;
        }
        // Applies only within the minute of the last response, because lastFetchMinute moves only
        // in applyResponse. For example, once a success sets the count to 1, the next two attempts
        // pass and the third (count 4) is refused. Each refusal queues another delayed message 3.
        if ((System.currentTimeMillis() / 1000) / 60 == this.lastFetchMinute) {
            if (this.fetchCountThisMinute > 3) {
                throttled = true;
            }
            if (throttled) {
                RemoteLogger.info("fetch config too frequently , try again 60s later");
                ConfigTaskScheduler scheduler = ConfigTaskScheduler.getInstance();
                ConfigFetchTask task = new ConfigFetchTask(this.settings.appId, this.settings.templateCode);
                Message message = Message.obtain();
                message.what = 3;
                message.obj = task;
                scheduler.handler.sendMessageDelayed(message, 60000L);
            }
        }
        return throttled;
    }

    public final void recordFetchAttempt() {
        if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            return;
        }
        this.fetchCountThisMinute++;
    }

    public final void reportDebugFailure(int errorCode) {
        TDRemoteConfigSettings configSettings = this.settings;
        if (configSettings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            // The flag is static, so only the first debug error in the process is shown, across
            // all stores.
            if (debugErrorReported) {
                return;
            }
            debugErrorReported = true;
            ConfigDebugUtils.showDebugError(configSettings.appId, errorCode);
        }
    }

    public final void saveDefaultConfig(JSONObject defaultConfig) {
        initStorage();
        try {
            synchronized (this.configLock) {
                // Loads the persisted defaults first, so the new values are copied into them
                // rather than replacing the whole set.
                loadCachedConfig();
                ConfigJsonUtils.copy(defaultConfig, this.defaultConfig);
                RemoteLogger.logFormat("set default params success , final result is %s", this.defaultConfig.toString(4));
                JSONObject typedConfig = ConfigJsonUtils.toTypedJson(this.defaultConfig);
                this.storage.save(1008, typedConfig.toString());
            }
            // Submitted after the lock is released.
            ConfigTaskExecutor.getInstance().execute(new ConfigSavedTask(this.identity));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
