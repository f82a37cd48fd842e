package com.belvovik.mobileads;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typefaces of the ad controls, taken from the system fonts.
 */
public final class Fonts {
    private Fonts() {
    }

    public static Typeface getLabelTypeface(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getButtonTypeface(Context context) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }
}
