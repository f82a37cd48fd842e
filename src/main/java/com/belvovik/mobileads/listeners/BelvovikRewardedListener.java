/*
 * Receives rewarded-ad lifecycle events, with the reward passed on load, and inherits onAdReward
 * from OnRewardedListener.
 */
package com.belvovik.mobileads.listeners;

import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.BelvovikReward;

public interface BelvovikRewardedListener extends OnRewardedListener {
    void onAdLoaded(BelvovikReward reward);

    void onAdFailedToLoad(BelvovikError error);

    void onAdOpened();

    void onAdClosed();

    void onAdLeftApplication();
}
