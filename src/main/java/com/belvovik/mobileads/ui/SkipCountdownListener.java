/*
 * Per tick, sets the ad view's progress bar to the whole seconds left (duration minus thisSecond)
 * and, once thisSecond reaches the skip offset rounded to seconds, fades in the skip button a
 * single time if controls are visible.
 */
package com.belvovik.mobileads.ui;

import com.belvovik.mobileads.ProgressTicker;

public final class SkipCountdownListener extends ProgressTicker {

    final VideoAdView videoAdView;

    int skipSeconds;
    int durationSeconds = -1;
    boolean skipPending;

    public SkipCountdownListener(VideoAdView view) {
        videoAdView = view;

        skipSeconds = Math.round(videoAdView.vastTag.videoData.skipOffset / 1000f);
        // An offset under 500 ms rounds to 0 seconds, so this listener never reveals the skip
        // button for it.
        skipPending = skipSeconds > 0;
    }

    @Override
    public final void onTick(int thisSecond) {
        if (durationSeconds == -1) {
            durationSeconds = Math.round(videoAdView.videoView.getDuration() / 1000f);
        }

        videoAdView.progressBar.setProgress(durationSeconds - thisSecond);

        if (skipPending) {
            if (thisSecond >= skipSeconds) {
                skipPending = false;
                if (videoAdView.controlsVisible) {
                    videoAdView.fadeIn(videoAdView.skipButton);
                }
            }
        }
    }
}
