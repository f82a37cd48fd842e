package com.belvovik.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.models.BelvovikError;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The tests' own ad server on this machine: answers ?zone=Z from the answers given to it and any
 * other path from the files given to it, and records every request.
 */
public final class TestServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    private TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String key = query != null && query.startsWith("zone=") ? query : exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestURI().toString());
            Object[] answer = answers.getOrDefault(key, new Object[]{404, new byte[0]});
            byte[] body = (byte[]) answer[1];
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Initializes the library with the test's application, starts a server and points the library at it. */
    public static TestServer start() throws IOException {
        Belvovik.initialize(RuntimeEnvironment.getApplication());
        TestServer testServer = new TestServer();
        Belvovik.setServerUrl(testServer.url("/ad"));
        return testServer;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public TestServer zone(String zone, int status, String body) {
        answers.put("zone=" + zone, new Object[]{status, body.getBytes(StandardCharsets.UTF_8)});
        return this;
    }

    public TestServer ad(String zone, String type, String content) {
        return zone(zone, 200, new JSONObject(Map.of("type", type, "content", content)).toString());
    }

    public TestServer file(String path, byte[] data) {
        answers.put(path, new Object[]{200, data});
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records each callback of an ad as a word, with the error of a failure. */
    public static final class Events extends CopyOnWriteArrayList<String> implements BelvovikListener {
        public void onAdLoaded() { add("loaded"); }
        public void onAdFailedToLoad(BelvovikError error) { add("failed " + error); }
        public void onAdOpened() { add("opened"); }
        public void onAdClosed() { add("closed"); }
        public void onAdLeftApplication() { add("left"); }
    }

    /** True once a request whose path and query start with the prefix has arrived. */
    public boolean received(String prefix) {
        return requests.stream().anyMatch(r -> r.startsWith(prefix));
    }
}
