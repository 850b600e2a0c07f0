/*
 * Reads one result item: its key, its isHit number and a flat map of the top-level entries of
 * params.
 */
package com.meta.game.tools.control.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 单个配置 key 的结果：是否命中（1 命中）及其参数
 */
public class ResultInfo {

    private final String key;
    private final Map<String, Object> params = new HashMap<>();
    private final int isHit;

    public ResultInfo(JSONObject json) {
        key = json.optString("key");
        // A missing isHit reads as 0, which is not a hit.
        isHit = json.optInt("isHit");
        final JSONObject paramsJson = json.optJSONObject("params");
        if (paramsJson != null) {
            for (Iterator<String> it = paramsJson.keys(); it.hasNext(); ) {
                final String name = it.next();
                // opt keeps org.json types, so nested values stay JSONObject or JSONArray, and a
                // JSON null stays JSONObject.NULL.
                params.put(name, paramsJson.opt(name));
            }
        }
    }

    public String getKey() {
        return key;
    }

    public Map<String, Object> getParams() {
        // Returns the live map, not a copy.
        return params;
    }

    public int getIsHit() {
        return isHit;
    }
}
