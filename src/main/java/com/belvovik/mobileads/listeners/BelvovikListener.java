/*
 * Receives ad lifecycle events: loaded, failed with a BelvovikError, opened, closed, left
 * application.
 */
package com.belvovik.mobileads.listeners;

import com.belvovik.mobileads.models.BelvovikError;

public interface BelvovikListener {
    void onAdLoaded();

    void onAdFailedToLoad(BelvovikError error);

    void onAdOpened();

    void onAdClosed();

    void onAdLeftApplication();
}
