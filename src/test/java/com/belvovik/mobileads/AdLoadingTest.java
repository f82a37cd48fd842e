/*
 * Runs BelvovikNativeAd against a local TestServer under Robolectric, recording every listener
 * call in events in order. The tests check JSON parsing into NativeAdData, impressions and clicks,
 * rejection of non-native ads, inertness after destroy, and which BelvovikError each server or
 * network failure gives. load clears events, starts a load and blocks until the first callback.
 */
package com.belvovik.mobileads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.belvovik.mobileads.ads.BelvovikNativeAd;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.NativeAdData;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdLoadingTest {
    private TestServer server;
    private final List<Object> events = new ArrayList<>();

    /**
     * Stores the NativeAdData or the BelvovikError itself, so tests can compare events with
     * expected values and tell success from failure by type.
     */
    private final BelvovikNativeAd.Listener listener = new BelvovikNativeAd.Listener() {
        public void onAdLoaded(NativeAdData data) { events.add(data); }
        public void onAdFailedToLoad(BelvovikError error) { events.add(error); }
    };

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits only for the first event, so a test expecting exactly one must check the size itself,
     * as first does.
     */
    private BelvovikNativeAd load(String zone) {
        events.clear();
        BelvovikNativeAd ad = new BelvovikNativeAd(zone);
        ad.setAdListener(listener);
        ad.loadAd();
        TestServer.await(() -> !events.isEmpty());
        return ad;
    }

    private static JSONObject image(String file, int isIcon) throws Exception {
        return new JSONObject().put("file", file).put("is_icon", isIcon);
    }

    @Test
    public void nativeAdLoadsTracksImpressionsAndOpensClick() throws Exception {
        // Three images, two of them flagged is_icon: the assertions below expect the first icon as
        // icon, only the non-icon in images, and the description with its tags removed and entity
        // decoded.
        JSONObject item = new JSONObject()
                .put("button", "Install")
                .put("click_url", "https://shop.example/app?id=7")
                .put("description", "<b>Best</b> &amp; fastest")
                .put("impression_urls", new JSONArray().put(server.url("/imp1")).put(server.url("/imp2")))
                .put("name", "Super App")
                .put("rating", 4.5)
                .put("rating_pc", 90)
                .put("show_rating", 1)
                .put("images", new JSONArray()
                        .put(image("https://cdn.example/icon1.png", 1))
                        .put(image("https://cdn.example/shot.png", 0))
                        .put(image("https://cdn.example/icon2.png", 1)));
        server.ad("native1", "native", new JSONArray().put(item).toString());

        BelvovikNativeAd ad = load("native1");
        NativeAdData data = (NativeAdData) events.get(0);
        assertEquals("Install", data.title);
        assertEquals("https://shop.example/app?id=7", data.clickUrl);
        assertEquals("Best & fastest", data.description);
        assertEquals("Super App", data.name);
        assertEquals(4.5, data.rating, 0);
        assertEquals("https://cdn.example/icon1.png", data.icon);
        assertArrayEquals(new String[]{"https://cdn.example/shot.png"}, data.images);

        Activity activity = Robolectric.setupActivity(Activity.class);
        View view = new View(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 200));
        // Bound twice in a row on a 300 by 200 view; both impression URLs must still be requested.
        ad.bindView(view);
        ad.bindView(view);
        TestServer.await(() -> server.received("/imp1") && server.received("/imp2"));
        // Impressions go once an ad: a later bind sends none, and no earlier bind's timer sends
        // the next ad's.
        ad.bindView(view);
        // The 1.5 s sleeps give timers started by earlier binds time to fire, so a second
        // impression would show up in the count below.
        Thread.sleep(1500);
        TestServer.await(() -> true);
        // Loading again from the same server answer gives a second loaded entry in events.
        ad.loadAd();
        TestServer.await(() -> events.size() == 2);
        Thread.sleep(1500);
        TestServer.await(() -> true);
        Thread.sleep(300);
        // Counts by prefix, so /imp1 with any query string is included.
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/imp1")).count());

        ad.click();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://shop.example/app?id=7"), opened.getData());
    }

    @Test
    public void nativeAdRejectsOtherTypesAndIsInertAfterDestroy() throws Exception {
        server.ad("html1", "html", "<p>ad</p>");
        BelvovikNativeAd ad = load("html1");
        // A non-native type is reported as INVALID_ZONE rather than NO_AD.
        assertEquals(List.of(BelvovikError.INVALID_ZONE), events);
        assertEquals(false, ad.isAdReady());

        events.clear();
        // The request count is taken before destroy; after it, loadAd must neither contact the
        // server nor call the listener.
        int requests = server.requests.size();
        ad.destroy();
        ad.loadAd();
        Thread.sleep(300);
        TestServer.await(() -> true);
        assertEquals(requests, server.requests.size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void fetchAdReportsEachFailure() throws Exception {
        // Each zone maps one server answer to an expected error: 204, or 200 with no body, gives
        // NO_AD, an unregistered zone INVALID_ZONE, and a 500 or unparseable body REQUEST_FAILED.
        server.zone("none", 204, "").zone("empty", 200, "").zone("broken", 500, "oops")
                .zone("garbled", 200, "{not json");
        assertEquals(BelvovikError.NO_AD, first(load("none")));
        assertEquals(BelvovikError.NO_AD, first(load("empty")));
        assertEquals(BelvovikError.INVALID_ZONE, first(load("unknown")));
        assertEquals(BelvovikError.REQUEST_FAILED, first(load("broken")));
        assertEquals(BelvovikError.REQUEST_FAILED, first(load("garbled")));

        int closedPort;
        // Port 0 gets a free port, which is closed again on leaving the try, so a load from that
        // address fails with NETWORK_FAILURE.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Belvovik.setServerUrl("http://127.0.0.1:" + closedPort + "/ad");
        assertEquals(BelvovikError.NETWORK_FAILURE, first(load("none")));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same zone reports NO_NETWORK instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(BelvovikError.NO_NETWORK, first(load("none")));
    }

    private Object first(BelvovikNativeAd ad) {
        // Exactly one callback is required, so a second event from the same load fails the test.
        assertEquals(1, events.size());
        return events.get(0);
    }
}
