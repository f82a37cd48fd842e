package com.belvovik.mobileads;

import android.content.Context;

/**
 * Library entry point. Holds the application context, the test mode flag and the ad server
 * address that every ad request goes to.
 */
public final class Belvovik {
    private static Context context;
    private static boolean testMode = false;
    private static String serverUrl = "https://ads.belvovik.com/ad";

    private Belvovik() {
    }

    /**
     * Keeps the application context, so any Context may be passed.
     */
    public static void initialize(Context context) {
        Belvovik.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean testMode) {
        Belvovik.testMode = testMode;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /**
     * Points ad requests at another ad server, for example one on this machine.
     */
    public static void setServerUrl(String serverUrl) {
        Belvovik.serverUrl = serverUrl;
    }
}
