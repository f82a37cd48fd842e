// Stand-in for Google's Mobile Ads SDK (only the members the Belvovik adapters call).
package com.google.android.gms.ads;

public class AdSize {
}
