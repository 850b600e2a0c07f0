// Small replacement for ThinkingData core's start (outside code): starts the strategy module, which starts
// remote config for its template, for the settings' app id and server.
package cn.thinkingdata.core;

import android.content.Context;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.strategy.TDStrategy;

public class TDApp {

    public static void init(Context context, TDSettings settings) {
        TDRemoteConfigSettings config = new TDRemoteConfigSettings();
        config.appId = settings.appId;
        config.serverUrl = settings.serverUrl;
        TDStrategy.init(context, config);
    }
}
