/*
 * Builds the JSON body of a config request from the package name and the key list, plus optional
 * longitude and latitude strings set after construction.
 */
package com.meta.game.tools.control.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 配置请求：包名、要查询的配置 key，以及可选的经纬度
 */
public class ConfigRequest {

    private final String packageName;
    private final List<String> keys;
    private String longitude;
    private String latitude;

    public ConfigRequest(String packageName, List<String> keys) {
        this.packageName = packageName;
        this.keys = keys;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * 请求体，没有位置时不带经纬度
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("packageName", packageName);
        // The keys are written as a JSON array in list order.
        json.put("keys", new JSONArray(keys));
        // putOpt skips a null value, so setting only longitude sends longitude without latitude.
        json.putOpt("longitude", longitude);
        json.putOpt("latitude", latitude);
        return json;
    }
}
