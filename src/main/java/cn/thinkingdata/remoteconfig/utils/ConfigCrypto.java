/*
 * Builds the JSON body of a fetch from the settings, the template's store and the user ids, signs
 * a timestamp together with the serialized body, and turns an HTTP reply into a ConfigResponse.
 * The three methods keep no state of their own.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.core.RemoteConfigStore;
import cn.thinkingdata.remoteconfig.model.ConfigResponse;
import cn.thinkingdata.remoteconfig.user.ConfigUserInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the body of a fetch, signs it and reads the server's answer.
 */
public final class ConfigCrypto {

    public static JSONObject buildParams(Context context, TDRemoteConfigSettings settings, RemoteConfigStore store, ConfigUserInfo userInfo) {
        JSONObject params = new JSONObject();
        // A failing put is only logged and the partly built body is returned, so callers never see
        // a JSONException.
        try {
            params.put("appid", settings.appId);
            params.put("template_code", store == null ? "" : store.getRequestTemplateCode());
            // A null id makes put remove the key, so that field is then missing from the body
            // rather than null.
            params.put("account_id", userInfo.accountId);
            params.put("distinct_id", userInfo.distinctId);
            params.put("client_user_id", userInfo.clientUserId);
            params.put("local_user_id", userInfo.localUserId);
        } catch (JSONException e) {
            RemoteLogger.exception(e);
        }
        return params;
    }

    /**
     * The hex MD5 of the timestamp followed by the body, which the server checks against the
     * "sign" header.
     */
    public static String sign(String timestamp, String body) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Signum 1 reads the 16 digest bytes as unsigned and %032x keeps leading zeros, so the
            // result is always 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, md5.digest((timestamp + body).getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An HTTP status other than 200 stands as the code; an empty body gives -10002 and a body
     * that is not an answer -10001.
     */
    public static ConfigResponse parseResponse(TEHttpClient.Response httpResponse, String appId) {
        ConfigResponse response = new ConfigResponse();
        // Status is checked first, so a 500 reply gives code 500 and "HTTP status 500" whatever
        // its body holds.
        if (httpResponse.code != 200) {
            response.code = httpResponse.code;
            response.message = "HTTP status " + httpResponse.code;
        } else if (TextUtils.isEmpty(httpResponse.body)) {
            response.code = -10002;
            response.message = "empty answer for " + appId;
        } else {
            try {
                JSONObject json = new JSONObject(httpResponse.body);
                // A missing or non-numeric "code" makes getInt throw, giving -10001; the other
                // fields use opt, so data may stay null and timestamp 0.
                response.code = json.getInt("code");
                response.message = json.optString("msg");
                response.data = json.optJSONObject("data");
                response.timestamp = json.optLong("timestamp");
            } catch (JSONException e) {
                response.code = -10001;
                response.message = "invalid answer for " + appId + ": " + e.getMessage();
            }
        }
        return response;
    }
}
