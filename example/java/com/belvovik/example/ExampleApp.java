/*
 * Drives one host activity through every ad kind in a fixed order: banner, the two interstitials,
 * rewarded video, native, then the three AdMob adapters, and finally tears the activity down. Each
 * step starts an ad, then blocks in waitFor until the matching callback line shows up in printed,
 * which say fills and every Printer feeds. Work posted to the main thread runs only when waitUntil
 * idles the main looper, so every wait also pumps it. watch plays Android and the user for each
 * full-screen ad, taking the activity intent the ad started and walking it to its end.
 */
package com.belvovik.example;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.BelvovikActivity;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.admobadapter.*;
import com.belvovik.mobileads.ads.*;
import com.belvovik.mobileads.listeners.*;
import com.belvovik.mobileads.models.*;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.*;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.*;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

/**
 * A host app's screen that shows every kind of Belvovik ad and prints each listener callback.
 * Robolectric plays Android; the ads come from the stand-in ad server:
 * <pre>java stubs/adserver/AdServer.java 8099 example/ads &amp; mvn -q test -Dtest=ExampleApp</pre>
 * Besides the app's own part, it plays only what Robolectric leaves out: a web page finishing
 * (PageLoads), the activities the library starts, the media player's prepare and completion, window
 * focus, and the user's back press.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleApp.PageLoads.class)
public class ExampleApp {
    /**
     * Every line say has printed, searched by waitFor; a copy-on-write list can be scanned while
     * another line is appended without failing.
     */
    private final List<String> printed = new CopyOnWriteArrayList<>();
    /**
     * Set once in run before any step, then read by every step.
     */
    private Screen screen;

    /**
     * The app's screen: a banner on top, then a card the native ad is drawn into. Its full-screen
     * ads are made with it, so each has fetched an ad by the time the screen shows one.
     */
    public static class Screen extends Activity {
        BelvovikBannerView banner;
        TextView nativeCard;
        BelvovikInterstitial html;
        BelvovikInterstitial video;
        BelvovikRewardedVideo rewarded;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // Initialization comes first, so the context and server address are in place before
            // any ad below is made or fetched. The server address comes from the belvovik.server
            // system property and falls back to port 8099 on this machine.
            Belvovik.initialize(getApplicationContext());
            Belvovik.setServerUrl(System.getProperty("belvovik.server", "http://127.0.0.1:8099/"));
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            banner = new BelvovikBannerView(this);
            layout.addView(banner, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            nativeCard = new TextView(this);
            // A fixed 200 px height gives the native card a nonzero size to report, even before it
            // has any text.
            layout.addView(nativeCard, new LinearLayout.LayoutParams(MATCH_PARENT, 200));
            setContentView(layout);
            html = new BelvovikInterstitial("html");
            video = new BelvovikInterstitial("video");
            rewarded = new BelvovikRewardedVideo("rewarded");
        }

        @Override
        protected void onDestroy() {
            // Each ad is destroyed before the activity goes, so no ad is left running past its
            // screen.
            banner.destroy(); html.destroy(); video.destroy(); rewarded.destroy();
            super.onDestroy();
        }
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the banner is
        // attached to a shown window before banner() runs.
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        screen = controller.get();
        // The order matters: each full-screen step takes the next started activity from the
        // screen's queue, so a step that left its intent unread would hand it to the next step's
        // watch.
        banner();
        interstitial(screen.html, "html");
        interstitial(screen.video, "video");
        rewardedVideo();
        nativeAd();
        admobBanner();
        admobInterstitial();
        admobRewardedVideo();
        // Ending the lifecycle runs Screen.onDestroy, which destroys the four ads the screen
        // holds.
        controller.pause().stop().destroy();
    }

    private void banner() throws Exception {
        screen.banner.setAdListener(new Printer("banner"));
        screen.banner.setAdZoneId("banner");
        screen.banner.loadAd();
        // The banner signals that its page is up with onAdOpened, which PageLoads makes possible
        // by finishing each page it is given.
        waitFor("banner: onAdOpened");
        // The banner's first child is taken to be its WebView, and the shadow keeps the last HTML
        // it was given.
        WebView page = (WebView) screen.banner.getChildAt(0);
        say("banner: showing " + shadowOf(page).getLastLoadDataWithBaseURL().data);
    }

    private void interstitial(BelvovikInterstitial ad, String zone) throws Exception {
        ad.setAdListener(new Printer(zone));
        ad.loadAd();
        // waitFor matches by prefix, so a callback printed with values also counts; for example
        // "rewarded: onAdLoaded, offers 5 coins (image x)" satisfies "rewarded: onAdLoaded".
        waitFor(zone + ": onAdLoaded");
        ad.show(screen);
        watch(zone);
        waitUntil(zone + ": next ad", ad::isAdReady); // after a close the ad fetches its next one
        say(zone + ": next ad ready");
    }

    private void rewardedVideo() throws Exception {
        BelvovikRewardedVideo ad = screen.rewarded;
        BelvovikRewardedListener listener = new Printer("rewarded");
        ad.setAdListener(listener);
        ad.loadAd();
        waitFor("rewarded: onAdLoaded");
        ad.show(screen);
        watch("rewarded");
        waitUntil("rewarded: next ad", ad::isAdReady);
        say("rewarded: next ad ready");
    }

    private void nativeAd() throws Exception {
        final BelvovikNativeAd ad = new BelvovikNativeAd("native");
        ad.setAdListener(new Printer("native"));
        ad.loadAd();
        waitFor("native: onAdLoaded");
        NativeAdData data = ad.getLastLoadedAd();
        // Builds the card text as "name - description [title]" from the loaded ad's fields.
        screen.nativeCard.setText(data.name + " - " + data.description + " [" + data.title + "]");
        screen.nativeCard.setOnClickListener(v -> ad.click());
        ad.bindView(screen.nativeCard); // counts the impression once the card has been on screen
        // Waits in real time while still idling the looper, so the impression bound above has a
        // chance to be counted.
        waitMillis(1200);
        say("native: card on screen, " + screen.nativeCard.getWidth() + "x" + screen.nativeCard.getHeight() + " px");
        screen.nativeCard.performClick();
        // The click starts an activity through the application, so its intent is read from the
        // application's queue and not the screen's.
        Intent opened = shadowOf(screen.getApplication()).getNextStartedActivity();
        say("native: click opens " + opened.getAction() + " " + opened.getDataString());
        ad.destroy();
    }

    private void admobBanner() throws Exception {
        BelvovikAdmobBanner adapter = new BelvovikAdmobBanner();
        // The Printer serves as the AdMob banner listener, and "banner" is the zone passed as the
        // server parameter.
        adapter.requestBannerAd(screen, new Printer("admob banner"), "banner", new AdSize(), null, new Bundle());
        waitFor("admob banner: onAdOpened");
        adapter.onDestroy();
    }

    private void admobInterstitial() throws Exception {
        BelvovikAdmobInterstitial adapter = new BelvovikAdmobInterstitial();
        // Passing the screen as the context makes the interstitial start its activity from the
        // screen, which is where watch looks for it.
        adapter.requestInterstitialAd(screen, new Printer("admob interstitial"), "html", null, new Bundle());
        waitFor("admob interstitial: onAdLoaded");
        adapter.showInterstitial();
        watch("admob interstitial");
        adapter.onDestroy();
    }

    private void admobRewardedVideo() throws Exception {
        final String tag = "admob rewarded: ";
        BelvovikAdmobRewardedVideo adapter = new BelvovikAdmobRewardedVideo();
        Bundle serverParameters = new Bundle();
        // The same bundle, with the zone under the key "parameter", goes to both initialize and
        // loadAd.
        serverParameters.putString("parameter", "rewarded");
        // An anonymous listener is needed because Printer does not implement the rewarded-video
        // mediation listener; each callback prints under the same tag, so waitFor can find it.
        adapter.initialize(screen, null, "user-1", new MediationRewardedVideoAdListener() {
            public void onInitializationSucceeded(MediationRewardedVideoAdAdapter a) { say(tag + "onInitializationSucceeded"); }
            public void onInitializationFailed(MediationRewardedVideoAdAdapter a, int errorCode) { say(tag + "onInitializationFailed(" + errorCode + ")"); }
            public void onAdLoaded(MediationRewardedVideoAdAdapter a) { say(tag + "onAdLoaded"); }
            public void onAdFailedToLoad(MediationRewardedVideoAdAdapter a, int errorCode) { say(tag + "onAdFailedToLoad(" + errorCode + ")"); }
            public void onAdOpened(MediationRewardedVideoAdAdapter a) { say(tag + "onAdOpened"); }
            public void onVideoStarted(MediationRewardedVideoAdAdapter a) { say(tag + "onVideoStarted"); }
            public void onRewarded(MediationRewardedVideoAdAdapter a, RewardItem reward) { say(tag + "onRewarded(" + reward.getAmount() + " " + reward.getType() + ")"); }
            public void onAdClosed(MediationRewardedVideoAdAdapter a) { say(tag + "onAdClosed"); }
            public void onAdClicked(MediationRewardedVideoAdAdapter a) { say(tag + "onAdClicked"); }
            public void onAdLeftApplication(MediationRewardedVideoAdAdapter a) { say(tag + "onAdLeftApplication"); }
        }, serverParameters, new Bundle());
        // Loading follows initialize, which hands the adapter its listener.
        adapter.loadAd(null, serverParameters, new Bundle());
        waitFor(tag + "onAdLoaded");
        adapter.showVideo();
        watch("admob rewarded");
        adapter.onDestroy();
    }

    // The part of Android that Robolectric leaves out, and the user.

    /** Robolectric's WebView loads nothing; this one finishes each page it is given, as a real one does. */
    @Implements(WebView.class)
    public static class PageLoads extends ShadowWebView {
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String history) {
            // Runs the WebViewClient's page-load callbacks, onPageFinished among them, before the
            // data is recorded, so an ad view hears that its content loaded.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, history);
        }
    }

    /**
     * Android starts the ad's activity and gives it the focus; the user presses the pre-roll's
     * start button if there is one, the media player plays a video to its end, and a second later
     * (BelvovikActivity counts it on the real clock) the user presses back until the ad ends.
     */
    private void watch(String tag) throws Exception {
        // Takes the intent the ad's show started from the screen's queue; null means showing the
        // ad started no activity.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(tag + ": no ad activity was started");
        }
        // The ad activity is built from that intent so it gets the intent's extras, then taken
        // through to resumed.
        ActivityController<BelvovikActivity> shown = Robolectric.buildActivity(BelvovikActivity.class, intent).setup();
        // Window focus is given by hand, since nothing else here gives it.
        shown.windowFocusChanged(true);
        BelvovikActivity activity = shown.get();
        // A start button means the ad has a pre-roll; its reward label is printed before the
        // button is pressed.
        if (activity.findViewById(R.id.videoStartButton) != null) {
            say(tag + ": pre-roll says \"" + ((TextView) activity.findViewById(R.id.videoRewardLabel)).getText() + "\"");
            activity.findViewById(R.id.videoStartButton).performClick();
        }
        VideoView video = activity.findViewById(R.id.videoView);
        if (video != null) {
            // A fresh player goes to the listeners the activity set on its VideoView: first
            // prepared, then completed, as if the video played to its end.
            MediaPlayer player = new MediaPlayer();
            shadowOf(video).getOnPreparedListener().onPrepared(player);
            shadowOf(video).getOnCompletionListener().onCompletion(player);
            // Advances the main looper's clock by 1.5 s, so work the activity posted with a delay
            // after completion gets run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        // Sleeps 1.1 s of real time, a tenth of a second past the second the activity counts,
        // before the back press.
        Thread.sleep(1100);
        activity.onBackPressed();
        if (!activity.isFinishing()) { // a rewarded video answers the first back with its post-roll
            say(tag + ": post-roll says \"" + ((TextView) activity.findViewById(R.id.videoRewardLabel)).getText() + "\"");
            activity.onBackPressed();
        }
        // Finishes the ad activity's lifecycle the way Android would after it closes.
        shown.pause().stop().destroy();
    }

    // Printing and waiting.

    /** Prints each callback it gets, with its values: from a Belvovik ad, or (as AdMob) from an adapter. */
    private class Printer implements BelvovikListener, BelvovikRewardedListener, BelvovikNativeAd.Listener,
            CustomEventBannerListener, CustomEventInterstitialListener {
        /**
         * The constructor stores the tag with ": " appended, so each line reads as "zone:
         * callback".
         */
        private final String tag;
        Printer(String tag) { this.tag = tag + ": "; }
        public void onAdLoaded() { say(tag + "onAdLoaded"); }
        /**
         * Prints only the view's class name, e.g. "admob banner: onAdLoaded(BelvovikBannerView)".
         */
        public void onAdLoaded(View view) { say(tag + "onAdLoaded(" + view.getClass().getSimpleName() + ")"); }
        public void onAdLoaded(BelvovikReward reward) { say(tag + "onAdLoaded, offers " + text(reward)); }
        public void onAdLoaded(NativeAdData ad) {
            say(tag + "onAdLoaded: name=" + ad.name + ", rating=" + ad.rating + ", description=" + ad.description
                    + ", button=" + ad.title + ", icon=" + ad.icon + ", images=" + Arrays.toString(ad.images)
                    + ", click=" + ad.clickUrl);
        }
        public void onAdReward(BelvovikReward reward) { say(tag + "onAdReward " + text(reward)); }
        public void onAdFailedToLoad(BelvovikError error) { say(tag + "onAdFailedToLoad " + error); }
        public void onAdFailedToLoad(int errorCode) { say(tag + "onAdFailedToLoad(" + errorCode + ")"); }
        public void onAdOpened() { say(tag + "onAdOpened"); }
        public void onAdClosed() { say(tag + "onAdClosed"); }
        public void onAdClicked() { say(tag + "onAdClicked"); }
        public void onAdLeftApplication() { say(tag + "onAdLeftApplication"); }
        /**
         * Formats a reward as "amount name (image url)".
         */
        private String text(BelvovikReward reward) { return reward.amount + " " + reward.name + " (image " + reward.image + ")"; }
    }

    private void say(String line) {
        System.out.println(line);
        printed.add(line);
    }

    private void waitFor(String line) throws InterruptedException {
        // Searches every line printed so far, not only new ones: once a line has been printed, a
        // later waitFor for that same prefix returns at once.
        waitUntil(line, () -> printed.stream().anyMatch(p -> p.startsWith(line)));
    }

    private static void waitMillis(long millis) throws InterruptedException {
        // The deadline is checked with a strict greater-than, and the wait goes through waitUntil
        // so the looper keeps running meanwhile.
        long end = System.currentTimeMillis() + millis;
        waitUntil(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before any sleep, so one that already holds returns without
        // idling. Otherwise the loop sleeps 10 ms to let background threads work, then idles the
        // main looper to run what they posted, such as an ad's load result. Past 10 s it fails,
        // naming what it waited for.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited 10 s for " + what + " in vain");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
