/*
 * Turns the video player's prepared, started and completed callbacks into updates on the shared
 * VideoAdView. Start shows the controls, sets redirect-button visibility, fires impressions unless
 * already sent and tracks START; completion hides the controls, shows the end card or else a
 * replay button, and tracks COMPLETE. Each forwards the matching PlaybackListener call.
 */
package com.belvovik.mobileads.ui;

import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.belvovik.mobileads.ImpressionTracker;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.models.TrackingEvent;

public final class VideoViewCallbacks implements CustomVideoView.PlaybackCallback {

    final VideoAdView videoAdView;

    public VideoViewCallbacks(VideoAdView adView) {
        videoAdView = adView;
    }

    @Override
    public final void onVideoPrepared() {
        // The maximum is the duration in whole seconds, e.g. 30,400 ms rounds to 30, the same
        // rounding SkipCountdownListener uses.
        videoAdView.progressBar.setProgressMax(Math.round(videoAdView.videoView.getDuration()/1000f));
        if (videoAdView.listener != null) {
            videoAdView.listener.onPrepared();
        }
    }

    @Override
    public final void onVideoCompleted() {
        if (videoAdView.videoView != null) {
            videoAdView.cancelHideControls();
            videoAdView.setIsControlsVisible(false);
            // Without an end card the redirect button takes its place; hasEndCardData throws if no
            // VAST tag is set.
            if (!videoAdView.hasEndCardData()
                    && videoAdView.redirectButton.getVisibility() != View.VISIBLE) {

                videoAdView.redirectButton.setVisibility(View.VISIBLE);
            }

            if (videoAdView.hasEndCardData()) {
                videoAdView.showEndCard(videoAdView.vastTag.endCard);
            } else {
                // The replay button is created and added once, then reused on later completions.
                if (videoAdView.playButton == null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);

                    videoAdView.playButton = new AppCompatImageView(videoAdView.getContext());
                    videoAdView.playButton.setImageResource(R.drawable.ic_play);
                    videoAdView.playButton.setLayoutParams(params);
                    videoAdView.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videoAdView.playButton.setVisibility(View.GONE);
                            videoAdView.videoView.play();
                        }
                    });
                    videoAdView.addView(videoAdView.playButton);
                }

                videoAdView.playButton.setVisibility(View.VISIBLE);
            }

            // Skipping is enabled and onCompleted reported 1.5 seconds later, not at once.
            videoAdView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoAdView.skipEnabled = true;

                    if (videoAdView.videoView != null && videoAdView.listener != null) {
                        videoAdView.listener.onCompleted();
                    }
                }
            }, 1500);
            // Set before COMPLETE is tracked so that a replay's start skips the impression URLs.
            videoAdView.impressionSent = true;
            videoAdView.trackEvent(TrackingEvent.EventType.COMPLETE);
        }
    }

    @Override
    public final void onVideoStarted() {
        videoAdView.setIsControlsVisible(true);

        if (videoAdView.vastTag == null) {
            throw new IllegalStateException("VAST tag has not been set up");
        }

        // The redirect button shows only with a non-empty click-through and no end card.
        if (videoAdView.vastTag.videoData != null && videoAdView.vastTag.videoData.clickTracking != null
                && !TextUtils.isEmpty(videoAdView.vastTag.videoData.clickTracking.clickThrough)
                && !videoAdView.hasEndCardData()) {
            videoAdView.redirectButton.setVisibility(View.VISIBLE);
        } else {
            videoAdView.redirectButton.setVisibility(View.GONE);
        }

        if (!videoAdView.impressionSent) {
            if (videoAdView.vastTag != null && videoAdView.vastTag.videoData != null) {
                String[] impressionUrls = videoAdView.vastTag.impressions;
                if (impressionUrls != null && impressionUrls.length != 0) {
                    for (String impressionUrl : impressionUrls) {
                        // Impression URLs get the same macro replacement as tracking URLs.
                        String url = videoAdView.replaceMacros(impressionUrl);
                        ImpressionTracker.track(url);
                    }
                }
            }
        }

        if (videoAdView.listener != null) {
            videoAdView.listener.onStarted();
        }

        // Restarts the hide timer so the controls fade two seconds after this start.
        videoAdView.cancelHideControls();
        videoAdView.postDelayed(videoAdView.hideControlsRunnable, 2000);

        videoAdView.trackEvent(TrackingEvent.EventType.START);
    }
}
