// Stand-in for Google's Mobile Ads SDK (only the members the Belvovik adapters call).
package com.google.android.gms.ads.reward.mediation;

import com.google.android.gms.ads.reward.RewardItem;

/**
 * Every callback names the reporting adapter; failures add an int code, rewards a RewardItem.
 */
public interface MediationRewardedVideoAdListener {
    void onInitializationSucceeded(MediationRewardedVideoAdAdapter adapter);
    void onInitializationFailed(MediationRewardedVideoAdAdapter adapter, int errorCode);
    void onAdLoaded(MediationRewardedVideoAdAdapter adapter);
    void onAdFailedToLoad(MediationRewardedVideoAdAdapter adapter, int errorCode);
    void onAdOpened(MediationRewardedVideoAdAdapter adapter);
    void onVideoStarted(MediationRewardedVideoAdAdapter adapter);
    void onRewarded(MediationRewardedVideoAdAdapter adapter, RewardItem reward);
    void onAdClosed(MediationRewardedVideoAdAdapter adapter);
    void onAdClicked(MediationRewardedVideoAdAdapter adapter);
    void onAdLeftApplication(MediationRewardedVideoAdAdapter adapter);
}
