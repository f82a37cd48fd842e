/*
 * Serves AdMob custom-event banner requests with a Belvovik banner view. requestBannerAd
 * initializes the SDK, builds a fresh view for the given zone, attaches a forwarder and starts the
 * load. The forwarder turns each Belvovik callback into the matching AdMob banner callback, and
 * hands AdMob the view itself on load. The adapter holds the view and the forwarder until
 * onDestroy, which destroys the view and drops both. AdMob's pause and resume calls are ignored.
 */
package com.belvovik.mobileads.admobadapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.belvovik.mobileads.ads.BelvovikBannerView;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.models.BelvovikError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.lang.ref.WeakReference;

/**
 * Passes AdMob custom-event banner calls to an BelvovikBannerView and forwards its events back to
 * AdMob.
 */
public class BelvovikAdmobBanner implements CustomEventBanner {
    private static final String TAG = BelvovikAdmobBanner.class.getSimpleName();

    /**
     * Set together with bannerView on each request and cleared by onDestroy; the view holds it as
     * its listener.
     */
    private BelvovikEventForwarder belvovikEventForwarder;
    private BelvovikBannerView bannerView;

    //--------------------------------------------------------------------------------
    // AdMob CustomEventBanner implementations
    //--------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // Destroying the view also removes its browser listener and releases its adapter; the null
        // check covers onDestroy arriving before any request.
        if (bannerView != null) {
            bannerView.destroy();
        }
        bannerView = null;
        belvovikEventForwarder = null;
    }

    /**
     * The banner view's pause and resume are protected, so AdMob's lifecycle calls cannot be
     * passed on from this package and are left empty.
     */
    @Override
    public void onPause() {
        // Do nothing
    }

    @Override
    public void onResume() {
        // Do nothing
    }

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener customEventBannerListener, String zoneId,
                                AdSize admobAdSize, MediationAdRequest mediationAdRequest, Bundle localExtras) {
        // Belvovik is initialized before any view is created or loaded.
        BelvovikAdmobAdapter.init(context);

        // A new view is built for every request and replaces the stored one, so bannerView always
        // refers to the latest request.
        bannerView = new BelvovikBannerView(context);
        // Setting the zone drops any adapter, so the load below builds one for this zone; outside
        // test mode an empty zone ends in INVALID_ZONE.
        bannerView.setAdZoneId(zoneId);
        belvovikEventForwarder = new BelvovikEventForwarder(customEventBannerListener, bannerView);

        // The listener has to be attached before loadAd, because loadAd reports an invalid zone
        // synchronously through this listener.
        bannerView.setAdListener(belvovikEventForwarder);

        // On success the view calls onAdLoaded and then shows itself, which fires onAdOpened, so
        // AdMob receives loaded followed by opened for the first display.
        bannerView.loadAd();
    }

    /**
     * Holds the AdMob listener strongly and the banner view weakly, so the forwarder alone does
     * not keep the view alive.
     */
    public static class BelvovikEventForwarder implements BelvovikListener {

        private CustomEventBannerListener admobListener;
        private WeakReference<BelvovikBannerView> belvovikViewRef;

        public BelvovikEventForwarder(CustomEventBannerListener admobListener, BelvovikBannerView belvovikBannerView) {
            this.admobListener = admobListener;
            this.belvovikViewRef = new WeakReference<BelvovikBannerView>(belvovikBannerView);
        }

        @Override
        public void onAdLoaded() {
            // AdMob needs the view in its loaded callback; if the view has been collected, the
            // load is not reported at all.
            BelvovikBannerView view = belvovikViewRef.get();
            if (view != null) {
                admobListener.onAdLoaded(view);
            }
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
            // Leaving the application counts as a click: AdMob gets onAdClicked first, then
            // onAdLeftApplication.
            admobListener.onAdClicked();
            admobListener.onAdLeftApplication();
        }
    }
}
