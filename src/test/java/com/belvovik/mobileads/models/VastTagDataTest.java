/*
 * Feeds hand-written VAST documents to VastTagData.parse and checks the fields it fills:
 * impressions, errors, title, linear video data, end card and reward extension. One test serves an
 * inner document from the local test server, so the parse follows a wrapper's VASTAdTagURI and
 * merges outer and inner data. Another checks the exceptions for a document with nothing to play
 * and for a root that is not VAST. The inline document mixes CDATA and plain text, several media
 * files and companions, so ordering and unescaping are checked.
 */
package com.belvovik.mobileads.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belvovik.mobileads.TestServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class VastTagDataTest {
    /**
     * Mixes CDATA and bare URLs, lists two media files high bitrate first, has two companions, and
     * gives PreRollMessageOn as 1 rather than true.
     */
    private static final String INLINE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<VAST version=\"3.0\">\n"
            + " <Ad id=\"ad-1\">\n"
            + "  <InLine>\n"
            + "   <AdSystem version=\"1.0\">Belvovik</AdSystem>\n"
            + "   <AdTitle>Spring sale</AdTitle>\n"
            + "   <Error><![CDATA[https://t.example/error?code=[ERRORCODE]]]></Error>\n"
            + "   <Impression id=\"imp\"><![CDATA[https://t.example/imp?a=1&b=2]]></Impression>\n"
            + "   <Creatives>\n"
            + "    <Creative id=\"c-1\" sequence=\"1\">\n"
            + "     <Linear skipoffset=\"10%\">\n"
            + "      <Duration>00:00:30.500</Duration>\n"
            + "      <TrackingEvents>\n"
            + "       <Tracking event=\"start\"><![CDATA[https://t.example/start]]></Tracking>\n"
            + "       <Tracking event=\"complete\">https://t.example/complete</Tracking>\n"
            + "      </TrackingEvents>\n"
            + "      <VideoClicks>\n"
            + "       <ClickThrough><![CDATA[https://shop.example/landing?x=1&y=2]]></ClickThrough>\n"
            + "       <ClickTracking>https://t.example/click</ClickTracking>\n"
            + "      </VideoClicks>\n"
            + "      <MediaFiles>\n"
            + "       <MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"800\" width=\"1280\" height=\"720\">"
            + "<![CDATA[https://cdn.example/high.mp4]]></MediaFile>\n"
            + "       <MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"300\" width=\"640\" height=\"360\">"
            + "https://cdn.example/low.mp4</MediaFile>\n"
            + "      </MediaFiles>\n"
            + "     </Linear>\n"
            + "    </Creative>\n"
            + "    <Creative id=\"c-2\">\n"
            + "     <CompanionAds>\n"
            + "      <Companion id=\"2\" width=\"300\" height=\"250\">\n"
            + "       <StaticResource creativeType=\"image/png\">https://cdn.example/small.png</StaticResource>\n"
            + "      </Companion>\n"
            + "      <Companion id=\"1\" width=\"320\" height=\"480\">\n"
            + "       <StaticResource creativeType=\"image/png\"><![CDATA[https://cdn.example/end.png]]></StaticResource>\n"
            + "      </Companion>\n"
            + "     </CompanionAds>\n"
            + "    </Creative>\n"
            + "   </Creatives>\n"
            + "   <Extensions>\n"
            + "    <Extension name=\"RewardedVideo\">\n"
            + "     <RewardedVideoOn>true</RewardedVideoOn>\n"
            + "     <VirtualCurrency>coins</VirtualCurrency>\n"
            + "     <RewardPerView>25</RewardPerView>\n"
            + "     <PreRollMessageOn>1</PreRollMessageOn>\n"
            + "    </Extension>\n"
            + "   </Extensions>\n"
            + "  </InLine>\n"
            + " </Ad>\n"
            + "</VAST>\n";

    @Test
    public void parsesInLineAd() throws Exception {
        VastTagData vast = VastTagData.parse(INLINE);
        // CDATA content is kept as written, so the ampersands stay in the URL.
        assertArrayEquals(new String[]{"https://t.example/imp?a=1&b=2"}, vast.impressions);
        // The [ERRORCODE] macro is left in place; parsing does not fill it.
        assertArrayEquals(new String[]{"https://t.example/error?code=[ERRORCODE]"}, vast.errors);
        assertEquals("Spring sale", vast.adTitle);

        VideoData video = vast.videoData;
        // 00:00:30.500 becomes milliseconds: 30 s plus 500 ms is 30500.
        assertEquals(30500, video.duration);
        // A percent skip offset is taken of the duration: 10% of 30500 ms is 3050 ms.
        assertEquals(3050, video.skipOffset);
        assertEquals(2, video.mediaSources.length);
        // Media sources come back in ascending bitrate, 300 before 800, although the document
        // lists them the other way.
        assertEquals("https://cdn.example/low.mp4", video.mediaSources[0].url);
        assertEquals(300, video.mediaSources[0].bitrate);
        assertEquals("https://cdn.example/high.mp4", video.mediaSources[1].url);
        assertEquals(2, video.trackingEvents.length);
        assertEquals("start", video.trackingEvents[0].event);
        assertEquals("https://t.example/start", video.trackingEvents[0].url);
        assertEquals("complete", video.trackingEvents[1].event);
        assertEquals("https://t.example/complete", video.trackingEvents[1].url);
        assertEquals("https://shop.example/landing?x=1&y=2", video.clickTracking.clickThrough);
        assertArrayEquals(new String[]{"https://t.example/click"}, video.clickTracking.clickTrackings);

        // Each Companion is read; the last one's size and resource are kept.
        assertArrayEquals(new Integer[]{2, 1}, vast.endCard.companionIds);
        assertEquals("image/png", vast.endCard.staticResource.creativeType);
        assertEquals("https://cdn.example/end.png", vast.endCard.staticResource.resourceUrl);
        assertEquals(320, vast.endCard.width);
        assertEquals(480, vast.endCard.height);

        assertTrue(vast.hasReward());
        assertEquals("coins", vast.reward.virtualCurrency);
        assertEquals(25, vast.reward.rewardPerView);
        // "1" counts as true for the pre-roll flag.
        assertTrue(vast.reward.preRollMessageOn);
    }

    @Test
    public void followsWrapperIntoInLineDocument() throws Exception {
        // Starts the library and server; the wrapper's tag URI points at it, so parse fetches the
        // inner document over HTTP during the call.
        TestServer server = TestServer.start();
        String inner = "<VAST version=\"3.0\"><Ad id=\"inner\"><InLine>"
                + "<Impression>https://t.example/inner-imp</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:15</Duration>"
                + "<TrackingEvents><Tracking event=\"start\">https://t.example/inner-start</Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile bitrate=\"500\">https://cdn.example/inner.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
        server.file("/inner.xml", inner.getBytes(StandardCharsets.UTF_8));
        String wrapper = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<VAST version=\"2.0\">\n <Ad id=\"outer\">\n  <Wrapper>\n"
                + "   <AdSystem>Network</AdSystem>\n"
                + "   <VASTAdTagURI>" + server.url("/inner.xml") + "</VASTAdTagURI>\n"
                + "   <Impression>https://t.example/wrapper-imp</Impression>\n"
                + "   <Creatives>\n    <Creative>\n     <Linear>\n      <TrackingEvents>\n"
                + "       <Tracking event=\"start\">https://t.example/wrapper-start</Tracking>\n"
                + "      </TrackingEvents>\n     </Linear>\n    </Creative>\n   </Creatives>\n"
                + "  </Wrapper>\n </Ad>\n</VAST>\n";

        VastTagData vast = VastTagData.parse(wrapper);
        // The inner document has been fetched by the time parse returns, so the server can stop
        // here.
        server.stop();
        // Wrapper impressions come first, then the inline ones.
        assertArrayEquals(new String[]{"https://t.example/wrapper-imp", "https://t.example/inner-imp"}, vast.impressions);
        assertEquals(15000, vast.videoData.duration);
        // Without a skipoffset attribute the skip offset is -1.
        assertEquals(-1, vast.videoData.skipOffset);
        assertEquals(1, vast.videoData.mediaSources.length);
        assertEquals("https://cdn.example/inner.mp4", vast.videoData.mediaSources[0].url);
        // Tracking events are merged as well, wrapper first.
        assertEquals(2, vast.videoData.trackingEvents.length);
        assertEquals("https://t.example/wrapper-start", vast.videoData.trackingEvents[0].url);
        assertEquals("https://t.example/inner-start", vast.videoData.trackingEvents[1].url);
    }

    @Test
    public void rejectsUnplayableOrForeignDocuments() {
        // Strips the whole MediaFiles block, across lines thanks to (?s), leaving a linear
        // creative with nothing to play.
        String noMedia = INLINE.replaceAll("(?s)<MediaFiles>.*</MediaFiles>", "");
        assertThrows(IllegalStateException.class, () -> VastTagData.parse(noMedia));
        // A VMAP root is rejected by the parser as a document that is not VAST.
        assertThrows(XmlPullParserException.class, () -> VastTagData.parse("<VMAP version=\"1.0\"><Ad/></VMAP>"));
    }
}
