package cn.thinkingdata.remoteconfig.model;

import org.json.JSONObject;

/**
 * The server's answer to a fetch: code 0 with data, or an error code and its message.
 */
public final class ConfigResponse {

    public int code;
    public String message;
    public JSONObject data;
    public long timestamp;
}
