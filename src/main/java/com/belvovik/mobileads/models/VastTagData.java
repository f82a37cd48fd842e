/*
 * Parses a VAST XML ad tag into an immutable, parcelable ad description. parse creates a pull
 * parser and walks the VAST root. The Wrapper or InLine content of each Ad is read by
 * VastBuilder.parseAd into one shared VastBuilder, which collects ad systems, titles, impressions,
 * errors, linear video data, companion end-card data and a reward extension. When an Ad names a
 * VASTAdTagURI, that document is fetched and parsed recursively into the same builder, so lists
 * grow across the chain while single fields keep the last value read. The builder is then turned
 * into arrays, durations become milliseconds, empty click data collapses to null, and the result
 * must hold a usable video before it is returned.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;

import com.belvovik.mobileads.AdType;
import com.belvovik.mobileads.FileUtils;
import com.belvovik.mobileads.XmlHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the merged result of a VAST document and any wrapped documents it points to. Array fields
 * collect one entry per matching element or document across the whole chain, in reading order.
 */
public class VastTagData implements AdType {
    /**
     * Rebuilds instances through the protected Parcel constructor, as Android's Parcelable
     * contract requires.
     */
    public static final Parcelable.Creator<VastTagData> CREATOR = new Parcelable.Creator<VastTagData>() {
        @Override
        public VastTagData createFromParcel(Parcel parcel) {
            return new VastTagData(parcel);
        }

        @Override
        public VastTagData[] newArray(int size) {
            return new VastTagData[size];
        }
    };
    /**
     * One version attribute per parsed document, outermost first.
     */
    public final String[] versions;
    public final String[] adSystems;
    /**
     * One id per Ad element across all documents.
     */
    public final String[] adIds;
    /**
     * adTitle, description and advertiser hold the last value read, so a wrapped document replaces
     * the wrapper's value.
     */
    public final String adTitle;
    public final String description;
    public final String advertiser;
    public final String[] impressions;
    public final String[] errors;
    /**
     * Always set by parse, which throws rather than return an instance without video.
     */
    public final VideoData videoData;
    /**
     * Null when no companion supplied a static resource URL, iframe content or HTML content.
     */
    public final EndCardData endCard;
    /**
     * Null unless an Extension named RewardedVideo was read.
     */
    public final AdReward reward;



    /**
     * Used only by parseInternal; the arrays are stored as passed, without copying.
     */
    private VastTagData(String[] adVersions, String[] adSystems, String[] adIds, String adTitle, String description,
            String advertiser, String[] impressions, String[] adErrors,
            VideoData videoData, EndCardData endCardData, AdReward reward) {
        this.versions = adVersions;
        this.adSystems = adSystems;
        this.adIds = adIds;
        this.adTitle = adTitle;
        this.description = description;
        this.advertiser = advertiser;
        this.impressions = impressions;
        this.errors = adErrors;
        this.videoData = videoData;
        this.endCard = endCardData;
        this.reward = reward;
    }

    /**
     * Parses a complete VAST document string. It may block on network I/O when the document is a
     * wrapper, because the wrapped tag is fetched with URL.openStream. It throws
     * XmlPullParserException or IOException for malformed XML or fetch failures,
     * IllegalStateException when no usable video results, and NumberFormatException for
     * non-numeric durations.
     */
    public static VastTagData parse(String vastAdTag) throws XmlPullParserException, IOException {
        return parseInternal(vastAdTag, null, null);
    }

