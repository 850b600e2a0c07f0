// The remote-config server for StubServer: refuses with 403 a request whose "sign" header is not the hex MD5
// of its "timestamp" header followed by its body; else answers POST /v1/remote-config/get and /debug with
// <data>/v1/remote-config/<get|debug>/<template>.json (template from the "template_code" header, empty: default).
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RemoteConfigRoute implements StubServer.Route {

    public static final String PATH = "/v1/remote-config/";

    @Override
    public boolean handle(StubServer server, StubServer.Request request, HttpExchange exchange) throws IOException {
        if (!md5Hex(request.header("timestamp") + request.body).equals(request.header("sign"))) {
            StubServer.send(exchange, 403, "sign does not match".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        String template = request.header("template_code");
        if (template == null || template.isEmpty()) {
            template = "default";
        }
        server.serveFile(exchange, new File(server.dataDir, request.path + "/" + template + ".json"));
        return true;
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
