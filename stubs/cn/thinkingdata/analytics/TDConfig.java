// Small replacement for ThinkingData analytics' config (outside code): one per app id, the app that
// TDAnalytics tracks for.
package cn.thinkingdata.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TDConfig {

    private static final Map<String, TDConfig> instances = new HashMap<>();
    public final String appId;
    final Context context;

    private TDConfig(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public static synchronized TDConfig getInstance(Context context, String appId, String serverUrl) {
        TDConfig config = instances.get(appId);
        if (config == null) {
            config = new TDConfig(context, appId);
            instances.put(appId, config);
        }
        return config;
    }

    public void enableAutoPush() {
    }
}
