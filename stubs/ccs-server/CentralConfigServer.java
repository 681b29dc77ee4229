// STAND-IN for the central config server (CCS), the outside program that commands the server
// nodes. It is not the real server: it only answers the availability check (GET /ccs/ping) and
// keeps, in memory, the configuration files that nodes push (PUT /ccs/files?cluster=&name=) so
// that a later pull (GET /ccs/files?cluster=&name=) gets them back.
// Run: java stubs/ccs-server/CentralConfigServer.java <port>   (listens on 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CentralConfigServer {
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ccs/ping", ex -> reply(ex, 200, "UP".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/ccs/files", CentralConfigServer::files);
        server.start();
        System.out.println("central config server stand-in listening on 127.0.0.1:" + port);
    }

    private static void files(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String key = q.getOrDefault("cluster", "") + "/" + q.get("name");
        if (q.get("name") == null) {
            reply(ex, 400, new byte[0]);
        } else if ("PUT".equals(ex.getRequestMethod()) || "POST".equals(ex.getRequestMethod())) {
            files.put(key, ex.getRequestBody().readAllBytes());
            reply(ex, 204, null);
        } else {
            byte[] body = files.get(key);
            reply(ex, body == null ? 404 : 200, body == null ? new byte[0] : body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                          URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getRequestBody().readAllBytes();
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        ex.close();
    }
}
