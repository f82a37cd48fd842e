/*
 * Initializes the Belvovik SDK once, behind a static flag that the banner, interstitial and
 * rewarded adapters all check before creating ads.
 */
package com.belvovik.mobileads.admobadapter;

import android.content.Context;

import com.belvovik.mobileads.Belvovik;

public class BelvovikAdmobAdapter {
    private static boolean isInit = false;

    public static void init(Context context) {
        if (!BelvovikAdmobAdapter.isInit){
            Belvovik.initialize(context);
            isInit = true;
        }
    }
}
