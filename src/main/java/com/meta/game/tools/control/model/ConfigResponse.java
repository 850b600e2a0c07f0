/*
 * Parses a config reply into its code and a Data holding one ResultInfo per item of data.results.
 * A missing data object gives an empty Data, so getData never returns null.
 */
package com.meta.game.tools.control.model;

import com.meta.game.tools.mix.support.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置接口的返回：code 为 200 时 data.results 为各 key 的结果
 */
public class ConfigResponse {

    private final int code;
    private final Data data;

    public ConfigResponse(JSONObject json) {
        code = json.optInt("code");
        final JSONObject dataJson = json.optJSONObject("data");
        data = new Data(dataJson == null ? new JSONObject() : dataJson);
    }

    public boolean isOk() {
        // Only 200 counts as ok; a missing code reads as 0.
        return code == 200;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        private final List<ResultInfo> results = new ArrayList<>();

        public Data(JSONObject json) {
            // Without "results" the list stays empty rather than failing.
            if (json.has("results")) {
                final JSONArray array = JsonUtils.getJsonArray(json, "results");
                for (int i = 0; i < array.length(); i++) {
                    results.add(new ResultInfo(array.optJSONObject(i)));
                }
            }
        }

        public List<ResultInfo> getResults() {
            // Returns the live list, not a copy.
            return results;
        }
    }
}
