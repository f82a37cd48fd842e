package com.belvovik.mobileads;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Sends tracking and impression requests.
 */
public final class ImpressionTracker {
    private ImpressionTracker() {
    }

    /**
     * Sends a GET to the URL on a background thread. Failures are only logged.
     */
    public static void track(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request(new URL(url));
                } catch (IOException e) {
                    Log.e("[Belvovik_SDK]", "Tracking request failed: " + url, e);
                }
            }
        }).start();
    }

    /**
     * Sends a GET and returns the answer's headers; the body is not read. Blocks, so it must not
     * run on the main thread.
     */
    public static Response request(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            return new Response(connection.getHeaderFields());
        } finally {
            connection.disconnect();
        }
    }

    public static final class Response {
        private final Map<String, List<String>> headers;

        Response(Map<String, List<String>> headers) {
            this.headers = headers;
        }

        /**
         * The last value of the header, matched ignoring case, or null.
         */
        public String getHeader(String name) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                    return header.getValue().get(header.getValue().size() - 1);
                }
            }
            return null;
        }
    }
}
