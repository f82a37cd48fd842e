/*
 * Converts org.json arrays element by element into Java arrays of the same length, one of strings
 * and one of NativeAdPrivateData.Image objects built from each JSON object.
 */
package com.belvovik.mobileads;

import com.belvovik.mobileads.models.NativeAdPrivateData;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonHelper {
    private JsonHelper() {
    }

    public static String[] toStringArray(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            // Any JSONException from an element ends the conversion and no partial array is
            // returned; an empty array gives an empty result.
            strings[i] = array.getString(i);
        }
        return strings;
    }

    public static NativeAdPrivateData.Image[] parseImages(JSONArray array) throws JSONException {
        NativeAdPrivateData.Image[] images = new NativeAdPrivateData.Image[array.length()];
        for (int i = 0; i < images.length; i++) {
            images[i] = new NativeAdPrivateData.Image(array.getJSONObject(i));
        }
        return images;
    }
}
