/*
 * Declares a single callback, onAdReward, that receives a BelvovikReward.
 */
package com.belvovik.mobileads.listeners;

import com.belvovik.mobileads.models.BelvovikReward;

public interface OnRewardedListener {
    void onAdReward(BelvovikReward reward);
}
