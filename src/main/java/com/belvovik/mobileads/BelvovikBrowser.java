/*
 * In-app browser activity for ad links. open passes the URL and a caller-chosen id in the intent.
 * The activity shows http and https pages in its WebView, hands any other scheme to an app that
 * can view it, and reports leaving the app and its own close to the listener stored under that id.
 * The listener map is static, so it outlives each activity; callers pair setListener with
 * removeListener themselves.
 */
package com.belvovik.mobileads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * In-app browser for ad links. Listeners are kept by id, so the view that opened a page hears when
 * its browser closes.
 */
public class BelvovikBrowser extends Activity {
    private static final String EXTRA_URL = "com.belvovik.mobileads.BelvovikBrowser.URL";
    private static final String EXTRA_ID = "com.belvovik.mobileads.BelvovikBrowser.ID";
    /**
     * Keyed by the caller's id; a second setListener with the same id replaces the first, and an
     * entry leaves only through removeListener.
     */
    private static final Map<Integer, BrowserListener> listeners = new HashMap<>();

    public interface BrowserListener {
        void onClosed();

        boolean onLeaveApplication();
    }

    /**
     * Read from the intent, 0 when the extra is absent.
     */
    private int listenerId;

    public static boolean canOpen(String url) {
        // Only http and https URLs are shown in this browser.
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }

    /**
     * True when another app can view the URL.
     */
    public static boolean canOpenExternally(String url) {
        // Null gives false; otherwise it is true only when the package manager finds an activity
        // for a view intent of the URL.
        return url != null && viewIntent(url).resolveActivity(Belvovik.getContext().getPackageManager()) != null;
    }

    public static void open(Context context, String url, int id) {
        Intent intent = new Intent(context, BelvovikBrowser.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_ID, id);
        start(context, intent);
    }

    public static void openExternal(Context context, String url) {
        start(context, viewIntent(url));
    }

    public static void setListener(BrowserListener listener, int id) {
        listeners.put(id, listener);
    }

    public static void removeListener(int id) {
        listeners.remove(id);
    }

    private static Intent viewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static void start(Context context, Intent intent) {
        // A Context that is not an Activity can only start an activity in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listenerId = getIntent().getIntExtra(EXTRA_ID, 0);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (canOpen(url)) {
                    // Returning false lets the WebView load the http(s) page itself.
                    return false;
                }
                // A link this browser can't show is handed to another app.
                if (canOpenExternally(url)) {
                    openExternal(BelvovikBrowser.this, url);
                    BrowserListener listener = listeners.get(listenerId);
                    if (listener != null) {
                        // The listener's return value is ignored.
                        listener.onLeaveApplication();
                    }
                }
                // True for every non-http(s) link, so the WebView never loads one; a link no app
                // can view is simply dropped.
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells a real close apart from a destroy for a configuration change, so
        // onClosed fires only when the browser actually goes away.
        if (isFinishing()) {
            BrowserListener listener = listeners.get(listenerId);
            if (listener != null) {
                listener.onClosed();
            }
        }
    }
}
