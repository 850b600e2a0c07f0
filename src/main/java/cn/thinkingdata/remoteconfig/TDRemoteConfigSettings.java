package cn.thinkingdata.remoteconfig;

/**
 * Settings of one remote config client: app, server, template and mode.
 */
public class TDRemoteConfigSettings {

    public enum TDRemoteConfigMode {
        NORMAL,
        DEBUG
    }

    public String appId;
    public String serverUrl;
    public String templateCode = "default";
    public TDRemoteConfigMode mode = TDRemoteConfigMode.NORMAL;

    /**
     * The same settings for another template, so each store can leave debug mode on its own.
     */
    public TDRemoteConfigSettings copy(String templateCode) {
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = this.appId;
        settings.serverUrl = this.serverUrl;
        settings.templateCode = templateCode;
        settings.mode = this.mode;
        return settings;
    }
}
