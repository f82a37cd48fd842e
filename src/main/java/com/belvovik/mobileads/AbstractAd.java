/*
 * Fetches one zone's ad over HTTP and hands the result to a callback. fetchAd starts a new thread
 * for each call, which runs requestAd. requestAd checks the network, sends a GET with the zone as
 * a query parameter, and turns the answer's status and JSON body into an ad model, null, or an
 * error. The outcome is posted to the main looper, where the volatile destroyed flag is checked
 * just before delivery. Overlapping fetches each deliver their own result, in the order they
 * finish.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvovik.mobileads.models.BannerData;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.HtmlPageData;
import com.belvovik.mobileads.models.NativeAdPrivateData;
import com.belvovik.mobileads.models.VastTagData;
import com.belvovik.mobileads.ui.VideoAdView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * An ad of one zone, fetched from the ad server set in Belvovik. The request runs on a background
 * thread and its result reaches the callback on the main thread, unless the ad was destroyed.
 */
public abstract class AbstractAd {
    private final String adZoneId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by destroy and never cleared; read when each result reaches the main thread.
     */
    private volatile boolean destroyed = false;

    public AbstractAd(String adZoneId) {
        this.adZoneId = adZoneId;
    }

    public String getAdZoneId() {
        return adZoneId;
    }

    public void fetchAd(final AdLoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdType ad = null;
                BelvovikError error;
                try {
                    ad = requestAd();
                    // A null answer, meaning a 204 or an empty body, becomes NO_AD, so callers see
                    // either a model or an error and never null.
                    error = ad == null ? BelvovikError.NO_AD : null;
                } catch (BelvovikError.BelvovikErrorException e) {
                    error = e.error;
                } catch (IOException e) {
                    Log.e("[Belvovik_SDK]", "Ad request failed", e);
                    error = BelvovikError.NETWORK_FAILURE;
                } catch (Exception e) {
                    Log.e("[Belvovik_SDK]", "Ad answer could not be read", e);
                    error = BelvovikError.REQUEST_FAILED;
                }
                final AdType result = ad;
                final BelvovikError failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is checked on the main thread at delivery, so destroy() called
                        // before the post runs drops the result, while a result already delivered
                        // stays delivered.
                        if (destroyed) {
                            return;
                        }
                        if (failure != null) {
                            callback.onFailed(failure);
                        } else {
                            callback.onLoaded(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the ad server for this zone's ad. Returns null when the server has none.
     */
    private AdType requestAd() throws Exception {
        Context context = Belvovik.getContext();
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network, or one not connected, the request fails with NO_NETWORK without
        // opening a connection.
        if (network == null || !network.isConnected()) {
            throw new BelvovikError.BelvovikErrorException(BelvovikError.NO_NETWORK);
        }
        URL url = new URL(Belvovik.getServerUrl() + "?zone=" + URLEncoder.encode(adZoneId, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String body;
        try {
            // Status handling: 204 means no ad, 404 means an unknown zone, and any status other
            // than 200 means REQUEST_FAILED.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                return null;
            } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new BelvovikError.BelvovikErrorException(BelvovikError.INVALID_ZONE);
            } else if (status != HttpURLConnection.HTTP_OK) {
                throw new BelvovikError.BelvovikErrorException(BelvovikError.REQUEST_FAILED);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // FileUtils.copy closes the response stream itself once it has read it all.
            FileUtils.copy(connection.getInputStream(), out);
            body = out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
        // A body of only whitespace also counts as no ad.
        if (body.trim().isEmpty()) {
            return null;
        }
        JSONObject answer = new JSONObject(body);
        // A missing "type" or "content" makes getString throw, which fetchAd reports as
        // REQUEST_FAILED.
        String type = answer.getString("type");
        String content = answer.getString("content");
        if (type.equals("banner")) {
            // A banner answer without "refresh" gets -1.
            return new BannerData(content, answer.optInt("refresh", -1));
        } else if (type.equals("html")) {
            return new HtmlPageData(content);
        } else if (type.equals("vast")) {
            VastTagData vast = VastTagData.parse(content);
            // The video is cached on this background thread before the model is returned, so the
            // load callback comes after caching.
            VideoAdView.cacheVideo(adZoneId, vast, content, context);
            return vast;
        } else if (type.equals("native")) {
            return NativeAdPrivateData.parseJson(content);
        }
        // Any other type is reported as REQUEST_FAILED.
        throw new BelvovikError.BelvovikErrorException(BelvovikError.REQUEST_FAILED);
    }

    public void destroy() {
        // Only raises the flag: a request already running still finishes, and its result is
        // dropped.
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
