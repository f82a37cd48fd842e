// Stand-in for Google's Mobile Ads SDK (only the members the Belvovik adapters call).
package com.google.android.gms.ads.reward.mediation;

import android.content.Context;
import android.os.Bundle;
import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface MediationRewardedVideoAdAdapter {
    void initialize(Context context, MediationAdRequest mediationAdRequest, String userId,
                    MediationRewardedVideoAdListener listener, Bundle serverParameters, Bundle mediationExtras);
    void loadAd(MediationAdRequest mediationAdRequest, Bundle serverParameters, Bundle mediationExtras);
    void showVideo();
    boolean isInitialized();
    /**
     * The SDK inherits these from MediationAdapter; this stub extends nothing.
     */
    void onDestroy();
    void onPause();
    void onResume();
}
