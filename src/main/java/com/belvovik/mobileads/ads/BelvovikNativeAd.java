/*
 * Fetches a native ad for a zone, hands its public fields to a listener, and records impressions
 * once a bound view has been seen on screen. loadAd keeps the private data in adData, which
 * bindView, click and getLastLoadedAd then read. bindView starts a RefreshTimer that polls
 * visibility with an interval of 1000 and posts impression tracking to the main thread. After
 * destroy, loadAd only logs an error.
 */
package com.belvovik.mobileads.ads;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.belvovik.mobileads.AbstractAd;
import com.belvovik.mobileads.AdLoadCallback;
import com.belvovik.mobileads.AdType;
import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.ImpressionTracker;
import com.belvovik.mobileads.RefreshTimer;
import com.belvovik.mobileads.ScreenUtils;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.NativeAdData;
import com.belvovik.mobileads.models.NativeAdPrivateData;

public class BelvovikNativeAd extends AbstractAd {
    protected static final String TAG = BelvovikNativeAd.class.getSimpleName();
    private Listener adListener;
    private NativeAdPrivateData adData;
    private RefreshTimer.Callback visibilityCallback;
    private RefreshTimer visibilityTimer;
    private boolean destroyed = false;

    /**
     * A view counts as visible only when it is non-null, shown, and neither its width nor its
     * height is below the minimum visible size. For example, a width exactly equal to that minimum
     * still passes.
     */
    private static boolean isViewVisible(View view) {
        boolean isViewVisible = false;
        if (view != null && view.isShown()) {
            float minSize = ScreenUtils.minVisibleSize(view.getContext());
            if (!(view.getWidth() < minSize) && !(view.getHeight() < minSize)) {
                isViewVisible = true;
            }
        }
        return isViewVisible;
    }

    public BelvovikNativeAd(String adZoneTag) {
        super(adZoneTag);
    }

    public void loadAd() {
        if (destroyed) {
            Log.e("[Belvovik_SDK]", "This native ad instance already has bean destroyed.");
        } else {
            fetchAd(new AdLoadCallback() {
                @Override
                public <T extends AdType> void onLoaded(T result) {
                    // A result of any other type is reported as INVALID_ZONE, and adData keeps
                    // whatever ad was stored before.
                    if (result.getType() != NativeAdPrivateData.class) {
                        Log.e("[Belvovik_SDK]", "The loaded ad is of wrong type");
                        if (adListener != null) {
                            adListener.onAdFailedToLoad(BelvovikError.INVALID_ZONE);
                        }
                    } else {
                        // adData is set before the listener is called, so isAdReady already
                        // returns true inside onAdLoaded.
                        adData = (NativeAdPrivateData) result;
                        if (adListener != null) {
                            adListener.onAdLoaded(adData.toNativeAdData());
                        }
                    }
                }

                @Override
                public void onFailed(BelvovikError error) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(error);
                    }
                }
            });
        }
    }

    public boolean isAdReady() {
        return adData != null;
    }

    public void setAdListener(Listener listener) {
        adListener = listener;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (visibilityCallback != null) {
            visibilityCallback = null;
        }
        if (visibilityTimer != null) {
            visibilityTimer.stop();
            visibilityTimer = null;
        }
        if (adListener != null) {
            adListener = null;
        }
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    public void bindView(final View view) {
        visibilityCallback = new RefreshTimer.Callback() {
            // startTime is taken when bindView builds the callback. With a start at 0 and no
            // visible tick, the check at 31000 ms is past 30000, so polling is cancelled.
            long startTime = System.currentTimeMillis();

            @Override
            public void onRefresh() {
                if (isViewVisible(view)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The loaded flag lives on the ad data, so binding the same ad again
                            // does not send its impression URLs a second time. adData is read when
                            // the runnable runs, not when the view was bound.
                            if (!adData.loaded) {
                                for (String url : adData.impressionUrls) {
                                    ImpressionTracker.track(url);
                                }
                                adData.loaded = true;
                            }
                        }
                    });
                    // Stopping after the first visible tick means visibility is checked only until
                    // it first succeeds.
                    visibilityTimer.stop();
                } else if ((startTime + 30L * 1000L) < System.currentTimeMillis()) {
                    visibilityTimer.cancel();
                }
            }
        };

        // A timer of an earlier bind is stopped, since the new callback stops only the new one.
        if (visibilityTimer != null) {
            visibilityTimer.stop();
        }
        // The callback captures the view passed here, so each bind tracks only its latest view.
        visibilityTimer = new RefreshTimer(visibilityCallback, 1000);
        visibilityTimer.start();
    }

    public void click() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(adData.clickUrl));
        // NEW_TASK is needed because the activity is started from the SDK context rather than from
        // an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Belvovik.getContext().startActivity(i);
    }

    public NativeAdData getLastLoadedAd() {
        // Builds a fresh NativeAdData on each call, or returns null before any successful load.
        return adData == null ? null : adData.toNativeAdData();
    }

    public interface Listener {

        void onAdLoaded(NativeAdData nativeAdData);

        void onAdFailedToLoad(BelvovikError error);

    }
}
