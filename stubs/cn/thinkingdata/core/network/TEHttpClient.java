// Small replacement for ThinkingData core's HTTP client (outside code): hands each request on to
// HttpURLConnection and answers with the HTTP status and the body as text.
package cn.thinkingdata.core.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends each request through HttpURLConnection with the builder's read and connect timeouts (15000
 * ms unless set), writes any body as UTF-8, and returns the status with the response or error body
 * as UTF-8 text, or an empty body when there is no stream.
 */
public class TEHttpClient {

    private final Builder settings;

    TEHttpClient(Builder settings) {
        this.settings = settings;
    }

    public Call newCall(Request request) {
        return new Call(request);
    }

    public static class Builder {
        private int readTimeout = 15000;
        private int connectTimeout = 15000;

        public Builder readTimeout(int millis) {
            this.readTimeout = millis;
            return this;
        }

        public Builder connectTimeout(int millis) {
            this.connectTimeout = millis;
            return this;
        }

        public TEHttpClient build() {
            return new TEHttpClient(this);
        }
    }

    public class Call {
        private final Request request;

        Call(Request request) {
            this.request = request;
        }

        public Response execute() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            try {
                connection.setReadTimeout(settings.readTimeout);
                connection.setConnectTimeout(settings.connectTimeout);
                connection.setRequestMethod(request.method);
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (request.body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return new Response(code, body);
            } finally {
                connection.disconnect();
            }
        }
    }

    public static class Response {
        public final int code;
        public final String body;

        public Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }
}