    /**
     * Parses one document into vastBuilder and recurses when it is a wrapper. parser and builder
     * are null on the first call and are passed down, so nested documents reuse them. It returns a
     * VastTagData built from everything accumulated so far.
     */
    private static VastTagData parseInternal(String vastAdTag, XmlPullParser xmlPullParser, VastBuilder vastBuilder) throws XmlPullParserException, IOException {
        if (xmlPullParser == null) {
            xmlPullParser = Xml.newPullParser();
            // With namespace processing off, tag names are matched by their raw text, including
            // any prefix.
            xmlPullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        }

        // setInput resets the parser, which lets a recursive call reuse the same instance for a
        // new document.
        xmlPullParser.setInput(new StringReader(vastAdTag));
        // nextTag skips leading whitespace and stops on the first tag.
        xmlPullParser.nextTag();
        // The root must be VAST, otherwise this throws.
        xmlPullParser.require(XmlPullParser.START_TAG, null, "VAST");
        if (vastBuilder == null) {
            vastBuilder = new VastBuilder();
        }

        // One version entry is added per document, so a chain of two documents yields two
        // versions.
        vastBuilder.versions.add(XmlHelper.readAttribute(xmlPullParser, "version"));
        // Holds the VASTAdTagURI of the last Ad read. A later Ad without one sets it back to null.
        String wrapperTagUrl = null;

        // Children are consumed fully by readText, parseAd or skip, so the first END_TAG seen
        // here closes VAST.
        while(xmlPullParser.next() != XmlPullParser.END_TAG) {
            // Text and other events between children are ignored.
            if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                String tagName = xmlPullParser.getName();
                // Error elements directly under VAST are merged with those found inside Ads.
                if (tagName.equalsIgnoreCase("Error")) {
                    vastBuilder.errors.add(XmlHelper.readText(xmlPullParser, tagName));
                } else if (tagName.equalsIgnoreCase("Ad")) {
                    vastBuilder.adIds.add(XmlHelper.readAttribute(xmlPullParser, "id"));
                    // Moves onto the Ad's first child element, which parseAd requires to be
                    // Wrapper or InLine.
                    xmlPullParser.nextTag();
                    wrapperTagUrl = vastBuilder.parseAd(xmlPullParser);
                } else {
                    // Any other child of VAST is skipped with its whole subtree.
                    XmlHelper.skip(xmlPullParser);
                }
            }
        }

        // The document at a wrapper's VASTAdTagURI is fetched and parsed into the same builder
        if (wrapperTagUrl != null) {
            ByteArrayOutputStream wrappedTag = new ByteArrayOutputStream();
            // Opens the wrapped tag's URL and copies the whole response into memory before
            // decoding it as UTF-8.
            FileUtils.copy(new URL(wrapperTagUrl).openStream(), wrappedTag);
            // The nested call's return value is discarded, and this call builds the result from
            // the shared builder, which by then holds both documents. The nested call still runs
            // every check below on the merged data, so its exceptions propagate from here.
            parseInternal(wrappedTag.toString("UTF-8"), xmlPullParser, vastBuilder);
        }

        // Lists become arrays, and an empty list gives an empty array, not null.
        String[] versions = vastBuilder.versions.toArray(new String[vastBuilder.versions.size()]);
        String[] adSystems = vastBuilder.adSystems.toArray(new String[vastBuilder.adSystems.size()]);
        String[] adIds = vastBuilder.adIds.toArray(new String[vastBuilder.adIds.size()]);
        String adTitle = vastBuilder.adTitle;
        String description = vastBuilder.description;
        String advertiser = vastBuilder.advertiser;
        String[] impressions = vastBuilder.impressions.toArray(new String[vastBuilder.impressions.size()]);
        String[] errors = vastBuilder.errors.toArray(new String[vastBuilder.errors.size()]);
        VideoData.VideoBuilder videoBuilder = vastBuilder.videoBuilder;
        // -1 marks a missing Duration, which then fails the duration > 1 check below.
        int duration = -1;
        if (videoBuilder.duration != null) {
            duration = parseDuration(videoBuilder.duration);
        }

        int skipOffset = -1;
        // -1 means no skip offset. For example, duration 20000 with skipoffset "25%" gives 20000 *
        // 25 / 100 = 5000 ms, and "00:00:05" gives 5000 ms. Multiplying before dividing keeps the
        // integer result exact for whole percentages.
        if (videoBuilder.skipOffset != null) {
            // skipoffset is a share of the duration, such as "25%", or uses the same form as
            // Duration, or parseDuration throws.
            skipOffset = videoBuilder.skipOffset.endsWith("%")
                    ? duration * Integer.parseInt(videoBuilder.skipOffset.replace("%", "").trim()) / 100
                    : parseDuration(videoBuilder.skipOffset);
        }

        MediaSourceData[] mediaSources = videoBuilder.mediaFiles.toArray(new MediaSourceData[videoBuilder.mediaFiles.size()]);
        TrackingEvent[] trackingEvents = videoBuilder.trackingEvents.toArray(new TrackingEvent[videoBuilder.trackingEvents.size()]);
        VideoClickTracking.ClickTrackingBuilder clickBuilder = videoBuilder.clickTracking;
        String clickThrough = clickBuilder.clickThrough;
        // The arrays are sized from the lists, so toArray fills them in place.
        String[] clickTrackings = new String[clickBuilder.clickTrackings.size()];
        String[] customClicks = new String[clickBuilder.customClicks.size()];
        clickTrackings = clickBuilder.clickTrackings.toArray(clickTrackings);
        customClicks = clickBuilder.customClicks.toArray(customClicks);
        // An empty click-through URL and empty click lists are set to null, so consumers only need
        // to test for null.
        if (TextUtils.isEmpty(clickThrough)) {
            clickThrough = null;
        }


