// Stand-in for Belvovik's ad service: serves <folder>/<zone>.json for "?zone=<zone>" and any other
// file in <folder> by its path. JDK only. Run: java stubs/adserver/AdServer.java <port> <folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class AdServer {
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java AdServer.java <port> <folder>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, root);
            } catch (Exception e) {
                send(ex, 500, null, null);
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("AdServer on http://127.0.0.1:" + port + "/ serving " + root);
    }

    private static void handle(HttpExchange ex, Path root) throws IOException {
        String zone = null;
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("zone=")) zone = java.net.URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        String rel = zone != null ? zone + ".json" : ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Path file = root.resolve(rel).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, null, null);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        if (zone != null && body.length == 0) {
            send(ex, 204, null, null);
            return;
        }
        send(ex, 200, zone != null ? "application/json" : contentType(rel), body);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".xml")) return "application/xml";
        if (n.endsWith(".html")) return "text/html";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            ex.sendResponseHeaders(status, -1); // no body
            return;
        }
        ex.sendResponseHeaders(status, body.length); // sets Content-Length
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
