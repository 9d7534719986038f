package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Site extraction (one site page or API each, served on loopback) and the extraction log. */
@RunWith(RobolectricTestRunner.class)
public class GenericVideoExtractorTest {

    private Loopback server;

    @Before
    public void setUp() throws IOException {
        server = Loopback.start();
        for (String h : new String[] { "www.facebook.com", "www.tiktok.com", "www.instagram.com",
                "www.pinterest.com", "www.kuaishou.com" }) server.routeHttps(h);
    }

    @After
    public void tearDown() { server.close(); }

    private void page(String path, String body) {
        server.file(path, body.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** "label url" of each option. */
    private static List<String> options(GenericVideoExtractor.GenericVideo v) {
        List<String> out = new ArrayList<>();
        for (GenericVideoExtractor.GenericOption o : v.options) out.add(o.label + " " + o.url);
        return out;
    }

    @Test
    public void facebookReelGivesHdThenSd() throws Exception {
        page("/reel/1234567890", "<meta property=\"og:title\" content=\"Cats &amp; dogs\">"
                + "<script>{\"browser_native_hd_url\":\"https:\\/\\/video.xx.fbcdn.net\\/hd.mp4?oh=1&efg=2\","
                + "\"browser_native_sd_url\":\"https:\\/\\/video.xx.fbcdn.net\\/sd.mp4\"}</script>");
        GenericVideoExtractor.GenericVideo v = GenericVideoExtractor.extract("https://www.facebook.com/reel/1234567890");
        assertEquals("Facebook", v.platform);
        assertEquals("Cats & dogs", v.title);
        assertEquals(List.of("Video (HD) https://video.xx.fbcdn.net/hd.mp4?oh=1&efg=2",
                "Video (SD) https://video.xx.fbcdn.net/sd.mp4"), options(v));
    }

    @Test
    public void tiktokVideoGivesPlayAndDownloadAddresses() throws Exception {
        page("/@cat/video/7300000000000000001", "<script id=\"__UNIVERSAL_DATA_FOR_REHYDRATION__\">{\"video\":{"
                + "\"playAddr\":\"https:\\u002F\\u002Fv16-webapp.tiktok.com\\u002Fp.mp4?a=1\","
                + "\"downloadAddr\":\"https:\\u002F\\u002Fv16-webapp.tiktok.com\\u002Fd.mp4\"}}</script>");
        GenericVideoExtractor.GenericVideo v = GenericVideoExtractor.extract(
                "https://www.tiktok.com/@cat/video/7300000000000000001");
        assertEquals("TikTok", v.platform);
        assertEquals(List.of("Video https://v16-webapp.tiktok.com/p.mp4?a=1",
                "Video (alt) https://v16-webapp.tiktok.com/d.mp4"), options(v));
    }

    @Test
    public void tiktokH264VariantsAreLabelledByBitrateNotAsHevc() throws Exception {
        page("/@cat/video/7300000000000000002", "<script>{\"bitrateInfo\":["
                + "{\"Bitrate\":1000,\"CodecType\":\"h264\",\"PlayAddr\":{\"UrlList\":[\"https://v16.tiktok.com/lo.mp4\"]}},"
                + "{\"Bitrate\":2000,\"CodecType\":\"h264\",\"PlayAddr\":{\"UrlList\":[\"https://v16.tiktok.com/hi.mp4\"]}}]}</script>");
        GenericVideoExtractor.GenericVideo v = GenericVideoExtractor.extract(
                "https://www.tiktok.com/@cat/video/7300000000000000002");
        assertEquals(List.of("Highest quality https://v16.tiktok.com/hi.mp4",
                "High quality 2 https://v16.tiktok.com/lo.mp4"), options(v));
    }

    @Test
    public void instagramReelGivesItsVideoVersion() throws Exception {
        page("/reel/Cx1AbC2dE3f/", "<script>{\"video_versions\":[{\"type\":101,"
                + "\"url\":\"https:\\/\\/scontent.cdninstagram.com\\/o1\\/v.mp4?efg=1\"}]}</script>");
        GenericVideoExtractor.GenericVideo v = GenericVideoExtractor.extract("https://www.instagram.com/reel/Cx1AbC2dE3f/");
        assertEquals("Instagram", v.platform);
        assertEquals(List.of("Video https://scontent.cdninstagram.com/o1/v.mp4?efg=1"), options(v));
    }

    @Test
    public void pinterestPinResourceGivesMp4BeforeHlsAndSkipsHevc() throws Exception {
        server.file("/resource/PinResource/get/", ("{\"resource_response\":{\"data\":{\"title\":\"Cake\",\"videos\":{\"video_list\":{"
                + "\"V_HLSV4\":{\"url\":\"https://v1.pinimg.com/videos/mc/hls/a.m3u8\",\"height\":1080},"
                + "\"V_HEVC_MP4_T5\":{\"url\":\"https://v1.pinimg.com/videos/mc/hevc/a.mp4\",\"height\":1080},"
                + "\"V_720P\":{\"url\":\"https://v1.pinimg.com/videos/mc/720p/a.mp4\",\"height\":720}}}}}}")
                .getBytes(StandardCharsets.UTF_8), "application/json");
        GenericVideoExtractor.GenericVideo v = GenericVideoExtractor.extract("https://www.pinterest.com/pin/987654321/");
        assertEquals("Pinterest", v.platform);
        assertEquals("Cake", v.title);
        assertEquals(List.of("720p https://v1.pinimg.com/videos/mc/720p/a.mp4",
                "1080p (HLS) https://v1.pinimg.com/videos/mc/hls/a.m3u8"), options(v));
        assertTrue(server.requests.get(0), server.requests.get(0).contains("source_url=%2Fpin%2F987654321%2F"));
    }

    @Test
    public void kuaishouFallsBackToGraphqlAndLogsTheRoutes() throws Exception {
        // No page carries state (404s), so route B asks the GraphQL API for the photo.
        server.handle("/graphql", ex -> {
            String q = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String body = !q.contains("\"photoId\":\"3xk9abc\"") ? "{}"
                    : "{\"data\":{\"visionVideoDetail\":{\"photo\":{\"caption\":\"Dance\",\"manifest\":{\"adaptationSet\":[{\"representation\":["
                    + "{\"url\":\"https://v2.kwaicdn.com/a_720.mp4\",\"width\":720,\"height\":1280,\"avgBitrate\":900,\"codecs\":\"avc1\"},"
                    + "{\"url\":\"https://v2.kwaicdn.com/a_1080.mp4\",\"width\":1080,\"height\":1920,\"avgBitrate\":2000,\"codecs\":\"hev1\"}"
                    + "]}]}}}}}";
            Loopback.send(ex, body.getBytes(StandardCharsets.UTF_8), "application/json");
        });
        GenericVideoExtractor.GenericVideo v = GenericVideoExtractor.extract("https://www.kuaishou.com/short-video/3xk9abc");
        assertEquals("Kuaishou", v.platform);
        assertEquals("Dance", v.title);
        assertEquals(List.of("1080p https://v2.kwaicdn.com/a_1080.mp4", "720p https://v2.kwaicdn.com/a_720.mp4"), options(v));
        assertTrue(server.requests.contains("POST /graphql"));

        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("ExtractionReport")) {
            if (i.type == Log.INFO) log.add(i.msg);
        }
        assertTrue(log.toString(), log.contains("kuaishou: routeA1 photo=false id=3xk9abc"));
        assertTrue(log.toString(), log.contains("kuaishou: routeB photo=true"));
        assertTrue(log.toString(), log.contains("kuaishou: options=2"));
    }

    @Test
    public void unsupportedLinkAndPageWithoutVideoFail() throws Exception {
        page("/@cat/video/1", "<html><title>TikTok - Make Your Day</title></html>");
        // a Facebook page whose only CDN address is a profile picture offers it as no video
        page("/reel/555", "<img src=\"https://scontent.xx.fbcdn.net/v/t39.30808-1/p.jpg?stp=1\">");
        String[][] failures = { { "https://vimeo.com/123456", "Platform not supported" },
                { "https://www.youtube.com/watch?v=abcdefghijk", "Platform not supported" },
                { "https://www.tiktok.com/@cat/video/1", "No video found" },
                { "https://www.facebook.com/reel/555", "No video found" } };
        for (String[] f : failures) {
            try {
                GenericVideoExtractor.extract(f[0]);
                fail(f[0]);
            } catch (IOException e) {
                assertEquals(f[0], f[1], e.getMessage());
            }
        }

        // MainActivity tells the two apart
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        String[][] cases = { { "https://vimeo.com/123456", a.getString(R.string.platform_not_supported) },
                { "https://www.tiktok.com/@cat/video/1", a.getString(R.string.extract_failed) } };
        for (String[] c : cases) {
            ((EditText) root.getChildAt(0)).setText(c[0]);
            root.getChildAt(1).performClick();
            assertTrue(c[0], Loopback.await(() -> c[1].equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        }
    }
}
