/*
 * Carries the click URLs of a linear video: one click-through URL plus arrays of click-tracking
 * and custom-click URLs, each null when VastTagData found none. ClickTrackingBuilder collects the
 * raw values while the XML is read.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VideoClickTracking implements Parcelable {
    public static final Parcelable.Creator<VideoClickTracking> CREATOR = new Parcelable.Creator<VideoClickTracking>() {
        @Override
        public VideoClickTracking createFromParcel(Parcel parcel) {
            return new VideoClickTracking(parcel);
        }

        @Override
        public VideoClickTracking[] newArray(int size) {
            return new VideoClickTracking[size];
        }
    };
    public final String clickThrough;
    public final String[] clickTrackings;
    public final String[] customClicks;

    public VideoClickTracking(String clickThrough, String[] clickTrackings, String[] customClicks) {
        this.clickThrough = clickThrough;
        this.clickTrackings = clickTrackings;
        this.customClicks = customClicks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.clickThrough);
        parcel.writeStringArray(this.clickTrackings);
        parcel.writeStringArray(this.customClicks);
    }

    protected VideoClickTracking(Parcel parcel) {
        this.clickThrough = parcel.readString();
        this.clickTrackings = parcel.createStringArray();
        this.customClicks = parcel.createStringArray();
    }

    /**
     * A mutable collector filled during parsing. The lists start empty and clickThrough starts
     * null until VastTagData converts them.
     */
    public static final class ClickTrackingBuilder {
        String clickThrough = null;
        List<String> clickTrackings = new ArrayList<>();
        List<String> customClicks = new ArrayList<>();
    }
}
