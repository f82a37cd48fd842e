/*
 * Bundles seven final fields set once in the constructor; the images array is kept as passed, not
 * copied, so later changes to that array show through this instance.
 */
package com.belvovik.mobileads.models;

/**
 * Public view of a native ad, for the app to render.
 */
public final class NativeAdData {
    public final String name;
    public final double rating;
    public final String description;
    public final String[] images;
    public final String icon;
    public final String title;
    public final String clickUrl;

    public NativeAdData(String name, double rating, String description, String[] images, String icon, String title, String clickUrl) {
        this.name = name;
        this.rating = rating;
        this.description = description;
        this.images = images;
        this.icon = icon;
        this.title = title;
        this.clickUrl = clickUrl;
    }
}
