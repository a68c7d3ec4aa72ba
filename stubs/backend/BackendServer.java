/*
 * Replacement for the app's own backend at http://api.example, which can't be had here. It listens
 * on localhost only; the app reaches it through -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.
 *   GET /GCM/gcm.php?&regID=..&app_id=..     records the registration (printed, and appended to
 *                                            registrations.txt beside the ids file)
 *   GET /Ads_id/6_status_downloader.php      answers with the ids file, read on each request
 * Run from the project's root: java stubs/backend/BackendServer.java [port] [ids file]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {

    public static HttpServer start(int port, Path idsFile) throws IOException {
        Path registrations = idsFile.resolveSibling("registrations.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/GCM/gcm.php", exchange -> {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String line = "regID=" + query.get("regID") + " app_id=" + query.get("app_id");
            System.out.println("registered " + line);
            Files.writeString(registrations, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(exchange, "OK");
        });
        server.createContext("/Ads_id/6_status_downloader.php", exchange -> reply(exchange, Files.readString(idsFile)));
        server.start();
        return server;
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path ids = Paths.get(args.length > 1 ? args[1] : "stubs/backend/ads_id.json");
        start(port, ids);
        System.out.println("backend on localhost:" + port + ", ids from " + ids);
    }
}
