// Stands in for the custom-mode share server (test scope): a local HTTP server. The app keeps its
// own URL; it reaches this server through the JVM's HTTP proxy settings (http.proxyHost and
// http.proxyPort), which start() points here. GenerateCustomColorID gives each new DataHex a new
// id; a bad request gets the error reply the app parses.
package stubs.share;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses each request body as a URL-encoded form and replies with JSON, always with status 200,
 * even on errors.
 */
public class ShareServer {
    private final HttpServer server;
    private final Map<String, String> ids = new LinkedHashMap<>();

    private ShareServer() throws IOException {
        // Port 0 lets the system pick a free port, which start() then publishes as the proxy port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server and routes the JVM's HTTP requests to it. */
    public static ShareServer start() throws IOException {
        ShareServer s = new ShareServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
        return s;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** The ids issued so far, by the DataHex they were issued for. */
    public synchronized Map<String, String> getIds() {
        return new LinkedHashMap<>(ids);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String hex = form.get("DataHex"), name = form.get("CustomName"), reply;
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/ZJ001.ashx")
                || !"GenerateCustomColorID".equals(ex.getRequestHeaders().getFirst("zg-app-cmd"))
                || hex == null || !hex.matches("([0-9A-Fa-f]{2})+") || name == null || name.isEmpty()) {
            reply = "{\"OK\":false,\"err_code\":400,\"err_msg\":\"Bad request\"}";
        } else {
            synchronized (this) {
                String id = ids.get(hex);
                // A repeated DataHex keeps its first id; the third distinct one gets M3.
                if (id == null) ids.put(hex, id = "M" + (ids.size() + 1));
                reply = "{\"OK\":true,\"Result\":\"" + id + "\"}";
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
