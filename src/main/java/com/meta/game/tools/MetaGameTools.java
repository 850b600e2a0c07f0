/*
 * Sends a ConfigRequest as UTF-8 JSON by POST to configServerUrl plus CONFIG_PATH and reports
 * through the callback. A non-200 status gives onFailure with "HTTP " and the status. A thrown
 * exception gives onFailure with the exception's text. Otherwise the body is read in full, parsed
 * into a ConfigResponse and passed to onSuccess.
 */
package com.meta.game.tools;

import com.meta.game.tools.control.callback.ConfigCallback;
import com.meta.game.tools.control.model.ConfigRequest;
import com.meta.game.tools.control.model.ConfigResponse;
import com.meta.game.tools.mix.support.JsonUtils;
import com.meta.game.tools.mix.support.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 游戏工具入口
 */
public final class MetaGameTools {

    /** 工具配置服务地址（设置项，应用启动时从随应用发布的设置读取） */
    public static String configServerUrl;
    public static final String CONFIG_PATH = "/tools/v1/config";

    /**
     * 请求配置，在调用线程上同步执行网络请求，不要在主线程调用
     *
     * @param request 配置请求
     * @param callback 回调
     */
    public static void getConfig(ConfigRequest request, ConfigCallback callback) {
        final ConfigResponse response;
        try {
            // A null configServerUrl concatenates to "null/tools/v1/config", and the URL
            // constructor throws for that string, which ends in onFailure.
            final HttpURLConnection conn = (HttpURLConnection) new URL(configServerUrl + CONFIG_PATH).openConnection();
            conn.setRequestMethod("POST");
            // A connect or read that takes longer than 5 s throws and reaches onFailure.
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the status line.
            final int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                callback.onFailure("HTTP " + status);
                return;
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                final byte[] buffer = new byte[8192];
                // Copies the body in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Parsing happens inside the try, so an exception thrown by JsonUtils.parse is
            // reported through onFailure.
            response = JsonUtils.parse(body.toString("UTF-8"), ConfigResponse::new);
        } catch (Exception e) {
            LogUtils.debug("getConfig", e);
            callback.onFailure(String.valueOf(e));
            return;
        }
        // This call is outside the try, so an exception thrown by onSuccess reaches the caller
        // instead of becoming onFailure.
        callback.onSuccess(response);
    }
}
