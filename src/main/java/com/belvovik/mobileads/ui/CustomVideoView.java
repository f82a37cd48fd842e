/*
 * The playback state is written by setVideoURI, play, pause, release and the three MediaPlayer
 * listeners set in the constructor. The MediaPlayer is known only from onPrepared until release,
 * so a mute chosen earlier takes effect at preparation. The tick Runnable reposts itself every
 * second from play until pause, completion, error or release removes it.
 */
package com.belvovik.mobileads.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import com.belvovik.mobileads.ProgressTicker;

/**
 * VideoView that keeps its playback state, can mute its sound, tells a PlaybackCallback when the
 * video is prepared, starts and completes, and ticks a ProgressTicker each second of playback.
 */
public class CustomVideoView extends VideoView {

    public interface PlaybackCallback {
        void onVideoPrepared();

        void onVideoStarted();

        void onVideoCompleted();
    }

    /**
     * -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed.
     */
    public int currentState = 0;
    /**
     * Read by applyVolume; setting it directly instead of through mute or unmute does not reach
     * the player until the next preparation.
     */
    public boolean soundOn = true;
    public MediaController controls;

    private MediaPlayer player;
    private PlaybackCallback callback;
    private ProgressTicker progressTicker;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The tick keeps rescheduling itself even when paused or without a ticker and reports
            // only while isPlaying; getCurrentPosition is in milliseconds, so 2500 ms reports
            // second 2.
            if (progressTicker != null && isPlaying()) {
                progressTicker.onTick(getCurrentPosition() / 1000);
            }
            postDelayed(this, 1000);
        }
    };

    public CustomVideoView(Context context) {
        this(context, null);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Kept so mute and unmute can reach the player; applyVolume here applies a mute
                // chosen before preparation.
                player = mediaPlayer;
                currentState = 2;
                applyVolume();
                if (callback != null) {
                    callback.onVideoPrepared();
                }
            }
        });
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                currentState = 5;
                removeCallbacks(tick);
                if (callback != null) {
                    callback.onVideoCompleted();
                }
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                currentState = -1;
                removeCallbacks(tick);
                // Returning false leaves further handling of the error to VideoView.
                return false;
            }
        });
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        // Set after super, so the state reads preparing until onPrepared sets it to 2.
        currentState = 1;
    }

    public void play() {
        start();
        currentState = 3;
        // Removing first keeps only one tick chain running when play is called again.
        removeCallbacks(tick);
        post(tick);
        if (callback != null) {
            callback.onVideoStarted();
        }
    }

    @Override
    public void pause() {
        super.pause();
        currentState = 4;
        removeCallbacks(tick);
    }

    public void mute() {
        soundOn = false;
        applyVolume();
    }

    public void unmute() {
        soundOn = true;
        applyVolume();
    }

    private void applyVolume() {
        if (player != null) {
            float volume = soundOn ? 1f : 0f;
            player.setVolume(volume, volume);
        }
    }

    public int getCurrentState() {
        return currentState;
    }

    public void setProgressTracker(ProgressTicker progressTicker) {
        this.progressTicker = progressTicker;
    }

    public void setListener(PlaybackCallback callback) {
        this.callback = callback;
    }

    /**
     * Stops playback and lets the media player go. The flag is VideoView's clear-target-state
     * flag; stopping always clears the target state here.
     */
    public void release(boolean clearTargetState) {
        removeCallbacks(tick);
        player = null;
        // player is cleared beforehand, so a later mute or unmute finds null and does not touch
        // the stopped player.
        stopPlayback();
        currentState = 0;
    }
}
