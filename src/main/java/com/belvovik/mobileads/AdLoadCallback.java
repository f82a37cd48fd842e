package com.belvovik.mobileads;

import com.belvovik.mobileads.models.BelvovikError;

/**
 * Result of AbstractAd.fetchAd, delivered on the main thread.
 */
public interface AdLoadCallback {
    <T extends AdType> void onLoaded(T result);

    void onFailed(BelvovikError error);
}
