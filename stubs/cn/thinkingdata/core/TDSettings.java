// Small replacement for ThinkingData core's start settings (outside code): the app id and the server that
// TDApp starts the modules with.
package cn.thinkingdata.core;

public class TDSettings {

    public String appId;
    public String serverUrl;
}
