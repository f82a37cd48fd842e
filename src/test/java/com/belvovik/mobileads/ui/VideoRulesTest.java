/*
 * Robolectric tests for the video ad view's rules: when the skip button appears during the
 * skipoffset countdown and what the progress ring shows, the order in which a playback listener
 * hears start and completion, how window focus pauses and resumes playback, and how tracking URL
 * macros are filled in. Each test builds its views through videoAd, which parses a 30-second VAST
 * 3.0 linear ad and gives the shadowed video view the same 30 000 ms length, so offsets and
 * remaining time agree.
 */
package com.belvovik.mobileads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.belvovik.mobileads.models.VastTagData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own set-up activity,
     * shared as context by every view it builds.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Null leaves out the skipoffset attribute, giving an ad with no skip point; any other string
     * is inserted as written, in the same hh:mm:ss form as the Duration element.
     */
    private VideoAdView videoAd(String skipOffset) throws Exception {
        VideoAdView adView = new VideoAdView(activity);
        adView.vastTag = VastTagData.parse("<VAST version=\"3.0\"><Ad id=\"1\"><InLine><Creatives><Creative>"
                + "<Linear" + (skipOffset == null ? "" : " skipoffset=\"" + skipOffset + "\"") + ">"
                + "<Duration>00:00:30</Duration><MediaFiles><MediaFile bitrate=\"500\">http://cdn.example/v.mp4"
                + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        // The media player reports the video's length.
        shadowOf(adView.videoView).setDuration(30_000);
        return adView;
    }

    @Test
    public void skipOffsetCountdownRevealsSkipAndCountsDownTheRing() throws Exception {
        VideoAdView adView = videoAd("00:00:05");
        List<Integer> ring = new ArrayList<>();
        // The subclass records each progress value before passing it on, so the test can see what
        // the countdown drew on the ring.
        adView.progressBar = new CircleProgress(activity) {
            @Override
            public void setProgress(int progress) {
                ring.add(progress);
                super.setProgress(progress);
            }
        };
        SkipCountdownListener countdown = new SkipCountdownListener(adView);
        // Four seconds in, one short of the five-second offset, the button stays hidden.
        countdown.onTick(4);
        assertEquals(View.GONE, adView.skipButton.getVisibility());
        countdown.onTick(5);
        assertEquals(View.VISIBLE, adView.skipButton.getVisibility());
        // The ring values match the seconds remaining of the 30-second ad at each tick: 30 - 4 =
        // 26, then 30 - 5 = 25.
        assertEquals(Arrays.asList(26, 25), ring);

        // Controls hidden when the offset is reached: the countdown does not reveal the button.
        VideoAdView hidden = videoAd("00:00:05");
        hidden.setIsControlsVisible(false);
        new SkipCountdownListener(hidden).onTick(5);
        assertEquals(View.GONE, hidden.skipButton.getVisibility());

        // No skipoffset: no countdown.
        VideoAdView noOffset = videoAd(null);
        // Even at second 29 of 30 the button stays hidden, since there is no offset to reach.
        new SkipCountdownListener(noOffset).onTick(29);
        assertEquals(View.GONE, noOffset.skipButton.getVisibility());
    }

    @Test
    public void listenerHearsStartThenCompletionAndFocusResumesOnlyWhatItPaused() throws Exception {
        VideoAdView adView = videoAd(null);
        activity.setContentView(adView);
        List<String> heard = new ArrayList<>();
        adView.setListener(new VideoAdView.PlaybackListener() {
            public void onPrepared() { }
            public void onStarted() { heard.add("started"); }
            public void onCompleted() { heard.add("completed"); }
            public void onClickThrough() { }
            public void onBrowserClosed() { }
        });
        // The completion fired through the shadow below reaches adView's listener only by way of
        // these callbacks.
        adView.videoView.setListener(new VideoViewCallbacks(adView));
        // "started" is heard at once, before any looper idling.
        adView.resumePlayback();
        assertEquals(Arrays.asList("started"), heard);
        shadowOf(adView.videoView).getOnCompletionListener().onCompletion(null);
        // Completion reaches the listener only once the main looper runs delayed work; idling 1.5
        // s lets it through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList("started", "completed"), heard);

        // Focus lost while playing, then back: playback resumes once.
        VideoAdView focused = videoAd(null);
        focused.resumePlayback();
        focused.onWindowFocusChanged(false);
        focused.onWindowFocusChanged(true);
        assertTrue(focused.videoView.isPlaying());
        // Stopped from inside, as the skip button does: focus coming and going leaves it stopped.
        focused.videoView.pause();
        focused.onWindowFocusChanged(false);
        focused.onWindowFocusChanged(true);
        assertFalse(focused.videoView.isPlaying());
    }

    @Test
    public void trackingMacrosAreReplaced() throws Exception {
        VideoAdView adView = videoAd(null);
        // 3 723 004 ms is 1 h, 2 min, 3 s and 4 ms, hence the expected playhead 1:02:03.004.
        adView.videoView.seekTo(3_723_004);
        String url = adView.replaceMacros("http://t.example/e?cb=[CACHEBUSTING]&ph=[CONTENTPLAYHEAD]");
        // The cache buster is only checked to be digits, not a fixed value; passing url as the
        // message shows the actual string on failure.
        assertTrue(url, url.matches("http://t\\.example/e\\?cb=\\d+&ph=1:02:03\\.004"));
    }
}
