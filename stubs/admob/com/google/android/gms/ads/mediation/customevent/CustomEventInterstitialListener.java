// Stand-in for Google's Mobile Ads SDK (only the members the Belvovik adapters call).
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onAdLoaded();
    void onAdFailedToLoad(int errorCode);
    void onAdOpened();
    void onAdClosed();
    void onAdClicked();
    void onAdLeftApplication();
}
