package com.belvovik.mobileads;

/**
 * Told each second of video playback which second is playing.
 */
public abstract class ProgressTicker {
    public abstract void onTick(int thisSecond);
}
