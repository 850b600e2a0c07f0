package cn.thinkingdata.strategy.core.result;

import org.json.JSONObject;

/**
 * What a triggered task delivers: the "content" of its task.
 */
public final class TDStrategyResult {

    public final JSONObject content;

    public TDStrategyResult(JSONObject content) {
        this.content = content;
    }
}
