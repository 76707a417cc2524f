/*
 * STAND-IN AD SERVER. The real ad delivery service is not rebuilt here; this small loopback
 * server answers the SDK's ad requests so that the example and a developer can try the SDK.
 *
 * GET /ads/op_tag_sp.ad?spid=<id> answers the bytes of <ads dir>/<id>.json when that file
 * exists, else 200 with an empty body (an unknown ad space). Other paths answer 404. Each
 * request's query is printed.
 *
 * Start: java stubs/adserver/AdServer.java <port> [ads dir, default stubs/ads]
 */
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class AdServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/ads"));
        System.out.println("stand-in ad server on http://127.0.0.1:"
                + server.getAddress().getPort() + "/ads/op_tag_sp.ad");
    }

    /** Starts the server on 127.0.0.1 and the given port (0 picks a free one). */
    public static HttpServer start(int port, Path adsDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("ad request: " + query);
            int status = 404;
            byte[] body = new byte[0];
            if (exchange.getRequestURI().getPath().equals("/ads/op_tag_sp.ad")) {
                status = 200;
                Path ad = adsDir.resolve(param(query, "spid") + ".json");
                if (Files.isRegularFile(ad)) {
                    body = Files.readAllBytes(ad);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
