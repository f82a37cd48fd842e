package com.belvovik.mobileads.models;

/**
 * Reward the app grants after a rewarded video: currency name, amount and image URL.
 */
public final class BelvovikReward {
    public final String name;
    public final int amount;
    public final String image;

    public BelvovikReward(String name, int amount, String image) {
        this.name = name;
        this.amount = amount;
        this.image = image;
    }
}
