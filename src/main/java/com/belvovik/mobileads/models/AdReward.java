/*
 * Holds the reward settings of a rewarded video ad, which parse reads from the child elements of
 * an Extension XML element. It can also be rebuilt from a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order. toBelvovikReward hands on the currency, the amount
 * and the image, and leaves the three on/off flags behind.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvovik.mobileads.XmlHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdReward implements Parcelable {

    public final boolean rewardedVideoOn;
    public final String virtualCurrency;
    /**
     * Stays -1 when the XML has no RewardPerView element, so -1 marks a missing amount rather than
     * a real one.
     */
    public final int rewardPerView;
    public final String virtualCurrencyImage;
    public final boolean preRollMessageOn;
    public final boolean postRollMessageOn;

    public static final Creator<AdReward> CREATOR = new Creator<AdReward>() {
        @Override
        public AdReward createFromParcel(Parcel in) {
            return new AdReward(in);
        }

        @Override
        public AdReward[] newArray(int size) {
            return new AdReward[size];
        }
    };



    /**
     * Reached only from parse, so outside code can get an instance only by parsing XML or by
     * unparcelling.
     */
    private AdReward(boolean rewardedVideoOn,
                     String virtualCurrency,
                     int rewardPerView,
                     String virtualCurrencyImage,
                     boolean preRollMessageOn,
                     boolean postRollMessageOn) {
        this.rewardedVideoOn = rewardedVideoOn;
        this.virtualCurrency = virtualCurrency;
        this.rewardPerView = rewardPerView;
        this.virtualCurrencyImage = virtualCurrencyImage;
        this.preRollMessageOn = preRollMessageOn;
        this.postRollMessageOn = postRollMessageOn;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Each boolean is one byte, and any nonzero
     * byte counts as true.
     */
    protected AdReward(Parcel in) {
        rewardedVideoOn = in.readByte() != 0;
        virtualCurrency = in.readString();
        rewardPerView = in.readInt();
        virtualCurrencyImage = in.readString();
        preRollMessageOn = in.readByte() != 0;
        postRollMessageOn = in.readByte() != 0;
    }

    /**
     * Elements that are absent keep their defaults of false, null or -1. When an element appears
     * twice, the last one wins. Text and other non-start events between the children are passed
     * over. Unknown children are handed to XmlHelper.skip, so that their content is not taken for
     * a known tag.
     */
    public static AdReward parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        boolean rewardedVideoOn = false;
        String virtualCurrency = null;
        int rewardPerView = -1;
        String virtualCurrencyImage = null;
        boolean preRollMessageOn = false;
        boolean postRollMessageOn = false;

        // XmlPullParser.require throws XmlPullParserException unless the current event is a start
        // tag named Extension. The null namespace accepts any namespace.
        parser.require(XmlPullParser.START_TAG, null, "Extension");
        // The loop stops at the first end tag that next returns. The XmlHelper readers are relied
        // on to consume each child through its own end tag, so that this end tag is the one that
        // closes Extension.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals("RewardedVideoOn")) {
                rewardedVideoOn = XmlHelper.readBoolean(parser, tagName);
            } else if (tagName.equals("VirtualCurrency")) {
                virtualCurrency = XmlHelper.readText(parser, tagName);
            } else if (tagName.equals("RewardPerView")) {
                rewardPerView = XmlHelper.readInt(parser, tagName);
            } else if (tagName.equals("VirtualCurrencyImage")) {
                virtualCurrencyImage = XmlHelper.readText(parser, tagName);
            } else if (tagName.equals("PreRollMessageOn")) {
                preRollMessageOn = XmlHelper.readBoolean(parser, tagName);
            } else if (tagName.equals("PostRollMessageOn")) {
                postRollMessageOn = XmlHelper.readBoolean(parser, tagName);
            } else {
                XmlHelper.skip(parser);
            }
        }
        return new AdReward(rewardedVideoOn, virtualCurrency, rewardPerView, virtualCurrencyImage, preRollMessageOn, postRollMessageOn);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as bytes 1 or 0 because Parcel is written here without a boolean
        // method. The write order mirrors the Parcel constructor.
        dest.writeByte((byte) (rewardedVideoOn ? 1 : 0));
        dest.writeString(virtualCurrency);
        dest.writeInt(rewardPerView);
        dest.writeString(virtualCurrencyImage);
        dest.writeByte((byte) (preRollMessageOn ? 1 : 0));
        dest.writeByte((byte) (postRollMessageOn ? 1 : 0));
    }

    public final BelvovikReward toBelvovikReward() {
        return new BelvovikReward(virtualCurrency, rewardPerView, virtualCurrencyImage);
    }
}
