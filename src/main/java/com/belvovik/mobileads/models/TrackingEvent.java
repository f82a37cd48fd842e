/*
 * Pairs a tracking URL with its event name, parsed from a pull parser or restored from a Parcel,
 * and maps event names to the integer codes in EventType. The Parcel constructor must read in the
 * write order: event, then url.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvovik.mobileads.XmlHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One VAST tracking URL and the event name it fires on, read from
 * &lt;Tracking event="start"&gt;url&lt;/Tracking&gt;.
 */
public class TrackingEvent implements Parcelable {
    public static final Creator<TrackingEvent> CREATOR = new Creator<TrackingEvent>() {
        @Override
        public TrackingEvent createFromParcel(Parcel in) {
            return new TrackingEvent(in);
        }

        @Override
        public TrackingEvent[] newArray(int size) {
            return new TrackingEvent[size];
        }
    };
    public final String event;
    public final String url;

    public TrackingEvent(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "Tracking");
        // Read on the start tag, before readText moves past it; a missing event attribute leaves
        // event null.
        event = XmlHelper.readAttribute(parser, "event");
        url = XmlHelper.readText(parser, "Tracking");
    }

    protected TrackingEvent(Parcel in) {
        event = in.readString();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(event);
        dest.writeString(url);
    }

    /**
     * Event codes; 0 stands for an event name this player does not track.
     */
    public static final class EventType {
        public static final int START = 1;
        public static final int COMPLETE = 2;
        public static final int MUTE = 3;
        public static final int UNMUTE = 4;
        public static final int PAUSE = 5;
        public static final int RESUME = 6;
        public static final int REWIND = 7;

        /**
         * Order must match the codes above: the name at index i has code i + 1, so start is 1 and
         * rewind is 7.
         */
        private static final String[] NAMES = {"start", "complete", "mute", "unmute", "pause", "resume", "rewind"};

        public static int fromName(String name) {
            for (int i = 0; i < NAMES.length; i++) {
                // Matching ignores case, so START gives 1; equalsIgnoreCase is called on the array
                // entry, so a null name matches nothing and gives 0.
                if (NAMES[i].equalsIgnoreCase(name)) {
                    return i + 1;
                }
            }
            return 0;
        }
    }
}
