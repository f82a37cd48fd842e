/*
 * Describes an end card for a video ad. It holds companion ids, a size, a static, iframe or HTML
 * resource, alt text, a click-through URL, tracking URLs and tracking events, and it can be copied
 * through a Parcel. StaticResource is built straight from a StaticResource XML element and rejects
 * an empty URL. Builder only gathers mutable field values, with empty lists and boxed numbers as
 * its starting state.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belvovik.mobileads.XmlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EndCardData implements Parcelable {

    /**
     * Kept as a boxed Integer[] so that it can go through writeSerializable and readSerializable.
     * Arrays of Integer are Serializable.
     */
    public final Integer[] companionIds;
    public final int width;
    public final int height;
    public final StaticResource staticResource;
    public final String iframeResource;
    public final String htmlResource;
    public final String altText;
    public final String clickThroughUrl;
    public final String[] trackingUrls;
    public final TrackingEvent[] trackingEvents;

    public EndCardData(Integer[] companionIds,
                       int width, int height,
                       StaticResource staticResource,
                       String iframeResource,
                       String htmlResource,
                       String altText,
                       String clickThroughUrl,
                       String[] trackingUrls,
                       TrackingEvent[] trackingEvents) {
        this.companionIds = companionIds;
        this.width = width;
        this.height = height;
        this.staticResource = staticResource;
        this.iframeResource = iframeResource;
        this.htmlResource = htmlResource;
        this.altText = altText;
        this.clickThroughUrl = clickThroughUrl;
        this.trackingUrls = trackingUrls;
        this.trackingEvents = trackingEvents;
    }

    protected EndCardData(Parcel in) {
        // readSerializable returns an Object, so the value is cast back. A null array written
        // earlier comes back as null.
        companionIds = (Integer[]) in.readSerializable();
        width = in.readInt();
        height = in.readInt();
        staticResource = in.readParcelable(StaticResource.class.getClassLoader());
        iframeResource = in.readString();
        htmlResource = in.readString();
        altText = in.readString();
        clickThroughUrl = in.readString();
        // createStringArray and createTypedArray pair with writeStringArray and writeTypedArray
        // further down, so null arrays come back as null.
        trackingUrls = in.createStringArray();
        trackingEvents = in.createTypedArray(TrackingEvent.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order means changing the Parcel constructor too, or every later field will
        // be read from the wrong place.
        dest.writeSerializable(companionIds);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeParcelable(staticResource, flags);
        dest.writeString(iframeResource);
        dest.writeString(htmlResource);
        dest.writeString(altText);
        dest.writeString(clickThroughUrl);
        dest.writeStringArray(trackingUrls);
        dest.writeTypedArray(trackingEvents, flags);
    }

    public static class StaticResource implements Parcelable {
        public final String creativeType;
        public final String resourceUrl;

        /**
         * The parser must be on a StaticResource start tag. creativeType is read while the parser
         * is still on that start tag, because XmlPullParser exposes attributes only there.
         */
        public StaticResource(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "StaticResource");
            creativeType = XmlHelper.readAttribute(parser, "creativeType");
            resourceUrl = XmlHelper.readText(parser, "StaticResource");

            // A null or empty URL throws IllegalStateException, so no StaticResource without a
            // resource is ever built from XML.
            if (TextUtils.isEmpty(resourceUrl)) {
                throw new IllegalStateException("Error parsing CompanionAd tag: companion ad static resource not found");
            }
        }

        protected StaticResource(Parcel in) {
            creativeType = in.readString();
            resourceUrl = in.readString();
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(creativeType);
            dest.writeString(resourceUrl);
        }

        public static final Creator<StaticResource> CREATOR = new Creator<StaticResource>() {
            @Override
            public StaticResource createFromParcel(Parcel in) {
                return new StaticResource(in);
            }

            @Override
            public StaticResource[] newArray(int size) {
                return new StaticResource[size];
            }
        };
    }

    /**
     * width and height are boxed so they can stay null until set. The three lists start empty
     * rather than null.
     */
    public static final class Builder {
        List<Integer> companionIdList = new ArrayList<>();

        Integer width;

        Integer height;

        StaticResource staticResource;

        String iframeResource;

        String htmlResource;

        String altText;

        String clickThroughUrl;

        List<String> trackingUrlList = new ArrayList<>();

        List<TrackingEvent> trackingEventList = new ArrayList<>();
    }

    public static final Creator<EndCardData> CREATOR = new Creator<EndCardData>() {
        @Override
        public EndCardData createFromParcel(Parcel in) {
            return new EndCardData(in);
        }

        @Override
        public EndCardData[] newArray(int size) {
            return new EndCardData[size];
        }
    };
}
