/*
 * Small org.json helpers that turn the checked JSONException into exceptions callers need not
 * declare.
 */
package com.meta.game.tools.mix.support;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析
 */
public class JsonUtils {

    public interface JsonMapper<T> {
        T map(JSONObject jsonObject);
    }

    /**
     * 解析 json
     *
     * @param <T> 泛型
     * @param jsonStr json字符串
     * @param mapper 回调
     * @return T
     */
    public static <T> T parse(String jsonStr, JsonMapper<T> mapper) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Only JSONException is wrapped; a runtime exception thrown by the mapper passes
            // through unchanged.
            return mapper.map(jsonObject);
        } catch (JSONException e) {
            throw new JsonParseException("JSON解析失败", e);
        }
    }

    /**
     * 获取jsonArray
     *
     * @param jsonObj jsonObject
     * @param key name
     * @return jsonArray
     */
    public static JSONArray getJsonArray(JSONObject jsonObj, String key) {
        try {
            return jsonObj.getJSONArray(key);
        } catch (JSONException e) {
            // A missing key or a non-array value throws the original JSONException with no throws
            // clause; the throw keyword only satisfies the compiler, since sneakyThrow never
            // returns.
            throw sneakyThrow(e);
        }
    }

    // 不经声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception leaves without being
        // declared.
        throw (T) thrown;
    }

    public static class JsonParseException extends RuntimeException {

        public JsonParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
