/*
 * Checks the three AdMob custom-event adapters, for banner, interstitial and rewarded video,
 * against the local test server, with Recorder taking the mediation side. Each test calls the
 * adapter entry points the mediation library would call. It then drives the library's views by
 * hand: it fires WebView page completion and the VideoView's prepared and completion listeners,
 * and builds BelvovikActivity from the intent the adapter started on host. Callbacks are written
 * as words into one events list, so assertions check which callbacks came and in what order. The
 * failure test maps each bad setup or server answer to the integer code the adapter reports.
 */
package com.belvovik.mobileads.admobadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.belvovik.mobileads.BannerContentView;
import com.belvovik.mobileads.BelvovikActivity;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.TestServer;
import com.belvovik.mobileads.ads.BelvovikBannerView;
import com.belvovik.mobileads.ui.VideoAdView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import java.lang.reflect.Field;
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

@RunWith(RobolectricTestRunner.class)
public class AdmobAdaptersTest {
    private TestServer server;
    private Activity host;
    /**
     * Shared by every Recorder; each word carries its recorder's tag, so one list can hold several
     * adapters' callbacks.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The view passed to the banner listener's onAdLoaded(View), kept to compare with the banner
     * instance.
     */
    private View loadedView;

    /** Stands in for AdMob: records every callback the adapters make. */
    private final class Recorder implements CustomEventBannerListener, CustomEventInterstitialListener,
            MediationRewardedVideoAdListener {
        /**
         * Prepended to every recorded word; admob's empty tag leaves words bare, as in "loaded".
         */
        private final String tag;
        Recorder(String tag) { this.tag = tag; }
        private void add(String event) { events.add(tag + event); }
        public void onAdLoaded(View view) { loadedView = view; add("loaded"); }
        public void onAdLoaded() { add("loaded"); }
        public void onAdFailedToLoad(int errorCode) { add("failed " + errorCode); }
        public void onAdOpened() { add("opened"); }
        public void onAdClosed() { add("closed"); }
        public void onAdClicked() { add("clicked"); }
        public void onAdLeftApplication() { add("left"); }
        public void onInitializationSucceeded(MediationRewardedVideoAdAdapter a) { add("initialized"); }
        public void onInitializationFailed(MediationRewardedVideoAdAdapter a, int code) { add("init failed " + code); }
        /**
         * The rewarded overloads forward to the plain callbacks, so a rewarded adapter records the
         * same words as the others.
         */
        public void onAdLoaded(MediationRewardedVideoAdAdapter a) { onAdLoaded(); }
        public void onAdFailedToLoad(MediationRewardedVideoAdAdapter a, int code) { onAdFailedToLoad(code); }
        public void onAdOpened(MediationRewardedVideoAdAdapter a) { onAdOpened(); }
        public void onVideoStarted(MediationRewardedVideoAdAdapter a) { add("started"); }
        /**
         * Gives e.g. "rewarded coins 5" for the reward extension that vast writes.
         */
        public void onRewarded(MediationRewardedVideoAdAdapter a, RewardItem r) { add("rewarded " + r.getType() + " " + r.getAmount()); }
        public void onAdClosed(MediationRewardedVideoAdAdapter a) { onAdClosed(); }
        public void onAdClicked(MediationRewardedVideoAdAdapter a) { onAdClicked(); }
        public void onAdLeftApplication(MediationRewardedVideoAdAdapter a) { onAdLeftApplication(); }
    }

    private final Recorder admob = new Recorder("");

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // A started activity that the adapters get as their context; its shadow collects the
        // intents they start.
        host = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bannerReportsLoadedOnlyAfterItsPageFinishesThenOpened() throws Exception {
        server.ad("b1", "banner", "<p>banner</p>");
        BelvovikAdmobBanner adapter = new BelvovikAdmobBanner();
        adapter.requestBannerAd(host, admob, "b1", new AdSize(), null, null);
        // The adapter's banner view and that view's content are private, so they are read by
        // reflection through field.
        BelvovikBannerView banner = (BelvovikBannerView) field(adapter, "bannerView");
        // contentView stays null until the fetched ad arrives, so polling it waits for the fetch.
        TestServer.await(() -> field(banner, "contentView") != null);
        BannerContentView content = (BannerContentView) field(banner, "contentView");
        assertEquals("<p>banner</p>", shadowOf(content).getLastLoadDataWithBaseURL().data);
        // Nothing is reported while the page is still loading.
        assertEquals(Arrays.asList(), events);

        // Page completion reports loaded and then opened, and by then the content sits inside the
        // banner handed to the listener.
        shadowOf(content).getWebViewClient().onPageFinished(content, "about:blank");
        assertEquals(Arrays.asList("loaded", "opened"), events);
        assertSame(banner, loadedView);
        assertSame(banner, content.getParent());
        adapter.onDestroy();
    }

