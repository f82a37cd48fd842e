/*
 * Holds one video rendition's URL and bitrate, built either from a pull parser or from a Parcel,
 * and orders instances by bitrate. The Parcel constructor must read fields in the order
 * writeToParcel writes them: url, then bitrate.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvovik.mobileads.XmlHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One VAST media file, read from &lt;MediaFile bitrate="500" ...&gt;url&lt;/MediaFile&gt;. Sorts by
 * bitrate, lowest first.
 */
public class MediaSourceData implements Parcelable, Comparable<MediaSourceData> {
    public static final Creator<MediaSourceData> CREATOR = new Creator<MediaSourceData>() {
        @Override
        public MediaSourceData createFromParcel(Parcel in) {
            return new MediaSourceData(in);
        }

        @Override
        public MediaSourceData[] newArray(int size) {
            return new MediaSourceData[size];
        }
    };
    public final String url;
    public final int bitrate;

    public MediaSourceData(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "MediaFile");
        // The attribute is read while the parser is still on the start tag, before readText moves
        // it to the end tag; a missing bitrate becomes -1 and so sorts before any real one.
        bitrate = XmlHelper.readIntAttribute(parser, "bitrate");
        url = XmlHelper.readText(parser, "MediaFile");
    }

    protected MediaSourceData(Parcel in) {
        url = in.readString();
        bitrate = in.readInt();
    }

    @Override
    public int compareTo(MediaSourceData other) {
        // Compares instead of subtracting, so values far apart such as -1 and Integer.MAX_VALUE
        // cannot overflow; 300 against 500 gives -1.
        return bitrate < other.bitrate ? -1 : (bitrate == other.bitrate ? 0 : 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(bitrate);
    }
}
