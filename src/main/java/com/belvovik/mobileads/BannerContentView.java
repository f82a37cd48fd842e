package com.belvovik.mobileads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView that shows ad HTML. A finished page is reported through onContentLoaded, and a link the
 * user follows goes to handleUrl instead of loading here.
 */
public class BannerContentView extends WebView {

    public interface BannerContentListener {
        String handleUrl(String url);

        void onContentLoaded();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public BannerContentView(Context context, final BannerContentListener listener) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onContentLoaded();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                listener.handleUrl(url);
                return true;
            }
        });
    }

    public void loadContent(String html) {
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
