// Small replacement for ThinkingData core's HTTP request (outside code): url, headers, method and text body,
// made with Request.Builder.
package cn.thinkingdata.core.network;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

    public String url;
    public String method = "GET";
    public final Map<String, String> headers = new LinkedHashMap<>();
    public String body;

    public static class Builder {
        private final Request request = new Request();

        public Builder url(String url) {
            request.url = url;
            return this;
        }

        public Builder addHeader(String name, String value) {
            request.headers.put(name, value);
            return this;
        }

        public Builder post(String body) {
            request.method = "POST";
            request.body = body;
            return this;
        }

        public Request build() {
            return request;
        }
    }
}
