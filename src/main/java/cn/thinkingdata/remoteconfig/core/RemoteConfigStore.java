/*
 * Holds one template's config state for one app: the fetched config, the default config, their
 * expiry and activation strategy, and a per-minute fetch counter. Both configs are loaded lazily
 * from ConfigStorage, which initStorage must create first. applyResponse saves each fetched
 * config, but swaps it into memory only for the "immediately" strategy. Reads and writes of the
 * two configs lock on configLock, and fetch listeners are called on the main thread. The throttle
 * and debug-mode methods also post tasks and messages to ConfigTaskScheduler's queues and handler.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.ConfigResponse;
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

public final class RemoteConfigStore {

    /**
     * Static, so it is shared by every store; reportDebugFailure shows a debug error only while it
     * is false.
     */
    public static boolean debugErrorReported;
    public String baseUrl;
    public volatile ConfigStorage storage;
    public JSONObject defaultConfig;
    /**
     * Expiry in epoch seconds; loadCachedConfig and applyResponse set it, and getConfigs compares
     * it with the current time.
     */
    public long expiresAt;
    public JSONObject config;
    public String activationStrategy;
    public String currentMd5;
    /**
     * Minute number (epoch seconds / 60) of the last applied response outside debug mode;
     * isFetchThrottled compares it with the current minute.
     */
    public long lastFetchMinute;
    /**
     * Monitor for the double-checked creation in initStorage.
     */
    public final Object storageLock = new Object();
    public final HashMap valueCache = new HashMap();
    /**
     * Used only as a monitor guarding config and defaultConfig.
     */
    public final JSONObject configLock = new JSONObject();
    public int fetchCountThisMinute = 0;
    public long lastResponseTimestamp = 0L;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Context context;
    public final TDRemoteConfigSettings settings;
    public final ConfigIdentity identity;
    public final ArrayList fetchListeners;

    public RemoteConfigStore(Context context, TDRemoteConfigSettings settings, ConfigIdentity identity) {
        this.context = context;
        this.settings = settings;
        this.identity = identity;
        this.fetchListeners = new ArrayList();
    }

    /**
     * Must follow initStorage, since both branches read this.storage.
     */
    public final void loadCachedConfig() {
        if (this.defaultConfig == null) {
            // The field is set before parsing, so a failed parse leaves an empty object that is
            // not read again.
            this.defaultConfig = new JSONObject();
            String json = (String) this.storage.get(1008);
            try {
                JSONObject saved = new JSONObject(json);
                JSONObject savedConfig = saved.optJSONObject("config");
                // Saved values go through applyTypes with the saved type map before they are
                // copied in.
                ConfigJsonUtils.applyTypes(savedConfig, saved.optJSONObject("type"));
                if (savedConfig != null) {
                    ConfigJsonUtils.copy(savedConfig, this.defaultConfig);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.config == null) {
            this.config = new JSONObject();
            String json = (String) this.storage.get(1002);
            try {
                JSONObject saved = new JSONObject(json);
                JSONObject savedConfig = saved.optJSONObject("config");
                JSONObject savedTypes = saved.optJSONObject("type");
                // The key is named expirationPeriod but holds the absolute expiry that
                // applyResponse computed.
                this.expiresAt = saved.optLong("expirationPeriod");
                ConfigJsonUtils.applyTypes(savedConfig, savedTypes);
                if (savedConfig != null) {
                    ConfigJsonUtils.copy(savedConfig, this.config);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public final void updateBaseUrl() {
        try {
            URL url = new URL(this.settings.serverUrl);
            // Keeps only the protocol, the host and an explicit port, and drops any path in
            // serverUrl. getPort returns -1 when the URL has no port, so port 8443 adds ':8443'
            // and a missing port adds nothing.
            this.baseUrl = url.getProtocol() + "://" + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : "");
            // Debug mode uses the debug endpoint; exitDebugMode calls this again after switching
            // to normal mode.
            if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
                this.baseUrl += "/v1/remote-config/debug";
            } else {
                this.baseUrl += "/v1/remote-config/get";
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public final void applyResponse(ConfigResponse response) {
        String md5;
        JSONObject data = response.data;
        if (data == null) {
            return;
        }
        if (this.settings.mode != TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            // When a response arrives in a new minute, the count restarts at 1, counting this
            // fetch; within the same minute it keeps growing.
            long currentMinute = (System.currentTimeMillis() / 1000) / 60;
            if (currentMinute != this.lastFetchMinute) {
                this.fetchCountThisMinute = 1;
            }
            this.lastFetchMinute = currentMinute;
        }
        this.lastResponseTimestamp = response.timestamp;
        if (this.storage != null) {
            // The server timestamp is stored before the config, even if a later step fails.
            this.storage.save(1001, response.timestamp);
            JSONObject fetchedConfig = data.optJSONObject("config");
            JSONObject types = data.optJSONObject("type");
            JSONObject templateInfo = data.optJSONObject("templateInfo");
            long expirationPeriod = 0;
            if (templateInfo != null) {
                this.activationStrategy = templateInfo.optString("activationStrategy");
                expirationPeriod = templateInfo.optLong("expirationPeriod");
            }
            // A missing or non-positive period falls back to 43200 s, so with now = 1000 s,
            // expiresAt becomes 44200.
            if (expirationPeriod <= 0) {
                expirationPeriod = 43200;
            }
            this.expiresAt = (System.currentTimeMillis() / 1000) + expirationPeriod;
            JSONObject saved = new JSONObject();
            try {
                saved.put("config", fetchedConfig);
                saved.put("type", types);
                // Stores the absolute expiry, not the period, and loadCachedConfig reads it back
                // directly into expiresAt.
                saved.put("expirationPeriod", this.expiresAt);
                this.storage.save(1002, saved.toString());
                // ConfigSavedTask runs only if building and saving the JSON above did not throw.
                ConfigTaskExecutor.getInstance().execute(new ConfigSavedTask(this.identity));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Debug config is shown only for the default template, and only when the template's
            // md5 differs from the last one shown.
            if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG && TextUtils.equals(this.settings.templateCode, "default")) {
                if (templateInfo != null) {
                    md5 = templateInfo.optString("md5");
                } else {
                    md5 = "";
                }
                if (!TextUtils.equals(this.currentMd5, md5)) {
                    ConfigDebugUtils.showDebugConfig(this.settings.appId, fetchedConfig);
                    this.currentMd5 = md5;
                }
            }
            // Only the "immediately" strategy swaps the in-memory config now. Otherwise only the
            // stored copy changes, and loadCachedConfig reads it only while config is null.
            if (TextUtils.equals(this.activationStrategy, "immediately")) {
                ConfigJsonUtils.applyTypes(fetchedConfig, types);
                synchronized (this.configLock) {
                    // A new object is built and filled under configLock, so getConfigs never
                    // copies from a half-filled config.
                    this.config = new JSONObject();
                    if (fetchedConfig != null) {
                        try {
                            ConfigJsonUtils.copy(fetchedConfig, this.config);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                TDRemoteConfigObservable.getInstance().notifyOnConfigApplySuccess(this.settings.appId, this.settings.templateCode, this.identity.clientUserId);
                final JSONObject statusResult = new JSONObject();
                if (fetchedConfig != null) {
                    try {
                        // Listeners receive only the value under #strategy_status_map, or an empty
                        // object when it is absent.
                        statusResult.put("strategy_status_map", fetchedConfig.optJSONObject("#strategy_status_map"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Listeners run on the main thread, with fetchListeners locked while they are
                // called.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        synchronized (RemoteConfigStore.this.fetchListeners) {
                            for (TDRemoteConfig.OnConfigFetchListener listener : (ArrayList<TDRemoteConfig.OnConfigFetchListener>) RemoteConfigStore.this.fetchListeners) {
                                listener.onFetchSuccess(statusResult);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public final HashMap getValueCache() {
        return this.valueCache;
    }

    public final String getRequestTemplateCode() {
        // The default template is requested with an empty template_code header.
        if (TextUtils.equals(this.settings.templateCode, "default")) {
            return "";
        }
        return this.settings.templateCode;
    }

    public final void initStorage() {
        // Double-checked creation; the volatile field lets threads that skip the lock see a fully
        // built storage.
        if (this.storage == null) {
            synchronized (this.storageLock) {
                if (this.storage == null) {
                    this.storage = new ConfigStorage(this.context, this.settings.appId, this.settings.templateCode);
                }
            }
        }
    }

    public final void exitDebugMode() {
        if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            // Changes the settings object itself, so later calls through these settings see normal
            // mode.
            this.settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
            updateBaseUrl();
            // move the task from the debug queue to the normal fetch queue
            ConfigTaskScheduler scheduler = ConfigTaskScheduler.getInstance();
            ConfigFetchTask task = new ConfigFetchTask(this.settings.appId, this.settings.templateCode);
            scheduler.debugTasks.remove(task);
            // Message 2 is cancelled only when no debug task is left.
            if (scheduler.debugTasks.size() == 0) {
                scheduler.handler.removeMessages(2);
            }
            if (!scheduler.normalTasks.contains(task)) {
                task.debug = false;
                scheduler.normalTasks.add(task);
                // Message 1 is sent after 30 s unless one is already pending, so adding several
                // tasks starts a single timer.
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
        // Only attempts in the same minute as the last applied response are checked. For example,
        // a response in a new minute sets the count to 1; recordFetchAttempt then raises it to 2,
        // 3 and 4, and the attempt that reaches 4 is refused.
        if ((System.currentTimeMillis() / 1000) / 60 == this.lastFetchMinute) {
            if (this.fetchCountThisMinute > 3) {
                throttled = true;
            }
            if (throttled) {
                RemoteLogger.info("fetch config too frequently , try again 60s later");
                ConfigTaskScheduler scheduler = ConfigTaskScheduler.getInstance();
                ConfigFetchTask task = new ConfigFetchTask(this.settings.appId, this.settings.templateCode);
                Message message = Message.obtain();
                // Message 3 carries the task and is delivered after 60 s; each refused attempt
                // posts its own message.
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
        // Attempts are not counted in debug mode, matching isFetchThrottled, which never refuses
        // in debug mode.
        this.fetchCountThisMinute++;
    }

    public final void reportDebugFailure(int errorCode) {
        // Outside debug mode nothing is shown and the flag stays unset.
        if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            if (debugErrorReported) {
                return;
            }
            debugErrorReported = true;
            ConfigDebugUtils.showDebugError(this.settings.appId, errorCode);
        }
    }

    public final void saveDefaultConfig(JSONObject defaultConfig) {
        // The cached defaults are loaded first, then the given values are copied into them, and
        // the result is saved under 1008 in typed form.
        initStorage();
        try {
            synchronized (this.configLock) {
                loadCachedConfig();
                ConfigJsonUtils.copy(defaultConfig, this.defaultConfig);
                RemoteLogger.logFormat("set default params success , final result is %s", this.defaultConfig.toString(4));
                JSONObject typedConfig = ConfigJsonUtils.toTypedJson(this.defaultConfig);
                this.storage.save(1008, typedConfig.toString());
            }
            // ConfigSavedTask is queued on the executor after configLock is released.
            ConfigTaskExecutor.getInstance().execute(new ConfigSavedTask(this.identity));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
