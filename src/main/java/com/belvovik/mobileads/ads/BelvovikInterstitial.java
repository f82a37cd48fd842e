package com.belvovik.mobileads.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.belvovik.mobileads.AbstractAd;
import com.belvovik.mobileads.AdLoadCallback;
import com.belvovik.mobileads.AdType;
import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.BelvovikActivity;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.listeners.OnRewardedListener;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.BelvovikReward;
import com.belvovik.mobileads.models.HtmlPageData;
import com.belvovik.mobileads.models.VastTagData;
import com.belvovik.mobileads.ui.VideoAdView;

/**
 * Full-screen ad that keeps at most one loaded ad in loadedAd. It fetches one on construction and
 * again after each close, so a later loadAd can often be answered from that cached ad.
 */
public class BelvovikInterstitial extends AbstractAd {
    OnRewardedListener rewardedListener;
    private BelvovikListener adListener;
    private AdType loadedAd;
    //We use hash codes to match Activity instances with views requesting them
    private int viewHash = hashCode();
    private boolean shown = false;

    //This instance of BelvovikListener will handle events differently
    private BelvovikListener internalListener = new BelvovikListener() {
        @Override
        public void onAdLoaded() {
            if (adListener != null) {
                // onAdLoaded reaches the app listener only after loadAd was called. Loads started
                // by the constructor or after a close stay silent. The flag is cleared so each
                // loadAd call gives one callback.
                if (loadRequested){
                    adListener.onAdLoaded();
                    loadRequested = false;

                }
            }
        }

        @Override
        public void onAdClosed() {
            // The activity binding for this hash is released first, then the next ad is fetched in
            // the background before the app hears about the close.
            BelvovikActivity.releaseForAd(viewHash);
            requestAd();
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToLoad(final BelvovikError errorCode) {
            if (adListener != null) {
                adListener.onAdFailedToLoad(errorCode);
            }
        }

        @Override
        public void onAdOpened() {
            if (adListener != null) {
                adListener.onAdOpened();
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (adListener != null) {
                adListener.onAdLeftApplication();
            }
        }
    };
    private boolean loadRequested = false;
    private boolean fetching = false;


    public BelvovikInterstitial(String adZoneTag) {
        super(adZoneTag);
        // Fetches in the background. The listener is not told until loadAd is called.
        requestAd();
    }

    /**
     * Requests an ad; the listener is notified once it has been loaded
     */
    public void loadAd() {
        loadRequested = true;
        requestAd();
    }

    private void requestAd() {
        // A cached ad is reused without fetching, and the load result is still reported through
        // onAdLoaded. A fetch already under way reports for this call too, so two fetches never
        // rewrite one zone's video cache at once.
        if (loadedAd != null) {
            onAdLoaded(loadedAd);
        } else if (!fetching) {
            fetching = true;
            fetchAd(new AdLoadCallback() {
                @Override
                public <T extends AdType> void onLoaded(T result) {
                    fetching = false;
                    if (!isValidType(result)) {
                        Log.e("[Belvovik_SDK]", "The loaded ad is of wrong type");
                        internalListener.onAdFailedToLoad(BelvovikError.INVALID_ZONE);
                    } else {
                        onAdLoaded(result);
                    }
                }

                @Override
                public void onFailed(BelvovikError error) {
                    fetching = false;
                    internalListener.onAdFailedToLoad(error);
                }
            });
        }
    }

    protected boolean isValidType(AdType type) {
        // Accepts HTML pages, and VAST video only when it has no reward. Rewarded video is
        // accepted only by the subclass.
        return type.getType() == HtmlPageData.class || (type.getType() == VastTagData.class && !((VastTagData) type).hasReward());
    }

    public void onAdLoaded(AdType data) {
        loadedAd = data;
        // An HTML ad whose html is null or empty is reported as NO_AD instead of loaded, and is
        // not kept.
        if (loadedAd instanceof HtmlPageData && TextUtils.isEmpty(((HtmlPageData) loadedAd).html)) {
            loadedAd = null;
            internalListener.onAdFailedToLoad(BelvovikError.NO_AD);
        } else {
            internalListener.onAdLoaded();
        }
    }

    public void setAdListener(BelvovikListener listener) {
        adListener = listener;
    }

    /**
     * Checks whether an ad has been loaded and is ready to be shown
     */
    public boolean isAdReady() {
        // HTML ads are ready as soon as they are stored. Video ads also need a valid cache entry
        // for this zone.
        return loadedAd != null && (!(loadedAd instanceof VastTagData) || VideoAdView.isCacheValid(getAdZoneId(), Belvovik.getContext()));
    }

    /**
     * Method is responsible for displaying the loaded ad
     * It will first check whether the loaded ad is ready to be shown
     * After that it will check if any ad is currently already being show. Only one is allowed
     * If none is displayed, we will start BelvovikActivity to show the ad content
     */
    public void show(Activity activity) {
        if (!isAdReady()) {
            Log.e("[Belvovik_SDK]", "You need to request ad and wait for it to be loaded before trying to display it");
            internalListener.onAdFailedToLoad(BelvovikError.NOT_READY);
        } else if (BelvovikActivity.isActive()) {
            Log.e("[Belvovik_SDK]", "Can't display more than one full screen ad at same time");
            internalListener.onAdFailedToLoad(BelvovikError.ALREADY_DISPLAYED);
        } else {
            // Registers the listeners under viewHash before the activity starts. The same hash
            // goes in the intent so BelvovikActivity can route events back to this instance.
            BelvovikActivity.initialize(internalListener, rewardedListener, viewHash);
            activity.startActivity(createIntent(activity));
            // Cleared after the intent is built, because createIntent reads loadedAd. This stops
            // the same ad from being shown twice.
            loadedAd = null;
        }
    }

    protected Intent createIntent(Activity activity) {
        Intent i = new Intent(activity, BelvovikActivity.class);
        i.putExtra("com.belvovik.mobileads.AbstractAd.AD_ZONE_TAG", getAdZoneId());
        // The extra key is the simple class name of AdType.
        i.putExtra(AdType.class.getSimpleName(), loadedAd);
        i.putExtra("com.belvovik.mobileads.view_hash_extra", viewHash);

        return i;
    }

    @Override
    public void destroy() {
        super.destroy();
        BelvovikActivity.releaseForAd(viewHash);
        adListener = null;
        internalListener = null;
        loadedAd = null;
    }

    /**
     * Returns the loaded ad, or null, for onRestoreInstanceState.
     */
    public Parcelable onSaveInstanceState() {
        return loadedAd;
    }

    public void onRestoreInstanceState(Parcelable state) {
        // A null or non-AdType state only logs, and the current loadedAd is kept.
        if (state instanceof AdType) {
            loadedAd = (AdType) state;
        } else {
            Log.e("[Belvovik_SDK]", "Error restoring interstitial state");
        }
    }

    /**
     * Returns the reward related to the last loaded ad. It returns null if the last
     * loaded ad does not have a reward or no ad has been loaded yet.
     */
    public BelvovikReward getAdReward() {
        // Null unless the loaded ad is VAST and carries a reward.
        return !(loadedAd instanceof VastTagData) ? null : ((VastTagData) loadedAd).reward == null ? null : ((VastTagData) loadedAd).reward.toBelvovikReward();
    }
}
