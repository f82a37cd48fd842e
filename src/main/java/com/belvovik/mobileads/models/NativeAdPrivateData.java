/*
 * Turns a native ad JSON response into an internal model. parseJson reads the first object of a
 * top-level array, turns HTML in the name and description into plain text, and parses the images
 * into Image entries that are each marked as icon or not. toNativeAdData builds the public
 * NativeAdData from this. It keeps only the name, rating, description, click URL and title, and
 * splits the images into one icon and a list. The fields can also be written to and read back from
 * a Parcel in a fixed order.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.belvovik.mobileads.AdType;
import com.belvovik.mobileads.JsonHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdPrivateData implements AdType {

    public static final Creator<NativeAdPrivateData> CREATOR = new Creator<NativeAdPrivateData>() {
        @Override
        public NativeAdPrivateData createFromParcel(Parcel in) {
            return new NativeAdPrivateData(in);
        }

        @Override
        public NativeAdPrivateData[] newArray(int size) {
            return new NativeAdPrivateData[size];
        }
    };
    public final String title;
    public final String clickUrl;
    public final String description;
    public final String[] impressionUrls;
    public final String name;
    public final double rating;
    public final int ratingPc;
    public final boolean showRating;
    public final Image[] images;
    /**
     * Not written to the Parcel, so a copy restored from a Parcel always starts with false.
     */
    public boolean loaded = false;

    public NativeAdPrivateData(Parcel in) {
        title = in.readString();
        clickUrl = in.readString();
        description = in.readString();
        impressionUrls = in.createStringArray();
        name = in.readString();
        rating = in.readDouble();
        ratingPc = in.readInt();
        // Reads the byte with == 1. This matches writeToParcel, which writes only 1 or 0.
        showRating = in.readByte() == 1;
        images = in.createTypedArray(Image.CREATOR);
    }

    private NativeAdPrivateData(String title, String clickUrl, String description, String[] impressionUrls,
                                String name, double rating, int ratingPc, boolean showRating, Image[] images) {
        this.title = title;
        this.clickUrl = clickUrl;
        this.description = description;
        this.impressionUrls = impressionUrls;
        this.name = name;
        this.rating = rating;
        this.ratingPc = ratingPc;
        this.showRating = showRating;
        this.images = images;
    }

    @Override
    public Type getType() {
        return NativeAdPrivateData.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(clickUrl);
        dest.writeString(description);
        dest.writeStringArray(impressionUrls);
        dest.writeString(name);
        dest.writeDouble(rating);
        dest.writeInt(ratingPc);
        dest.writeByte((byte) (showRating ? 1 : 0));
        dest.writeTypedArray(images, flags);
    }

    /**
     * Only the first icon image is kept, and later icons are dropped. For example, images [icon A,
     * B, icon C, D] give icon A and images [B, D]. With no icon image, icon is null.
     * impressionUrls, ratingPc and showRating are not passed on.
     */
    public final NativeAdData toNativeAdData() {
        String icon = null;
        List<String> imageList = new ArrayList<>();

        for (NativeAdPrivateData.Image img : images) {
            if (img.icon) {
                if (icon == null) {
                    icon = img.url;
                }
            } else {
                imageList.add(img.url);
            }
        }
        return new NativeAdData(name, rating, description,
                imageList.toArray(new String[imageList.size()]),
                icon, title, clickUrl);
    }

    public static NativeAdPrivateData parseJson(String json) throws JSONException, UnsupportedEncodingException {
        // Only index 0 of the top-level array is used. An empty array, or any missing key below,
        // makes org.json throw JSONException, so a partial object is never returned.
        final JSONObject obj = new JSONArray(json).getJSONObject(0);

        // The title comes from the "button" key, not from a title key.
        final String title = obj.getString("button");
        final String clickUrl = obj.getString("click_url");
        // Html.fromHtml parses the markup, and toString keeps only the plain text, so tags are
        // gone and entities are decoded.
        final String description = Html.fromHtml(obj.getString("description")).toString();
        final String[] impressionUrls = JsonHelper.toStringArray(obj.getJSONArray("impression_urls"));
        final String name = Html.fromHtml(obj.getString("name")).toString();
        final double rating = obj.getDouble("rating");
        final int ratingPc = obj.getInt("rating_pc");
        // Only the number 1 means true. Any other integer, 0 included, gives false.
        final boolean showRating = obj.getInt("show_rating") == 1;
        final NativeAdPrivateData.Image[] images = JsonHelper.parseImages(obj.getJSONArray("images"));
        return new NativeAdPrivateData(title, clickUrl, description, impressionUrls, name, rating, ratingPc, showRating, images);
    }

    public static class Image implements Parcelable {
        public final String url;
        public final boolean icon;

        /**
         * The URL comes from "file", and is_icon equal to 1 marks an icon. A missing key or an
         * empty URL throws JSONException, which makes parseJson fail as a whole.
         */
        public Image(JSONObject object) throws JSONException {
            url = object.getString("file");
            icon = object.getInt("is_icon") == 1;

            if (TextUtils.isEmpty(url)) {
                throw new JSONException("image link can't be empty");
            }
        }

        /**
         * Reads url, then the icon byte, in the order writeToParcel writes them. Any nonzero byte
         * counts as an icon.
         */
        protected Image(Parcel in) {
            url = in.readString();
            icon = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeByte((byte) (icon ? 1 : 0));
        }

        public static final Creator<Image> CREATOR = new Creator<Image>() {
            @Override
            public Image createFromParcel(Parcel in) {
                return new Image(in);
            }

            @Override
            public Image[] newArray(int size) {
                return new Image[size];
            }
        };
    }
}
