/*
 * Runs HTML interstitials against the local test server under Robolectric, covering the path from
 * loadAd through show, the ad activity's lifecycle and its close. Each test fetches an ad with
 * load and calls show on a plain host activity. It then builds BelvovikActivity from the intent
 * that show started, because Robolectric records started intents rather than launching them. All
 * callbacks land in the shared events list, so assertions compare the exact order of listener
 * words.
 */
package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.belvovik.mobileads.ads.BelvovikInterstitial;
import com.belvovik.mobileads.listeners.BelvovikListener;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * Replaced before each test by setUp, which also initializes the library and points it at this
     * server.
     */
    private TestServer server;
    private final TestServer.Events events = new TestServer.Events();
    /**
     * Events is both the list and the listener, so every callback appends straight to what the
     * assertions read.
     */
    private final BelvovikListener listener = events;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BelvovikInterstitial load(String zone) {
        BelvovikInterstitial interstitial = new BelvovikInterstitial(zone);
        interstitial.setAdListener(listener);
        interstitial.loadAd();
        // Waits for the first callback of either kind, loaded or failed, so callers must check
        // events themselves.
        TestServer.await(() -> !events.isEmpty());
        return interstitial;
    }

    private ActivityController<BelvovikActivity> startShown(Activity host) {
        // Robolectric does not launch activities; show only leaves its intent on the host's
        // shadow, which this reads and consumes.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(BelvovikActivity.class, intent).setup();
    }

    @Test
    public void htmlInterstitialShowsAndCloses() throws Exception {
        server.ad("html1", "html", "<p>ad</p>");
        BelvovikInterstitial interstitial = load("html1");
        Activity host = Robolectric.setupActivity(Activity.class);
        interstitial.show(host);
        ActivityController<BelvovikActivity> controller = startShown(host);
        BelvovikActivity activity = controller.get();
        WebView page = activity.findViewById(R.id.interstitial_ad);
        // The WebView does not render under Robolectric, so page completion is fired by hand; the
        // close button's delay is timed from here.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        View close = activity.findViewById(R.id.closeButton);
        assertEquals(View.GONE, close.getVisibility());
        // Moves the main looper's virtual clock 1500 ms, so the delayed task that reveals close
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, close.getVisibility());

        // A followed link opens the in-app browser and counts as leaving the app.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/");
        assertEquals(BelvovikBrowser.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        controller.windowFocusChanged(true);
        // Wall-clock wait, not looper time, past the one-second delay counted from window focus.
        Thread.sleep(1100);
        close.performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertEquals(List.of("loaded", "opened", "left", "closed"), events);
        // loadAd joined the constructor's fetch; the next ad is fetched after the close.
        TestServer.await(() -> server.requests.size() == 2);
    }

    @Test
    public void showAndLoadErrors() {
        server.ad("html2", "html", "<p>ad</p>").ad("empty", "html", "");
        Activity host = Robolectric.setupActivity(Activity.class);
        BelvovikInterstitial notReady = new BelvovikInterstitial("html2");
        notReady.setAdListener(listener);
        notReady.show(host);
        assertEquals(List.of("failed NOT_READY"), events);

        events.clear();
        BelvovikInterstitial first = load("html2");
        first.show(host);
        ActivityController<BelvovikActivity> controller = startShown(host);
        // Drops the first ad's events so only the second ad's are checked.
        events.clear();
        BelvovikInterstitial second = load("html2");
        second.show(host);
        // The second ad loads but cannot show while the first ad's activity is still alive.
        assertEquals(List.of("loaded", "failed ALREADY_DISPLAYED"), events);
        controller.destroy();

        events.clear();
        // An empty content field is reported as no ad rather than as a loaded one.
        BelvovikInterstitial empty = load("empty");
        assertEquals(List.of("failed NO_AD"), events);
        assertEquals(false, empty.isAdReady());
    }
}
