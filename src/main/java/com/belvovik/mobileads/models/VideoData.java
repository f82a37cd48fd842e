/*
 * Describes the playable linear video of a VAST ad: duration and skip offset in milliseconds,
 * candidate media files, tracking events and click tracking. VastTagData fills VideoBuilder with
 * raw strings and lists during parsing, then converts and checks them before calling the
 * constructor. The object is passed between components as a Parcel.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VideoData implements Parcelable {
    public static final Parcelable.Creator<VideoData> CREATOR = new Parcelable.Creator<VideoData>() {
        @Override
        public VideoData createFromParcel(Parcel parcel) {
            return new VideoData(parcel);
        }

        @Override
        public VideoData[] newArray(int size) {
            return new VideoData[size];
        }
    };
    public final int duration;
    /**
     * -1 when the ad has no skipoffset.
     */
    public final int skipOffset;
    /**
     * Non-null and sorted when built by VastTagData.
     */
    public final MediaSourceData[] mediaSources;
    public final TrackingEvent[] trackingEvents;
    public final VideoClickTracking clickTracking;

    public VideoData(int duration, int skipOffset, MediaSourceData[] mediaSources, TrackingEvent[] trackingEvents, VideoClickTracking clickTracking) {
        this.duration = duration;
        this.skipOffset = skipOffset;
        this.mediaSources = mediaSources;
        this.trackingEvents = trackingEvents;
        this.clickTracking = clickTracking;
    }

    /**
     * Typed arrays are written without per-element class names and read back with each type's
     * CREATOR. The order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.duration);
        parcel.writeInt(this.skipOffset);
        parcel.writeTypedArray(this.mediaSources, flags);
        parcel.writeTypedArray(this.trackingEvents, flags);
        parcel.writeParcelable(this.clickTracking, flags);
    }

    protected VideoData(Parcel parcel) {
        this.duration = parcel.readInt();
        this.skipOffset = parcel.readInt();
        this.mediaSources = parcel.createTypedArray(MediaSourceData.CREATOR);
        this.trackingEvents = parcel.createTypedArray(TrackingEvent.CREATOR);
        this.clickTracking = parcel.readParcelable(VideoClickTracking.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Raw values collected while parsing. duration and skipOffset stay as text until VastTagData
     * converts them.
     */
    public static final class VideoBuilder {
        String duration;
        String skipOffset;
        List<MediaSourceData> mediaFiles = new ArrayList<>();
        List<TrackingEvent> trackingEvents = new ArrayList<>();
        VideoClickTracking.ClickTrackingBuilder clickTracking = new VideoClickTracking.ClickTrackingBuilder();
    }
}