    @Test
    public void interstitialLoadsShowsOpensAndCloses() throws Exception {
        server.ad("i1", "html", "<p>ad</p>");
        BelvovikAdmobInterstitial adapter = new BelvovikAdmobInterstitial();
        adapter.requestInterstitialAd(host, admob, "i1", null, null);
        // Waits for loaded alone; the later order assertion shows no other event came before it.
        TestServer.await(() -> events.contains("loaded"));

        adapter.showInterstitial();
        ActivityController<BelvovikActivity> controller = start();
        WebView page = controller.get().findViewById(R.id.interstitial_ad);
        // The HTML content from the server is loaded into the ad page as data.
        assertEquals("<p>ad</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        // opened is reported on page completion, not when the activity starts.
        assertEquals(Arrays.asList("loaded", "opened"), events);

        close(controller);
        assertEquals(Arrays.asList("loaded", "opened", "closed"), events);
        adapter.onDestroy();
    }

    @Test
    public void rewardedVideoPlaysRewardsAndCloses() throws Exception {
        server.file("/video.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The media URL is passed in so the video file is served by this server.
        server.ad("r1", "vast", vast(server.url("/video.mp4")));
        BelvovikAdmobRewardedVideo adapter = new BelvovikAdmobRewardedVideo();
        // The zone reaches the rewarded adapter through the bundle built by zone; success is
        // reported as initialized before any load.
        adapter.initialize(host, null, null, admob, zone("r1"), null);
        adapter.loadAd(null, null, null);
        TestServer.await(() -> events.contains("loaded"));
        assertEquals(Arrays.asList("initialized", "loaded"), events);

        adapter.showVideo();
        ActivityController<BelvovikActivity> controller = start();
        VideoAdView ad = controller.get().findViewById(R.id.interstitial_ad);
        // Player readiness yields opened and then started.
        shadowOf(ad.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(Arrays.asList("initialized", "loaded", "opened", "started"), events);

        shadowOf(ad.videoView).getOnCompletionListener().onCompletion(null);
        // 1500 ms of looper time after completion lets the reward be paid; only the last word is
        // checked here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("rewarded coins 5", events.get(events.size() - 1));

        close(controller);
        assertEquals(Arrays.asList("initialized", "loaded", "opened", "started", "rewarded coins 5", "closed"), events);
        adapter.onDestroy();
    }

    @Test
    public void adaptersRejectBadSetupsAndMapLoadFailuresToAdmobCodes() throws Exception {
        // Rewarded: an application context cannot show, an empty zone cannot initialize.
        new BelvovikAdmobRewardedVideo().initialize(RuntimeEnvironment.getApplication(), null, null, new Recorder("app "), zone("r"), null);
        new BelvovikAdmobRewardedVideo().initialize(host, null, null, new Recorder("empty "), zone(""), null);
        // Banner: no ad (204) is NO_FILL. Interstitial: a server error (500) is INVALID_REQUEST.
        server.zone("b204", 204, "").zone("i500", 500, "oops");
        new BelvovikAdmobBanner().requestBannerAd(host, new Recorder("banner "), "b204", new AdSize(), null, null);
        new BelvovikAdmobInterstitial().requestInterstitialAd(host, new Recorder("inter "), "i500", null, null);
        // Both adapters report after their server answers arrive, so the test waits for one word
        // under each tag.
        TestServer.await(() -> first("banner ") != null && first("inter ") != null);
        // Rewarded: an unreachable server is NETWORK_ERROR.
        server.stop();
        BelvovikAdmobRewardedVideo rewarded = new BelvovikAdmobRewardedVideo();
        rewarded.initialize(host, null, null, new Recorder("down "), zone("rdown"), null);
        rewarded.loadAd(null, null, null);
        TestServer.await(() -> first("down failed") != null);

        // The codes follow AdMob's AdRequest error constants: 1 invalid request, 2 network error,
        // 3 no fill.
        assertEquals(Arrays.asList("app init failed 1", "empty init failed 1", "banner failed 3", "inter failed 1", "down failed 2"),
                Arrays.asList(first("app "), first("empty "), first("banner "), first("inter "), first("down failed")));
    }

    /** The first event recorded under the tag, or null. */
    private String first(String tag) {
        // Only the earliest word per tag is returned, so later callbacks under the same tag do not
        // change the check.
        return events.stream().filter(e -> e.startsWith(tag)).findFirst().orElse(null);
    }

    private ActivityController<BelvovikActivity> start() {
        // Consumes the intent that show started on host; Robolectric hands each started intent out
        // once.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(BelvovikActivity.class, intent).setup();
    }

    /** Closing is allowed one second (wall clock) after the ad window gains focus. */
    private static void close(ActivityController<BelvovikActivity> controller) throws InterruptedException {
        // Focus starts the close delay; the 1100 ms sleep clears the one-second limit with margin.
        controller.windowFocusChanged(true);
        Thread.sleep(1100);
        controller.get().onBackPressed();
        assertEquals(true, controller.get().isFinishing());
        // Runs the rest of the lifecycle, after which closed is expected.
        controller.pause().stop().destroy();
    }

    private static Bundle zone(String zone) {
        Bundle bundle = new Bundle();
        // "parameter" is the key the rewarded adapter reads the zone from in these tests.
        bundle.putString("parameter", zone);
        return bundle;
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own runtime class, not
            // inherited ones; any failure surfaces as an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Has no tracking and turns both pre-roll and post-roll off, so playback starts without a
     * start button and a single back after the delay finishes the ad; the reward is 5 coins.
     */
    private static String vast(String videoUrl) {
        return "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>test</AdSystem><AdTitle>reward</AdTitle>"
                + "<Creatives><Creative id=\"c1\"><Linear><Duration>00:00:10</Duration><MediaFiles>"
                + "<MediaFile bitrate=\"500\" type=\"video/mp4\">" + videoUrl + "</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives>"
                + "<Extensions><Extension name=\"RewardedVideo\"><RewardedVideoOn>true</RewardedVideoOn>"
                + "<VirtualCurrency>coins</VirtualCurrency><RewardPerView>5</RewardPerView>"
                + "<PreRollMessageOn>false</PreRollMessageOn><PostRollMessageOn>false</PostRollMessageOn>"
                + "</Extension></Extensions></InLine></Ad></VAST>";
    }
}