        if (clickTrackings.length == 0) {
            clickTrackings = null;
        }

        if (customClicks.length == 0) {
            customClicks = null;
        }

        VideoClickTracking clickTracking;
        // The whole click tracking object is null when none of its three parts has content.
        if (clickThrough == null && clickTrackings == null && customClicks == null) {
            clickTracking = null;
        } else {
            clickTracking = new VideoClickTracking(clickThrough, clickTrackings, customClicks);
        }

        // toArray never returns null, so only the empty case applies here.
        if (mediaSources != null && mediaSources.length == 0) {
            mediaSources = null;
        }

        // A video is built only when the duration exceeds 1 ms and at least one MediaFile was
        // read. Otherwise the else branch throws.
        if (duration > 1 && mediaSources != null) {
            // Sorts in place by MediaSourceData's natural ordering, so MediaSourceData must be
            // Comparable or Arrays.sort throws ClassCastException.
            Arrays.sort(mediaSources);
            VideoData videoData = new VideoData(duration, skipOffset, mediaSources, trackingEvents, clickTracking);
            EndCardData.Builder endCardBuilder = vastBuilder.endCardBuilder;
            // Companion ids from every Companion read, in reading order.
            Integer[] companionIds = endCardBuilder.companionIdList.toArray(new Integer[endCardBuilder.companionIdList.size()]);
            String[] trackingUrls = endCardBuilder.trackingUrlList.toArray(new String[endCardBuilder.trackingUrlList.size()]);
            TrackingEvent[] endCardEvents = endCardBuilder.trackingEventList.toArray(new TrackingEvent[endCardBuilder.trackingEventList.size()]);
            EndCardData endCard;
            // An end card is built if the static resource has a URL. Without one, it is still
            // built if iframeResource or htmlResource is non-empty.
            if (endCardBuilder.staticResource == null || TextUtils.isEmpty(endCardBuilder.staticResource.resourceUrl)) {
                if (TextUtils.isEmpty(endCardBuilder.iframeResource) && TextUtils.isEmpty(endCardBuilder.htmlResource)) {
                    endCard = null;
                } else {
                    // Without a static URL, the end card carries whatever iframe or HTML content
                    // was read.
                    endCard = new EndCardData(companionIds, endCardBuilder.width, endCardBuilder.height, endCardBuilder.staticResource, endCardBuilder.iframeResource, endCardBuilder.htmlResource, endCardBuilder.altText, endCardBuilder.clickThroughUrl, trackingUrls, endCardEvents);
                }
            } else {
                endCard = new EndCardData(companionIds, endCardBuilder.width, endCardBuilder.height, endCardBuilder.staticResource, endCardBuilder.iframeResource, endCardBuilder.htmlResource, endCardBuilder.altText, endCardBuilder.clickThroughUrl, trackingUrls, endCardEvents);
            }

            // Null unless a RewardedVideo extension was read.
            AdReward reward = vastBuilder.reward;
            if (videoData.mediaSources == null) {
                throw new IllegalStateException("Empty video file information");
            } else {
                return new VastTagData(versions, adSystems, adIds, adTitle, description, advertiser, impressions, errors, videoData, endCard, reward);
            }
        } else {
            // Reached when Duration was missing, parsed to 1 ms or less, or no MediaFile was read.
            throw new IllegalStateException("Error parsing Linear tag: all companion ad info is empty");
        }
    }

    /**
     * No file descriptors are written, so this returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back, so adding or
     * reordering a field must change both. Null strings and arrays are written as null markers and
     * come back as null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStringArray(this.versions);
        parcel.writeStringArray(this.adSystems);
        parcel.writeStringArray(this.adIds);
        parcel.writeString(this.adTitle);
        parcel.writeString(this.description);
        parcel.writeString(this.advertiser);
        parcel.writeStringArray(this.impressions);
        parcel.writeStringArray(this.errors);
        parcel.writeParcelable(this.videoData, flags);
        parcel.writeParcelable(this.endCard, flags);
        parcel.writeParcelable(this.reward, flags);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Nested Parcelables are loaded with their
     * own classes' class loaders.
     */
    protected VastTagData(Parcel parcel) {
        this.versions = parcel.createStringArray();
        this.adSystems = parcel.createStringArray();
        this.adIds = parcel.createStringArray();
        this.adTitle = parcel.readString();
        this.description = parcel.readString();
        this.advertiser = parcel.readString();
        this.impressions = parcel.createStringArray();
        this.errors = parcel.createStringArray();
        this.videoData = parcel.readParcelable(VideoData.class.getClassLoader());
        this.endCard = parcel.readParcelable(EndCardData.class.getClassLoader());
        this.reward = parcel.readParcelable(AdReward.class.getClassLoader());
    }

    /**
     * Reports the concrete ad class through the AdType interface.
     */
    @Override
    public final Type getType() {
        return VastTagData.class;
    }

    /**
     * True only when a reward extension was parsed and its rewardedVideoOn flag is set.
     */
    public final boolean hasReward() {
        return this.reward != null && this.reward.rewardedVideoOn;
    }

    // Converts "HH:MM:SS", "HH:MM:SS.mmm" or "HH:MM:SS:mmm" into milliseconds
    private static int parseDuration(String length) {
        // Worked number: "00:01:30" gives ((0*60+1)*60+30)*1000 = 90000. "00:00:05.250" gives
        // 5000+250 = 5250, because the fourth field is added as plain milliseconds. A non-numeric
        // field throws NumberFormatException.
        String[] duration = length.split("[:.]");
        if (duration != null && duration.length >= 3 && duration.length <= 4) {
            // Hours become minutes, minutes become seconds, then seconds become milliseconds.
            // Totals above Integer.MAX_VALUE milliseconds, about 596 hours, wrap around in int
            // arithmetic.
            int durationInt = Integer.parseInt(duration[0]) * 60;
            durationInt = (durationInt + Integer.parseInt(duration[1])) * 60;
            durationInt = (durationInt + Integer.parseInt(duration[2])) * 1000;
            if (duration.length > 3) {
                durationInt += Integer.parseInt(duration[3]);
            }

            return durationInt;
        } else {
            // Reached when the string splits into fewer than three or more than four fields, such
            // as "01:30".
            throw new IllegalStateException("Wrong number of arguments - expecting 3-4 numbers separated with ':'");
        }
    }

    /**
     * A mutable accumulator shared by every document in a wrapper chain. Lists append, while
     * single fields take the last value read. The fields are package-private so parseInternal can
     * read them directly.
     */
    public static final class VastBuilder {
        List<String> versions = new ArrayList<>();
        List<String> adSystems = new ArrayList<>();
        List<String> adIds = new ArrayList<>();
        String adTitle;
        String description;
        String advertiser;
        List<String> impressions = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        /**
         * One video builder and one end-card builder serve all Ads and wrapped documents, so their
         * content is merged rather than kept per Ad.
         */
        VideoData.VideoBuilder videoBuilder = new VideoData.VideoBuilder();
        EndCardData.Builder endCardBuilder = new EndCardData.Builder();
        AdReward reward;

        /**
         * The parser must be on a Wrapper or InLine start tag, matched case-sensitively, or this
         * throws XmlPullParserException. It reads children up to that element's end tag and
         * returns the VASTAdTagURI text, or null when none was present.
         */
        public final String parseAd(XmlPullParser parser) throws XmlPullParserException, IOException {
            boolean startTag = parser.getEventType() == XmlPullParser.START_TAG;
            String parentTagName = parser.getName();
            boolean validParentName = parentTagName != null && (parentTagName.equals("Wrapper") || parentTagName.equals("InLine"));
            if(startTag && validParentName) {
                String adTagUri = null;

                while(parser.next() != XmlPullParser.END_TAG) {
                    if(parser.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if(tagName.equalsIgnoreCase("AdSystem")) {
                            this.adSystems.add(XmlHelper.readText(parser, tagName));
                        } else if(tagName.equalsIgnoreCase("AdTitle")) {
                            // Overwritten by each AdTitle read, so a wrapped document replaces the
                            // wrapper's title. Description and Advertiser below behave the same
                            // way.
                            this.adTitle = XmlHelper.readText(parser, tagName);
                        } else if(tagName.equalsIgnoreCase("Description")) {
                            this.description = XmlHelper.readText(parser, tagName);
                        } else if(tagName.equalsIgnoreCase("Advertiser")) {
                            this.advertiser = XmlHelper.readText(parser, tagName);
                        } else if (tagName.equalsIgnoreCase("Error")) {
                            this.errors.add(XmlHelper.readText(parser, tagName));
                        } else if (tagName.equalsIgnoreCase("Impression")) {
                            this.impressions.add(XmlHelper.readText(parser, tagName));
                        } else if (tagName.equalsIgnoreCase("VASTAdTagURI")) {
                            adTagUri = XmlHelper.readText(parser, tagName);
                            // An empty URI throws instead of returning null, which would end the
                            // wrapper chain without notice.
                            if (TextUtils.isEmpty(adTagUri)) {
                                throw new IllegalStateException("Empty " + tagName);
                            }
                        } else if (tagName.equalsIgnoreCase("Creatives")) {
                            // parseCreatives leaves the parser on Creatives' end tag, so this loop
                            // resumes from there.
                            this.parseCreatives(parser);
                        } else if (tagName.equalsIgnoreCase("Extensions")) {
                            this.parseExtensions(parser);
                        } else {
                            XmlHelper.skip(parser);
                        }
                    }
                }

                return adTagUri;
            } else {
                throw new XmlPullParserException("expected START_TAG of 'Wrapper' or 'InLine'");
            }
        }

        /**
         * Reads each Creative in turn.
         */
        private void parseCreatives(XmlPullParser parser) throws IOException, XmlPullParserException {
            // The parser must be on the Creatives start tag. nextTag moves to the first Creative,
            // or straight to the end tag when Creatives is empty, in which case the loop never
            // runs.
            parser.require(XmlPullParser.START_TAG, null, "Creatives");
            parser.nextTag();
            while(parser.getEventType() != XmlPullParser.END_TAG) {
                // Every child of Creatives must be a Creative element, or require throws.
                parser.require(XmlPullParser.START_TAG, null, "Creative");
                String tagName;
                while(parser.next() != XmlPullParser.END_TAG) {
                    if(parser.getEventType() == XmlPullParser.START_TAG) {
                        tagName = parser.getName();
                        if(tagName.equalsIgnoreCase("Linear")) {
                            VideoData.VideoBuilder video = this.videoBuilder;
                            parser.require(XmlPullParser.START_TAG, null, "Linear");
                            // Each Linear overwrites the skip offset, so the last Linear read
                            // decides, including one from a wrapped document.
                            video.skipOffset = XmlHelper.readAttribute(parser, "skipoffset");
                            while(parser.next() != XmlPullParser.END_TAG) {
                                if(parser.getEventType() == XmlPullParser.START_TAG) {
                                    String linearName = parser.getName();
                                    if(linearName.equalsIgnoreCase("Duration")) {
                                        // Kept as raw text here; parseInternal converts it to
                                        // milliseconds.
                                        video.duration = XmlHelper.readText(parser, linearName);
                                    } else if(linearName.equalsIgnoreCase("TrackingEvents")) {
                                        // Tracking events from every Linear in the chain are
                                        // appended.
                                        List<TrackingEvent> events = XmlHelper.readElements(parser, "Tracking", TrackingEvent.class);
                                        if(events != null) {
                                            video.trackingEvents.addAll(events);
                                        }
                                    } else if(linearName.equalsIgnoreCase("MediaFiles")) {
                                        // Replaces the list rather than appending, so only the
                                        // last MediaFiles element read survives.
                                        video.mediaFiles = XmlHelper.readElements(parser, "MediaFile", MediaSourceData.class);
                                    } else if(linearName.equalsIgnoreCase("VideoClicks")) {
                                        VideoClickTracking.ClickTrackingBuilder clicks = video.clickTracking;
                                        parser.require(XmlPullParser.START_TAG, null, "VideoClicks");
                                        while(parser.next() != XmlPullParser.END_TAG) {
                                            if(parser.getEventType() == XmlPullParser.START_TAG) {
                                                String clickName = parser.getName();
                                                if(clickName.equalsIgnoreCase("ClickThrough")) {
                                                    // The last ClickThrough read wins, while
                                                    // ClickTracking and CustomClick URLs below
                                                    // accumulate.
                                                    clicks.clickThrough = XmlHelper.readText(parser, clickName);
                                                } else if(clickName.equalsIgnoreCase("ClickTracking")) {
                                                    String clickUrl = XmlHelper.readText(parser, clickName);
                                                    clicks.clickTrackings.add(clickUrl);
                                                } else if(clickName.equalsIgnoreCase("CustomClick")) {
                                                    String clickUrl = XmlHelper.readText(parser, clickName);
                                                    clicks.customClicks.add(clickUrl);
                                                } else {
                                                    XmlHelper.skip(parser);
                                                }
                                            }
                                        }
                                    } else {
                                        XmlHelper.skip(parser);
                                    }
                                }
                            }
                        } else if(tagName.equalsIgnoreCase("CompanionAds")) {
                            // Each Companion is read in turn.
                            parser.nextTag();
                            // All companions write into the one end-card builder.
                            EndCardData.Builder companion = this.endCardBuilder;
                            while(parser.getEventType() != XmlPullParser.END_TAG) {
                                parser.require(XmlPullParser.START_TAG, null, "Companion");
                                // Width and height are overwritten by each Companion read.
                                companion.companionIdList.add(Integer.valueOf(XmlHelper.readIntAttribute(parser, "id")));
                                companion.width = XmlHelper.readIntAttribute(parser, "width");
                                companion.height = XmlHelper.readIntAttribute(parser, "height");
                                while(parser.next() != XmlPullParser.END_TAG) {
                                    if(parser.getEventType() == XmlPullParser.START_TAG) {
                                        String companionName = parser.getName();
                                        if(companionName.equalsIgnoreCase("CompanionClickTracking")) {
                                            // CompanionClickTracking URLs and tracking events
                                            // accumulate over all companions.
                                            companion.trackingUrlList.add(XmlHelper.readText(parser, companionName));
                                        } else if(companionName.equalsIgnoreCase("TrackingEvents")) {
                                            List<TrackingEvent> events = XmlHelper.readElements(parser, "Tracking", TrackingEvent.class);
                                            if(events != null) {
                                                companion.trackingEventList.addAll(events);
                                            }
                                        } else if(companionName.equalsIgnoreCase("StaticResource")) {
                                            // The resource, alt text and click-through fields are
                                            // replaced by each Companion that carries them, so the
                                            // last such Companion decides what the end card shows.
                                            companion.staticResource = new EndCardData.StaticResource(parser);
                                        } else if(companionName.equalsIgnoreCase("IFrameResource")) {
                                            companion.iframeResource = XmlHelper.readText(parser, companionName);
                                        } else if(companionName.equalsIgnoreCase("HTMLResource")) {
                                            companion.htmlResource = XmlHelper.readText(parser, companionName);
                                        } else if(companionName.equalsIgnoreCase("AltText")) {
                                            companion.altText = XmlHelper.readText(parser, companionName);
                                        } else if(companionName.equalsIgnoreCase("CompanionClickThrough")) {
                                            companion.clickThroughUrl = XmlHelper.readText(parser, companionName);
                                        } else {
                                            XmlHelper.skip(parser);
                                        }
                                    }
                                }
                                // Confirms the Companion is fully read. nextTag then moves to the
                                // next Companion or to the CompanionAds end tag, which ends the
                                // loop.
                                parser.require(XmlPullParser.END_TAG, null, "Companion");
                                parser.nextTag();
                            }
                            // This require keeps the parser on CompanionAds' end tag, so the
                            // Creative loop continues from there.
                            parser.require(XmlPullParser.END_TAG, null, "CompanionAds");
                        } else {
                            // Any other child of Creative is skipped whole.
                            XmlHelper.skip(parser);
                        }
                    }
                }

                // Positions the parser on the next Creative or on Creatives' end tag, which the
                // caller's loop relies on.
                parser.require(XmlPullParser.END_TAG, null, "Creative");
                parser.nextTag();
            }

            // Leaves the parser on Creatives' end tag so parseAd's loop resumes from it.
            parser.require(XmlPullParser.END_TAG, null, "Creatives");
        }

        /**
         * The parser must be on the Extensions start tag, and every child element must be an
         * Extension, or require throws. An Extension whose name is RewardedVideo, in any letter
         * case, is parsed into reward, and a later one replaces an earlier one. Other extensions
         * are skipped whole.
         */
        private void parseExtensions(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Extensions");

            while(parser.next() != XmlPullParser.END_TAG) {
                if(parser.getEventType() == XmlPullParser.START_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, "Extension");
                    String name = XmlHelper.readAttribute(parser, "name");
                    if("RewardedVideo".equalsIgnoreCase(name)) {
                        this.reward = AdReward.parse(parser);
                    } else {
                        XmlHelper.skip(parser);
                    }
                }
            }

        }
    }
}
