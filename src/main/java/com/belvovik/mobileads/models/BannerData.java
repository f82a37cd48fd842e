/*
 * Carries one banner's content string and its refresh interval as returned by a fetch. getType
 * lets BannerAdAdapter check the loaded type, and Parcel support lets the adapter save and restore
 * it.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvovik.mobileads.AdType;

import java.lang.reflect.Type;

public class BannerData implements AdType, Parcelable {
    public final String content;
    /**
     * BannerAdAdapter passes values of 0 or more to setAutoRefresh, which treats them as seconds.
     * A negative value leaves the current refresh settings alone.
     */
    public final int refreshInterval;

    public BannerData(String content, int refreshInterval) {
        this.content = content;
        this.refreshInterval = refreshInterval;
    }

    /**
     * Reads content, then refreshInterval, in the order writeToParcel writes them.
     */
    public BannerData(Parcel in) {
        content = in.readString();
        refreshInterval = in.readInt();
    }

    @Override
    public Type getType() {
        return BannerData.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeInt(refreshInterval);
    }

    public static final Creator<BannerData> CREATOR = new Creator<BannerData>() {
        @Override
        public BannerData createFromParcel(Parcel in) {
            return new BannerData(in);
        }

        @Override
        public BannerData[] newArray(int size) {
            return new BannerData[size];
        }
    };

}
