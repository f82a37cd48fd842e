/*
 * Wraps one HTML string as an ad payload. getType reports this class so that load callbacks can
 * check which payload arrived. The Parcel form holds just that single string.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvovik.mobileads.AdType;

import java.lang.reflect.Type;

public class HtmlPageData implements AdType, Parcelable {

    /**
     * Can be null. writeString and readString carry null through a Parcel unchanged.
     */
    public final String html;

    public HtmlPageData(String htmlContent) {
        this.html = htmlContent;
    }

    public HtmlPageData(Parcel in) {
        html = in.readString();
    }

    @Override
    public Type getType() {
        // Returns the concrete class, so a check such as ad.getType() != HtmlPageData.class tells
        // this payload apart from BannerData.
        return HtmlPageData.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(html);
    }

    public static final Creator<HtmlPageData> CREATOR = new Creator<HtmlPageData>() {
        @Override
        public HtmlPageData createFromParcel(Parcel in) {
            return new HtmlPageData(in);
        }

        @Override
        public HtmlPageData[] newArray(int size) {
            return new HtmlPageData[size];
        }
    };
}
