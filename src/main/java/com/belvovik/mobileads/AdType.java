package com.belvovik.mobileads;

import android.os.Parcelable;

import java.lang.reflect.Type;

/**
 * Ad payload passed to BelvovikActivity as a Parcelable Intent extra.
 */
public interface AdType extends Parcelable {
    public Type getType();
}
