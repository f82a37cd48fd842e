/*
 * Serves AdMob custom-event interstitial requests with a Belvovik interstitial.
 * requestInterstitialAd initializes the SDK, creates an interstitial for the zone with a forwarder
 * as its listener, starts the load and keeps a weak reference to the request context.
 * showInterstitial later shows the ad in that context if the context is still alive. The request
 * must come before the show, since showing reads the reference and the interstitial that the
 * request sets. onDestroy destroys the interstitial and drops both.
 */
package com.belvovik.mobileads.admobadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.belvovik.mobileads.ads.BelvovikInterstitial;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.models.BelvovikError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import java.lang.ref.WeakReference;

/**
 * Passes AdMob custom-event interstitial calls to an BelvovikInterstitial and forwards its events
 * back to AdMob.
 */
public class BelvovikAdmobInterstitial implements CustomEventInterstitial {
    private static final String TAG = BelvovikAdmobInterstitial.class.getSimpleName();

    /**
     * Replaced by each request and released by onDestroy.
     */
    private BelvovikInterstitial belvovikInterstitial;
    /**
     * Weak, so the adapter does not keep the requesting screen alive; it is stored after the load
     * has been started.
     */
    private WeakReference<Context> contextRef;

    //--------------------------------------------------------------------------------
    // AdMob CustomEventInterstitial implementations
    //--------------------------------------------------------------------------------
    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String zoneId,
                                      MediationAdRequest mediationAdRequest, Bundle localExtras) {
        BelvovikAdmobAdapter.init(context);
        belvovikInterstitial = new BelvovikInterstitial(zoneId);
        // The forwarder is attached before loadAd so that every load result, including a failure,
        // reaches AdMob.
        belvovikInterstitial.setAdListener(new BelvovikEventForwarder(customEventInterstitialListener));
        belvovikInterstitial.loadAd();
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void showInterstitial() {
        // If the context has been collected, nothing is shown and AdMob gets no callback.
        Context context = contextRef.get();
        if (context != null) {
            // The request context has to be an Activity; any other Context makes this cast throw
            // ClassCastException.
            belvovikInterstitial.show((Activity) context);
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers onDestroy arriving before any request.
        if (belvovikInterstitial != null) {
            belvovikInterstitial.destroy();
        }
        belvovikInterstitial = null;
        contextRef = null;
    }

    @Override
    public void onPause() {
        // Do nothing
    }

    @Override
    public void onResume() {
        // Do nothing
    }

    /**
     * Unlike the banner forwarder, it holds no view, because AdMob's interstitial loaded callback
     * takes no argument.
     */
    public static class BelvovikEventForwarder implements BelvovikListener {

        private CustomEventInterstitialListener admobListener;

        public BelvovikEventForwarder(CustomEventInterstitialListener admobListener) {
            this.admobListener = admobListener;
        }

        @Override
        public void onAdLoaded() {
            admobListener.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(BelvovikError reason) {
            Log.d("[Belvovik_SDK]", reason.getErrorMessage());
            // Belvovik reasons map onto AdMob request codes: readiness and display state to internal
            // error, network problems to network error, no ad to no fill.
            switch (reason) {
                case NOT_READY:
                case ALREADY_DISPLAYED:
                    admobListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    break;
                // A failed request is reported to AdMob as an invalid request.
                case REQUEST_FAILED:
                    admobListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    break;
                case NETWORK_FAILURE:
                case NO_NETWORK:
                    admobListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                    break;
                case NO_AD:
                    admobListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    break;
            }
        }

        @Override
        public void onAdOpened() {
            admobListener.onAdOpened();
        }

        @Override
        public void onAdClosed() {
            admobListener.onAdClosed();
        }

        @Override
        public void onAdLeftApplication() {
            // Leaving the application is reported as a click followed by leaving, in that order.
            admobListener.onAdClicked();
            admobListener.onAdLeftApplication();
        }
    }
}
