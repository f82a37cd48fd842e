/*
 * Drives BelvovikBannerView under Robolectric against a local TestServer, with a shared
 * TestServer.Events acting as the listener and recording callbacks as strings. showBanner attaches
 * a banner, loads it, waits until its private contentView WebView exists and then fakes the page
 * finishing. The tests cover loading and showing, refresh only while visible, link handling
 * through the in-app browser or another app, and zone and saved-state rules.
 */
package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;

import com.belvovik.mobileads.ads.BelvovikBannerView;
import com.belvovik.mobileads.listeners.BelvovikListener;

import java.lang.reflect.Field;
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
public class BannerTest {
    private TestServer server;
    private Activity activity;
    private final TestServer.Events events = new TestServer.Events();
    private final BelvovikListener listener = events;

    @Before
    public void setUp() throws Exception {
        // Test mode is a global setting and one test switches it on, so each test starts with it
        // off.
        Belvovik.setTestMode(false);
        server = TestServer.start();
        activity = Robolectric.setupActivity(Activity.class);
        // Plays the window manager's part: the activity's window is visible.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BelvovikBannerView showBanner(String zone) {
        BelvovikBannerView banner = new BelvovikBannerView(activity);
        activity.setContentView(banner);
        banner.setAdZoneId(zone);
        banner.setAdListener(listener);
        banner.loadAd();
        // Waits for the WebView to exist, since finishPage needs it non-null.
        TestServer.await(() -> contentView(banner) != null);
        finishPage(banner);
        return banner;
    }

    /** Plays the web view's part: the page has finished loading. */
    private static WebView finishPage(BelvovikBannerView banner) {
        WebView page = contentView(banner);
        // Calls the WebViewClient that the banner installed, so the banner's own page-finished
        // handling runs with no real page load.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        return page;
    }

    private static WebView contentView(BelvovikBannerView banner) {
        try {
            // Reads the private field by name, so renaming contentView breaks this helper with an
            // AssertionError.
            Field field = BelvovikBannerView.class.getDeclaredField("contentView");
            field.setAccessible(true);
            return (WebView) field.get(banner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private long requestsFor(String zone) {
        // Matches requests ending in zone=<id>, so the count covers every load and refresh for
        // that zone.
        return server.requests.stream().filter(r -> r.endsWith("zone=" + zone)).count();
    }

    @Test
    public void bannerLoadsAndShows() {
        server.ad("b1", "banner", "<p>banner</p>");
        BelvovikBannerView banner = showBanner("b1");
        // Loading and finishing the page gives two events in this order, and the WebView is the
        // banner's only child.
        assertEquals(List.of("loaded", "opened"), events);
        assertEquals(1, banner.getChildCount());
        assertEquals(true, banner.isAdReady());
        banner.destroy();
    }

    @Test
    public void bannerRefreshesWhileShownOnly() throws Exception {
        // An answer without auto refresh, then one with an interval: refreshing starts again.
        server.zone("b2", 200, "{\"type\":\"banner\",\"content\":\"<p>banner</p>\",\"refresh\":0}");
        BelvovikBannerView banner = showBanner("b2");
        server.zone("b2", 200, "{\"type\":\"banner\",\"content\":\"<p>banner</p>\",\"refresh\":1}");
        // The second answer has refresh 1; showBanner and this loadAd make two requests, so
        // waiting for three proves at least one came from the refresh timer.
        banner.loadAd();
        TestServer.await(() -> requestsFor("b2") >= 3);

        // Once hidden with GONE, the banner must make no request during the next 1.5 s.
        banner.setVisibility(View.GONE);
        long requests = requestsFor("b2");
        Thread.sleep(1500);
        assertEquals(requests, requestsFor("b2"));
        banner.destroy();
    }

    @Test
    public void linksOpenTheBrowserOrAnotherApp() {
        server.ad("b3", "banner", "<p>banner</p>");
        BelvovikBannerView banner = showBanner("b3");
        WebView page = contentView(banner);
        events.clear();

        // An http link opens BelvovikBrowser; finishing and destroying that activity must yield
        // left then closed.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/");
        Intent browserIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BelvovikBrowser.class.getName(), browserIntent.getComponent().getClassName());
        ActivityController<BelvovikBrowser> browser = Robolectric.buildActivity(BelvovikBrowser.class, browserIntent).setup();
        browser.get().finish();
        browser.pause().stop().destroy();
        assertEquals(List.of("left", "closed"), events);

        events.clear();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // Registers an activity for the market intent so the package manager reports an app that
        // can handle it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=x");
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
        // Handing a link to another app reports only left, with no closed.
        assertEquals(List.of("left"), events);
        banner.destroy();
    }

    @Test
    public void zoneRulesAndRestoredState() {
        server.ad("b4", "banner", "<p>saved</p>").ad("1461185", "banner", "<p>test</p>");
        BelvovikBannerView noZone = new BelvovikBannerView(activity);
        noZone.setAdListener(listener);
        noZone.loadAd();
        // With no zone set, loadAd fails with INVALID_ZONE straight away, with no wait.
        assertEquals(List.of("failed INVALID_ZONE"), events);
        // A banner saved before it had an adapter restores with no ad.
        BelvovikBannerView unloaded = new BelvovikBannerView(activity);
        unloaded.onRestoreInstanceState(noZone.onSaveInstanceState());
        assertEquals(false, unloaded.isAdReady());

        // Test mode loads the test zone, whatever the zone.
        Belvovik.setTestMode(true);
        events.clear();
        // Destroyed right after showing; only the request count matters here.
        showBanner("").destroy();
        assertEquals(1, requestsFor("1461185"));
        Belvovik.setTestMode(false);

        // A restored banner shows its saved ad without asking again.
        BelvovikBannerView banner = showBanner("b4");
        Parcel parcel = Parcel.obtain();
        // The state goes through a real Parcel write and read, so the saved ad must survive
        // parceling as well as the view's own save.
        parcel.writeParcelable(banner.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        Parcelable state = parcel.readParcelable(BelvovikBannerView.class.getClassLoader());
        banner.destroy();
        BelvovikBannerView restored = new BelvovikBannerView(activity);
        restored.onRestoreInstanceState(state);
        assertEquals(1, restored.getChildCount());
        assertEquals(true, restored.isAdReady());
        assertEquals(1, requestsFor("b4"));
        restored.destroy();
    }
}
