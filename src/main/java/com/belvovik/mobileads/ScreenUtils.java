package com.belvovik.mobileads;

import android.content.Context;
import android.util.TypedValue;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The smallest width and height, in pixels, at which an ad view counts as visible: 10 dp.
     */
    public static float minVisibleSize(Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
    }
}
