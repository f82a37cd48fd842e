/*
 * Exercises VAST video ads, plain and rewarded, from fetch and video caching through playback,
 * tracking, the close delay and the cache's one-hour lifetime. Every document comes from vast,
 * whose tracking and media URLs point back at the test server, so a tracking ping is checked by
 * asking the server whether that path arrived. Playback is driven by firing the VideoView's
 * prepared and completion listeners by hand. Time moves two ways: idle advances the main looper's
 * virtual clock, while Thread.sleep moves the wall clock that the back and close checks compare
 * against focus. Each launched activity is recorded so tearDown can destroy it.
 */
package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovik.mobileads.ads.BelvovikInterstitial;
import com.belvovik.mobileads.ads.BelvovikRewardedVideo;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.listeners.BelvovikRewardedListener;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.BelvovikReward;
import com.belvovik.mobileads.ui.VideoAdView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    private TestServer server;
    private final TestServer.Events events = new TestServer.Events();
    private final BelvovikListener listener = events;
    /**
     * Every controller made by launch, so tearDown can destroy whichever ones a test left alive.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /**
     * Rewarded callbacks go into the same events list with the reward's name and amount appended,
     * e.g. "loaded coins 5", so one assertion checks both.
     */
    private final BelvovikRewardedListener rewardedListener = new BelvovikRewardedListener() {
        public void onAdLoaded(BelvovikReward reward) { events.add("loaded " + reward.name + " " + reward.amount); }
        public void onAdFailedToLoad(BelvovikError error) { events.add("failed " + error); }
        public void onAdOpened() { events.add("opened"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdLeftApplication() { events.add("left"); }
        public void onAdReward(BelvovikReward reward) { events.add("reward " + reward.name + " " + reward.amount); }
    };

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Body for the media URL that vast puts in every document; the library downloads it into
        // its cache.
        server.file("/video.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
    }

    @After
    public void tearDown() {
        // BelvovikActivity keeps static state (isActive, listeners) that must not leak into other tests.
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        server.stop();
    }

    /**
     * Builds an inline VAST 3.0 document with one 30-second linear creative; extensions is pasted
     * inside InLine after Creatives, which is how the rewarded test adds its reward settings. The
     * start URL carries the [ASSETURI] macro that playback fills in.
     */
    private String vast(String extensions) {
        return "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>test</AdSystem>"
                + "<Impression>" + server.url("/imp") + "</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:30</Duration><TrackingEvents>"
                + "<Tracking event=\"start\">" + server.url("/start?asset=[ASSETURI]") + "</Tracking>"
                + "<Tracking event=\"complete\">" + server.url("/complete") + "</Tracking>"
                + "<Tracking event=\"mute\">" + server.url("/mute") + "</Tracking>"
                + "</TrackingEvents><VideoClicks><ClickThrough>http://example.com/landing</ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile bitrate=\"500\">" + server.url("/video.mp4") + "</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives>" + extensions + "</InLine></Ad></VAST>";
    }

    /** Builds the activity that show() asked for, as the system would, and gives it focus. */
    private ActivityController<BelvovikActivity> launch(Activity host) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<BelvovikActivity> controller = Robolectric.buildActivity(BelvovikActivity.class, intent);
        controllers.add(controller);
        // setup runs create, start and resume; the focus change then starts the delay after which
        // back and close may finish the activity.
        return controller.setup().windowFocusChanged(true);
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within the given virtual time without sleeping the thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void videoInterstitialPlaysTracksAndCloses() throws Exception {
        server.ad("v1", "vast", vast(""));
        BelvovikInterstitial interstitial = new BelvovikInterstitial("v1");
        interstitial.setAdListener(listener);
        interstitial.loadAd();
        TestServer.await(() -> !events.isEmpty());
        // Exactly one callback is expected, so a failure or an extra event shows up here.
        assertEquals(Arrays.asList("loaded"), events);
        assertTrue(interstitial.isAdReady()); // the video is in the cache

        Activity host = Robolectric.setupActivity(Activity.class);
        interstitial.show(host);
        ActivityController<BelvovikActivity> controller = launch(host);
        BelvovikActivity activity = controller.get();
        VideoAdView adView = activity.findViewById(R.id.interstitial_ad);
        View close = activity.findViewById(R.id.closeButton);
        // Playback started on create: impressions and the start event (its [ASSETURI] macro filled
        // with the cached video's source) are sent, close stays hidden.
        TestServer.await(() -> server.received("/imp") && server.received("/start?asset=" + server.url("/video.mp4")));
        assertEquals(View.GONE, close.getVisibility());
        // Fires the player's prepared callback by hand, which is what leads to opened in the next
        // assertion.
        shadowOf(adView.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(Arrays.asList("loaded", "opened"), events);

        activity.findViewById(R.id.muteButton).performClick();
        TestServer.await(() -> server.received("/mute"));
        // The mute button both pings the mute tracking URL and turns the view's sound flag off.
        assertFalse(adView.videoView.soundOn);
        // A second after focus, back is still ignored while the video has not been played out.
        Thread.sleep(1100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Keep animation frames from moving the clock, so the close delay can be timed.
        ShadowChoreographer.setPaused(true);
        // Completion is fired with a null player; it sends the complete ping, shows the replay
        // button at once and schedules close for later.
        shadowOf(adView.videoView).getOnCompletionListener().onCompletion(null);
        TestServer.await(() -> server.received("/complete"));
        assertEquals(View.VISIBLE, replayButton(adView).getVisibility());
        // 1499 ms leaves close hidden and one more millisecond shows it, pinning the delay at
        // exactly 1500 ms of looper time.
        idle(1499);
        assertEquals(View.GONE, close.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, close.getVisibility());
        ShadowChoreographer.setPaused(false);

        // Once the video has been played out and the focus delay has passed, back finishes the ad.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertEquals(Arrays.asList("loaded", "opened", "closed"), events);
    }

    private static ImageView replayButton(VideoAdView adView) {
        // Only direct children are scanned, so the replay button must be added to adView itself.
        for (int i = 0; i < adView.getChildCount(); i++) {
            View child = adView.getChildAt(i);
            // The only image in the view without an id is the replay button added on completion.
            if (child instanceof ImageView && child.getId() == View.NO_ID) {
                return (ImageView) child;
            }
        }
        throw new AssertionError("no replay button");
    }

    @Test
    public void rewardedVideoPaysRewardAndShowsPostRoll() throws Exception {
        // The reward extension asks for 5 coins per view with both pre-roll and post-roll screens
        // on, so the load callback already carries the reward.
        server.ad("r1", "vast", vast("<Extensions><Extension name=\"RewardedVideo\">"
                + "<RewardedVideoOn>true</RewardedVideoOn><VirtualCurrency>coins</VirtualCurrency>"
                + "<RewardPerView>5</RewardPerView><PreRollMessageOn>true</PreRollMessageOn>"
                + "<PostRollMessageOn>true</PostRollMessageOn></Extension></Extensions>"));
        BelvovikRewardedVideo rewarded = new BelvovikRewardedVideo("r1");
        rewarded.setAdListener(rewardedListener);
        rewarded.loadAd();
        TestServer.await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("loaded coins 5"), events);

        Activity host = Robolectric.setupActivity(Activity.class);
        rewarded.show(host);
        ActivityController<BelvovikActivity> controller = launch(host);
        BelvovikActivity activity = controller.get();
        VideoAdView adView = activity.findViewById(R.id.interstitial_ad);
        // The pre-roll screen covers the video and holds playback until its start button is pressed.
        String preRoll = ((TextView) activity.findViewById(R.id.videoRewardLabel)).getText().toString();
        assertTrue(preRoll, preRoll.contains("5") && preRoll.contains("coins"));
        assertFalse(adView.isShown());
        activity.findViewById(R.id.videoStartButton).performClick();
        assertTrue(adView.isShown());
        // Matched by path prefix only; the asset query is checked in the first test.
        TestServer.await(() -> server.received("/start"));

        shadowOf(adView.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(adView.videoView).getOnCompletionListener().onCompletion(null);
        // After completion and 1500 ms of looper time the reward has been paid once and closed has
        // not fired yet.
        idle(1500);
        assertEquals(Arrays.asList("loaded coins 5", "opened", "reward coins 5"), events);

        Thread.sleep(1100);
        activity.onBackPressed();
        // With post-roll on, the first back after play-out shows the post-roll screen instead of
        // finishing.
        assertFalse(activity.isFinishing());
        String postRoll = ((TextView) activity.findViewById(R.id.videoRewardLabel)).getText().toString();
        assertTrue(postRoll, postRoll.contains("5") && postRoll.contains("coins"));
        // The second back, on the post-roll screen, finishes the activity, and closed follows its
        // destruction.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertEquals(Arrays.asList("loaded coins 5", "opened", "reward coins 5", "closed"), events);
    }

    @Test
    public void staleVideoCacheIsNotShown() throws Exception {
        server.ad("v2", "vast", vast(""));
        BelvovikInterstitial interstitial = new BelvovikInterstitial("v2");
        interstitial.setAdListener(listener);
        interstitial.loadAd();
        TestServer.await(() -> !events.isEmpty());
        Activity host = Robolectric.setupActivity(Activity.class);
        // show runs first, but the cache check happens when the activity is created, so the stamp
        // can still be aged before launch.
        interstitial.show(host);

        // The video was cached over an hour before the activity came up: it is dropped, the launch fails.
        Context context = RuntimeEnvironment.getApplication();
        // The cache time stamp lives in this preferences file under the zone plus "tm", here v2tm,
        // and the cached video in the cache directory as the zone plus "vd".
        SharedPreferences prefs = context.getSharedPreferences(VideoAdView.TAG, 0);
        // 3601_000 ms is one hour and one second, just past the limit; commit writes
        // synchronously, so the activity reads the new value.
        prefs.edit().putLong("v2tm", System.currentTimeMillis() - 3601_000L).commit();
        // A stale cache makes the activity finish during its own setup.
        assertTrue(launch(host).get().isFinishing());
        assertEquals(Arrays.asList("loaded", "failed " + BelvovikError.REQUEST_FAILED), events);
        // The stale video file is deleted, not just skipped.
        assertFalse(new File(FileUtils.getCacheDir(context), "v2vd").exists());

        // isCacheValid: a stamp just under an hour old is valid, just over is not.
        prefs.edit().putLong("v2tm", System.currentTimeMillis() - 3599_000L).commit();
        // 3599 s is one second inside the hour and 3601 s one second outside, so the limit lies
        // between them.
        assertTrue(VideoAdView.isCacheValid("v2", context));
        prefs.edit().putLong("v2tm", System.currentTimeMillis() - 3601_000L).commit();
        assertFalse(VideoAdView.isCacheValid("v2", context));
    }
}
