package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.belvovik.mobileads.ads.BelvovikInterstitial;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.models.BelvovikError;

import java.time.Duration;
import java.util.ArrayList;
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
    private TestServer server;
    private final List<String> events = new ArrayList<>();

    private final BelvovikListener listener = new BelvovikListener() {
        public void onAdLoaded() { events.add("loaded"); }
        public void onAdFailedToLoad(BelvovikError error) { events.add("failed " + error); }
        public void onAdOpened() { events.add("opened"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdLeftApplication() { events.add("left"); }
    };

    @Before
    public void setUp() throws Exception {
        Belvovik.initialize(RuntimeEnvironment.getApplication());
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void htmlInterstitialShowsAndCloses() {
        server.ad("html1", "html", "<p>ad</p>");
        BelvovikInterstitial interstitial = new BelvovikInterstitial("html1");
        interstitial.setAdListener(listener);
        interstitial.loadAd();
        TestServer.await(() -> events.contains("loaded"));

        Activity host = Robolectric.setupActivity(Activity.class);
        interstitial.show(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<BelvovikActivity> controller = Robolectric.buildActivity(BelvovikActivity.class, intent).setup();
        BelvovikActivity activity = controller.get();
        WebView page = activity.findViewById(R.id.interstitial_ad);
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertEquals(View.GONE, activity.findViewById(R.id.closeButton).getVisibility());
        TestServer.await(() -> true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.closeButton).getVisibility());
        controller.windowFocusChanged(true);
        System.out.println("DBG " + System.currentTimeMillis() + " " + android.os.SystemClock.uptimeMillis());
        try { Thread.sleep(1100); } catch (InterruptedException e) { }
        activity.findViewById(R.id.closeButton).performClick();
        assertEquals(true, activity.isFinishing());
        controller.destroy();
        assertEquals(List.of("loaded", "opened", "closed"), events);
    }
}
