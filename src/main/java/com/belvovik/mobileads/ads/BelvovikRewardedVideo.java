package com.belvovik.mobileads.ads;

import android.app.Activity;
import android.content.Intent;

import com.belvovik.mobileads.AdType;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.listeners.BelvovikRewardedListener;
import com.belvovik.mobileads.listeners.OnRewardedListener;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.BelvovikReward;
import com.belvovik.mobileads.models.VastTagData;

/**
 * Interstitial that accepts only VAST video carrying a reward and reports that reward to the app.
 */
public final class BelvovikRewardedVideo extends BelvovikInterstitial {
    private BelvovikRewardedListener listener;
    private BelvovikReward reward = null;


    private BelvovikListener videoListener = new BelvovikListener() {
        @Override
        public void onAdLoaded() {
            if (listener != null) {
                // The reward is captured at load time because show clears loadedAd. getAdReward
                // keeps returning it until the next loadAd.
                reward = BelvovikRewardedVideo.super.getAdReward();
                listener.onAdLoaded(reward);
            }
        }

        @Override
        public void onAdFailedToLoad(final BelvovikError errorCode) {
            if (listener != null) {
                listener.onAdFailedToLoad(errorCode);
            }
        }

        @Override
        public void onAdOpened() {
            if (listener != null) {
                listener.onAdOpened();
            }
        }

        @Override
        public void onAdClosed() {
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (listener != null) {
                listener.onAdLeftApplication();
            }
        }
    };


    public BelvovikRewardedVideo(String adZoneTag) {
        super(adZoneTag);
    }

    public final void setAdListener(final BelvovikRewardedListener listener) {
        this.listener = listener;
        // The app listener is wrapped in videoListener and registered with the parent, so the
        // parent's loadRequested gating still applies.
        setAdListener(videoListener);
        // The parent passes rewardedListener to BelvovikActivity in show, so a listener must be set
        // before show for rewards to arrive.
        this.rewardedListener = new OnRewardedListener() {
            @Override
            public void onAdReward(BelvovikReward reward) {
                listener.onAdReward(reward);
            }
        };
    }

    @Override
    protected final boolean isValidType(AdType result) {
        // Unlike the parent, this rejects HTML ads and VAST ads without a reward.
        return result.getType() == VastTagData.class && ((VastTagData) result).reward != null;
    }

    /**
     * Clears the previous reward and requests a new ad
     */
    @Override
    public final void loadAd() {
        // Cleared first so a stale reward is not returned while the new ad is loading.
        reward = null;
        super.loadAd();
    }

    @Override
    public final void destroy() {
        super.destroy();
        listener = null;
        videoListener = null;
        reward = null;
    }

    @Override
    protected final Intent createIntent(Activity activity) {
        Intent i = super.createIntent(activity);
        // This boolean extra marks the intent as a rewarded video.
        i.putExtra(BelvovikRewardedVideo.class.getSimpleName(), true);

        return i;
    }

    /**
     * Returns the reward related to the last loaded ad. It returns
     * null if the last loaded ad does not have a reward or no ad has been
     * loaded yet.
     */
    @Override
    public final BelvovikReward getAdReward() {
        // Returns the reward captured on load, not one read from loadedAd, so it is still
        // available after show.
        return reward;
    }
}
