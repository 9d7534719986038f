/*
 * Turns a share link from Facebook, TikTok, Instagram, Pinterest or Kuaishou into a GenericVideo:
 * an optional title plus an ordered list of direct media URLs. extract detects the platform from
 * the URL and hands Pinterest and Kuaishou to their own extractors. For the other three it fetches
 * the page, runs the platform parser, then a CDN-host sweep, retries with other URLs and user
 * agents, and finally story-photo fallbacks, throwing IOException when the list is still empty.
 * Every parser appends to v.options and skips URLs already there, so later stages only add what
 * earlier ones missed. Each fetch helper stores the redirect-final URL in a per-thread slot, and
 * callers read that slot straight after the fetch they care about.
 */
package com.ixdelio.ytdownloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the only state they share is the per-thread final-URL slot, so
 * concurrent calls on different threads do not see each other's redirect results.
 */
public class GenericVideoExtractor {

    /**
     * One downloadable choice. label is the text offered for it, url is the direct media link, and
     * suffix is the extension the parsers assign: "mp4" for every video option, HLS included, and
     * "jpg" for every photo option made by addImageOption.
     */
    public static class GenericOption {
        public String label;
        public String url;
        public String suffix;
        /**
         * True only for options created by addImageOption, which is how callers can tell a photo
         * apart from a video that shares the same option list.
         */
        public boolean isImage;

        public GenericOption(String label, String url, String suffix) {
            this.label = label;
            this.url = url;
            this.suffix = suffix;
        }
    }

    /**
     * Result of one extraction. options is filled in priority order, so index 0 is the parser's
     * preferred pick; resolvedUrl is the URL the page fetch ended on after redirects, or for
     * Pinterest and Kuaishou a canonical URL built from the id when no redirect was seen.
     */
    public static class GenericVideo {
        public String platform;
        public String title;
        /**
         * Starts empty, and every stage of the extractors treats an empty list as "nothing found
         * yet" to decide whether to run the next fallback.
         */
        public List<GenericOption> options = new ArrayList<GenericOption>();
        public boolean isStory;
        public boolean fromWebView;
        public String resolvedUrl;     // final URL after redirects
    }

    /**
     * Desktop browser identity sent for the Kuaishou landing visit, the desktop short-video page
     * and the GraphQL request.
     */
    private static final String KUAISHOU_DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";
    /**
     * Mobile browser identity used for Kuaishou route A1, and also reused as the mobile user agent
     * in the Facebook and Instagram tier-2 retries.
     */
    private static final String KUAISHOU_MOBILE_UA =
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1";
    /**
     * Sent as the Referer on every Kuaishou page fetch and also fetched itself as the
     * cookie-priming visit before the real lookups.
     */
    private static final String KUAISHOU_REFERER = "https://www.kuaishou.com/";

    // Final URL of the most recent page fetch on this thread.
    private static final ThreadLocal<String> lastFetchFinalUrl = new ThreadLocal<String>();

    public static boolean isStoryUrl(String url) {
        if (url == null) return false;
        String u = url.toLowerCase();
        if (u.contains("/stories/")) return true;
        if (u.contains("tiktok.com") && u.contains("/story")) return true;
        if (u.contains("instagram.com/s/") || u.contains("instagr.am/s/")) return true;
        return false;
    }

    // Detects a story from the og:url (or canonical link, in either attribute order)
    // by the platform-specific path shape.
    public static boolean detectStoryFromHtml(String html, String platform) {
        // Null HTML counts as no story. The og:url meta tag wins; only when it is absent are the
        // two canonical-link patterns tried, first with rel before href, then href before rel.
        if (html == null) return false;
        String ogUrl = null;
        try {
            ogUrl = metaContent(html, "og:url");
            if (ogUrl == null) {
                java.util.regex.Matcher m = Pattern
                        .compile("<link[^>]+rel=[\"']canonical[\"'][^>]+href=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE)
                        .matcher(html);
                if (m.find()) {
                    ogUrl = decodeHtmlEntities(m.group(1));
                }
            }
            if (ogUrl == null) {
                java.util.regex.Matcher m = Pattern
                        .compile("<link[^>]+href=[\"']([^\"']+)[\"'][^>]+rel=[\"']canonical[\"']", Pattern.CASE_INSENSITIVE)
                        .matcher(html);
                if (m.find()) {
                    ogUrl = decodeHtmlEntities(m.group(1));
                }
            }
        } catch (Throwable ignored) {}
        // Story status depends on the platform: Facebook and Instagram need "/stories/" in the
        // found URL, TikTok needs "/story", and every other platform returns false even if its
        // page URL has such a path.
        if (ogUrl == null) return false;
        String og = ogUrl.toLowerCase();
        if ("Facebook".equals(platform) || "Instagram".equals(platform)) {
            return og.contains("/stories/");
        }
        if ("TikTok".equals(platform)) {
            return og.contains("/story");
        }
        return false;
    }

    /**
     * The checks run on the lowercased URL in a fixed order, and the first hit wins. The returned
     * names are the exact strings the rest of the class compares with equals, so changing one
     * means changing every comparison. Null or unmatched input gives "Unknown".
     */
    public static String detectPlatform(String url) {
        if (url == null) return "Unknown";
        String u = url.toLowerCase();
        if (u.contains("youtube.com") || u.contains("youtu.be")) return "YouTube";
        if (u.contains("facebook.com") || u.contains("fb.watch") || u.contains("fb.gg")) return "Facebook";
        if (u.contains("tiktok.com")) return "TikTok";
        if (u.contains("instagram.com") || u.contains("instagr.am")) return "Instagram";
        if (isPinterestUrl(u)) return "Pinterest";
        if (isKuaishouUrl(u)) return "Kuaishou";
        return "Unknown";
    }

    /**
     * Expects an already lowercased URL. "pinterest." matches any country domain, "pin.it/"
     * matches short links with a path, and endsWith covers the bare short host.
     */
    private static boolean isPinterestUrl(String u) {
        return u.contains("pinterest.") || u.contains("pin.it/") || u.endsWith("pin.it");
    }

    /**
     * Expects an already lowercased URL; any of the four host fragments marks a Kuaishou link.
     */
    private static boolean isKuaishouUrl(String u) {
        return u.contains("kuaishou.com") || u.contains("kuaishou.cn")
                || u.contains("chenzhongtech.com") || u.contains("gifshow.com");
    }

    public static String extractId(String url, String platform) {
        if (url == null) return "";
        try {
            if ("Facebook".equals(platform)) {
                Matcher m0 = Pattern.compile("/(?:videos|reel)/([0-9]+)").matcher(url);
                if (m0.find()) return m0.group(1);
                Matcher mShare = Pattern.compile("/share/[vr]/([A-Za-z0-9_-]+)").matcher(url);
                if (mShare.find()) return mShare.group(1);
                Matcher m1 = Pattern.compile("[?&]v=([0-9]+)").matcher(url);
                if (m1.find()) return m1.group(1);
                Matcher m2 = Pattern.compile("fb\\.watch/([A-Za-z0-9_-]+)").matcher(url);
                if (m2.find()) return m2.group(1);
                Matcher mStory = Pattern.compile("/stories/([0-9]+)").matcher(url);
                if (mStory.find()) return mStory.group(1);
            } else if ("TikTok".equals(platform)) {
                Matcher m0 = Pattern.compile("/video/([0-9]+)").matcher(url);
                if (m0.find()) return m0.group(1);
                Matcher m1 = Pattern.compile("tiktok\\.com/(?:t/)?([A-Za-z0-9]+)/?$").matcher(url);
                if (m1.find()) return m1.group(1);
                Matcher mStory = Pattern.compile("/story/([0-9]+)").matcher(url);
                if (mStory.find()) return mStory.group(1);
            } else if ("Instagram".equals(platform)) {
                Matcher m0 = Pattern.compile("/(?:reel|reels|p)/([A-Za-z0-9_-]+)").matcher(url);
                if (m0.find()) return m0.group(1);
                Matcher mShare = Pattern.compile("/share/(?:reel|reels)/([A-Za-z0-9_-]+)").matcher(url);
                if (mShare.find()) return mShare.group(1);
                Matcher m1 = Pattern.compile("instagr\\.am/(?:reel|p)/([A-Za-z0-9_-]+)").matcher(url);
                if (m1.find()) return m1.group(1);
                // Story URLs carry the owner name before the numeric id, so
                // "/stories/someone/31415/" yields "31415"; the "/s/" form that follows takes its
                // short code instead.
                Matcher mStory = Pattern.compile("/stories/[^/]+/([0-9]+)").matcher(url);
                if (mStory.find()) return mStory.group(1);
                Matcher mShortStory = Pattern.compile("/s/([A-Za-z0-9_-]+)").matcher(url);
                if (mShortStory.find()) return mShortStory.group(1);
            } else if ("Pinterest".equals(platform)) {
                // /pin/<slug>--<digits>/ or /pin/<id>/ — prefer the trailing digits
                Matcher m = Pattern.compile("/pin/[^/\\s]*--(\\d+)").matcher(url);
                if (m.find()) return m.group(1);
                // Without a "--digits" suffix, an id of at least eight characters is kept only if
                // it is all digits or starts with "e1_". For example "/pin/my-recipe--123456789/"
                // returns "123456789" through the first pattern, while "/pin/abcdefgh/" falls
                // through to "", which makes extractPinterest resolve the link by redirect.
                m = Pattern.compile("/pin/([A-Za-z0-9_-]{8,})").matcher(url);
                if (m.find()) {
                    String id = m.group(1);
                    if (id.matches("\\d+") || id.startsWith("e1_")) return id;
                }
            } else if ("Kuaishou".equals(platform)) {
                // Three URL shapes: the desktop "/short-video/<id>", the mobile "/fw/photo/" or
                // "/fw/long-video/" path, and a photoId query parameter.
                Matcher m0 = Pattern.compile("/short-video/([A-Za-z0-9_-]+)").matcher(url);
                if (m0.find()) return m0.group(1);
                Matcher m1 = Pattern.compile("/fw/(?:photo|long-video)/([A-Za-z0-9_-]+)").matcher(url);
                if (m1.find()) return m1.group(1);
                Matcher m2 = Pattern.compile("[?&]photoId=([A-Za-z0-9_-]+)").matcher(url);
                if (m2.find()) return m2.group(1);
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Runs the same parser chain as extract on HTML the caller already has, with no network
     * access. Story status comes from the page alone, since no URL is given, and resolvedUrl stays
     * null. The fallbacks run in order (platform parser, CDN sweep, any .mp4, first video tag,
     * story photo), and each runs only while nothing has been found. Platforms other than the
     * three named ones go straight to the sweeps.
     */
    public static GenericVideo extractFromHtml(String html, String platform) throws IOException {
        GenericVideo v = new GenericVideo();
        v.platform = platform;
        v.isStory = detectStoryFromHtml(html, platform);
        v.title = metaContent(html, "og:title");
        // A null title means "unknown" everywhere else in the class, so an empty string is
        // normalised to null here.
        if (v.title != null && v.title.isEmpty()) v.title = null;
        if ("Facebook".equals(platform)) {
            parseFacebook(html, v);
        } else if ("Instagram".equals(platform)) {
            parseInstagram(html, v);
        } else if ("TikTok".equals(platform)) {
            parseTikTok(html, v);
        }
        if (v.options.isEmpty()) {
            parseCdnFallback(html, platform, v);
        }
        if (v.options.isEmpty()) {
            parseAnyMp4(html, v);
        }
        if (v.options.isEmpty()) {
            try {
                // Takes only the first video-tag src that is an absolute http URL containing
                // ".mp4" and is not yet in the list, then stops. The pattern is case-sensitive and
                // needs src inside the opening tag.
                java.util.regex.Pattern p = java.util.regex.Pattern.compile("<video[^>]+src=[\"']([^\"']+)[\"']");
                java.util.regex.Matcher m = p.matcher(html);
                java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<String>();
                for (GenericOption o : v.options) seen.add(o.url);
                while (m.find()) {
                    String u = decodeHtmlEntities(m.group(1));
                    if (!u.startsWith("http") || !u.contains(".mp4")) continue;
                    if (!seen.add(u)) continue;
                    v.options.add(new GenericOption("Video", u, "mp4"));
                    break;
                }
            } catch (Throwable ignored) {}
        }
        // A photo is offered only after every video route has failed, and only for pages judged to
        // be stories.
        if (v.options.isEmpty() && v.isStory) {
            parseStoryPhoto(html, platform, v);
        }
        if (v.options.isEmpty()) {
            throw new IOException("No video found");
        }
        return v;
    }

    /**
     * Adds at most one photo and returns at the first hit. Sources are tried in order: a
     * display_url JSON string, the first "image" object's uri, TikTok's imageURL urlList, and
     * finally og:image. The og:image step is gated on story detection from this HTML, not on
     * v.isStory, so a retry page must itself show a story path.
     */
    private static void parseStoryPhoto(String html, String platform, GenericVideo v) {
        if (html == null || !v.options.isEmpty()) return;
        try {
            boolean story = detectStoryFromHtml(html, platform);
            // firstJsonString already insists on an http prefix; the extra checks require https
            // and a .jpg, .jpeg or .png anywhere in the URL. For example ".../a.jpg?stp=x" passes
            // because contains is used rather than endsWith.
            String img = firstJsonString(html, "display_url");
            if (img != null && (img.contains(".jpg") || img.contains(".jpeg") || img.contains(".png"))
                    && img.startsWith("https://")) {
                addImageOption(v, img);
                return;
            }
            try {
                // The lazy "[^}]*?" keeps the uri inside the same JSON object as the "image" key,
                // because the match cannot cross a closing brace.
                java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("\"image\"\\s*:\\s*\\{[^}]*?\"uri\"\\s*:\\s*\"([^\"]+)\"")
                        .matcher(html);
                if (m.find()) {
                    String uri = decodeJsonEscapes(m.group(1));
                    if (uri.startsWith("https://") && (uri.contains(".jpg") || uri.contains(".jpeg") || uri.contains(".png"))) {
                        addImageOption(v, uri);
                        return;
                    }
                }
            } catch (Throwable ignored) {}
            if ("TikTok".equals(platform)) {
                try {
                    java.util.regex.Matcher m = java.util.regex.Pattern
                            .compile("\"imageURL\"\\s*:\\s*\\{[^}]*?\"urlList\"\\s*:\\s*\\[\\s*\"([^\"]+)\"")
                            .matcher(html);
                    if (m.find()) {
                        String uri = decodeJsonEscapes(m.group(1));
                        if (uri.startsWith("https://")) {
                            addImageOption(v, uri);
                            return;
                        }
                    }
                } catch (Throwable ignored) {}
            }
            // og:image is accepted only when its host mentions one of four CDN fragments and the
            // URL names a jpg, jpeg or png, so a generic page image is not offered as the story
            // photo.
            if (story) {
                String ogImg = metaContent(html, "og:image:secure_url");
                if (ogImg == null) ogImg = metaContent(html, "og:image");
                if (ogImg != null && ogImg.startsWith("https://")
                        && (ogImg.contains("cdninstagram") || ogImg.contains("fbcdn") || ogImg.contains("scontent") || ogImg.contains("tiktokcdn"))
                        && (ogImg.contains(".jpg") || ogImg.contains(".jpeg") || ogImg.contains(".png"))) {
                    addImageOption(v, ogImg);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Every photo gets the label "Photo" and suffix "jpg" whatever the real format is, for example
     * png or webp from Pinterest, and isImage is set so callers can tell it apart from videos.
     */
    private static void addImageOption(GenericVideo v, String url) {
        GenericOption go = new GenericOption("Photo", url, "jpg");
        go.isImage = true;
        v.options.add(go);
    }

    /**
     * Main entry point. Pinterest and Kuaishou return from their own extractors; YouTube and
     * Unknown are rejected. The first page is fetched with the Android user agent, and the rest of
     * the method layers fallbacks on that page and on extra fetches until options is non-empty,
     * otherwise it throws "No video found".
     */
    public static GenericVideo extract(String url) throws IOException {
        String platform = detectPlatform(url);
        if ("Pinterest".equals(platform)) return extractPinterest(url);
        if ("Kuaishou".equals(platform)) return extractKuaishou(url);
        if (!"Facebook".equals(platform) && !"TikTok".equals(platform)
                && !"Instagram".equals(platform)) {
            throw new IOException("Platform not supported");
        }
        String html = fetchHtml(url);
        GenericVideo v = new GenericVideo();
        // Must be read right after the first fetch: every tier-2 fetch on this thread overwrites
        // the slot, so reading it later would give the last retry's URL instead.
        v.resolvedUrl = lastFetchFinalUrl.get();
        v.platform = platform;
        // Either signal is enough: the URL shape, or the page's og:url or canonical link.
        v.isStory = isStoryUrl(url) || detectStoryFromHtml(html, platform);
        v.title = metaContent(html, "og:title");
        if (v.title != null && v.title.isEmpty()) v.title = null;

        if ("Facebook".equals(platform)) {
            parseFacebook(html, v);
        } else if ("Instagram".equals(platform)) {
            parseInstagram(html, v);
        } else {
            parseTikTok(html, v);
        }

        // The CDN sweep on the first page runs only when the platform parser found nothing, which
        // includes the parser's own .mp4 sweep.
        if (v.options.isEmpty()) {
            parseCdnFallback(html, platform, v);
        }

        // Facebook tier-2: retry the original URL, the video plugin embed, watch/reel
        // pages and m./mbasic. variants, each with a mobile and a desktop UA.
        if (v.options.isEmpty() && "Facebook".equals(platform)) {
            String id = extractId(url, platform);
            String[] userAgents = new String[] {
                KUAISHOU_MOBILE_UA,
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36"
            };
            java.util.ArrayList<String> urls = new java.util.ArrayList<String>();
            urls.add(url);
            try {
                urls.add("https://www.facebook.com/plugins/video.php?href=" + java.net.URLEncoder.encode(url, "UTF-8"));
            } catch (Throwable ignored) {}
            if (id != null && !id.isEmpty()) {
                if (id.matches("[0-9]+")) {
                    urls.add("https://mbasic.facebook.com/watch/?v=" + id);
                    urls.add("https://m.facebook.com/watch/?v=" + id);
                    urls.add("https://www.facebook.com/watch/?v=" + id);
                    urls.add("https://www.facebook.com/reel/" + id);
                }
                urls.add("https://m.facebook.com/reel/" + id);
                urls.add("https://mbasic.facebook.com/reel/" + id);
            }
            try {
                if (url.contains("facebook.com/")) {
                    String path = url.substring(url.indexOf("facebook.com/") + 13);
                    urls.add("https://m.facebook.com/" + path);
                    urls.add("https://mbasic.facebook.com/" + path);
                }
            } catch (Throwable ignored) {}
            // The labelled break leaves both loops as soon as any option exists. The check runs
            // before each fetch, so a hit with the mobile agent skips the desktop agent and every
            // later URL. A failed fetch or parse is swallowed and the next pair is tried, and a
            // missing title is taken from the first retry page that has one.
            fbTier2:
            for (String u : urls) {
                for (String ua : userAgents) {
                    if (!v.options.isEmpty()) break fbTier2;
                    try {
                        String h2 = fetchHtmlWithUa(u, ua);
                        parseFacebook(h2, v);
                        if (v.options.isEmpty()) parseCdnFallback(h2, platform, v);
                        if (v.options.isEmpty()) parseAnyMp4(h2, v);
                        if (v.options.isEmpty() && v.isStory) parseStoryPhoto(h2, platform, v);
                        if (v.title == null) v.title = metaContent(h2, "og:title");
                    } catch (Throwable ignored) {}
                }
            }
        }

        // TikTok tier-2: retry with a desktop UA.
        if (v.options.isEmpty() && "TikTok".equals(platform)) {
            // A single extra request to the same URL with a desktop agent. parseTikTok ends with
            // its own .mp4 sweep when it finds nothing, so no separate parseAnyMp4 call is needed
            // here.
            try {
                String h2 = fetchHtmlWithUa(
                        url,
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36");
                parseTikTok(h2, v);
                if (v.options.isEmpty()) parseCdnFallback(h2, platform, v);
                if (v.options.isEmpty() && v.isStory) parseStoryPhoto(h2, platform, v);
                if (v.title == null) v.title = metaContent(h2, "og:title");
            } catch (Throwable ignored) {}
        }

        // Instagram tier-2: try reel/post, embed and __a=1 pages with a mobile and a desktop UA.
        // Stories: fetch the story URL itself.
        if (v.options.isEmpty() && "Instagram".equals(platform)) {
            // A story re-fetches its own URL, since the first fetch used the Android agent. With
            // an id, eight reel, post, embed and __a=1 URLs are tried, each with both agents, for
            // at most sixteen requests. The __a=1 pages may return JSON, which the regex-based
            // parsers read just as well, because they match quoted keys in raw text.
            String id = extractId(url, platform);
            String[] userAgents = new String[] {
                KUAISHOU_MOBILE_UA,
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36"
            };
            String[] urls;
            if (v.isStory) {
                urls = new String[] { url };
            } else if (id != null && !id.isEmpty()) {
                urls = new String[] {
                    "https://www.instagram.com/reel/" + id + "/",
                    "https://www.instagram.com/p/" + id + "/",
                    "https://www.instagram.com/reel/" + id + "/embed/",
                    "https://www.instagram.com/reel/" + id + "/embed/captioned/",
                    "https://www.instagram.com/p/" + id + "/embed/",
                    "https://www.instagram.com/p/" + id + "/embed/captioned/",
                    "https://www.instagram.com/reel/" + id + "/?__a=1&__d=dis",
                    "https://www.instagram.com/p/" + id + "/?__a=1&__d=dis"
                };
            } else {
                urls = new String[] { url };
            }
            igTier2:
            for (String u : urls) {
                for (String ua : userAgents) {
                    if (!v.options.isEmpty()) break igTier2;
                    try {
                        String h2 = fetchHtmlWithUa(u, ua);
                        parseInstagram(h2, v);
                        if (v.options.isEmpty()) parseCdnFallback(h2, platform, v);
                        if (v.options.isEmpty()) parseAnyMp4(h2, v);
                        if (v.options.isEmpty() && v.isStory) parseStoryPhoto(h2, platform, v);
                        if (v.title == null) v.title = metaContent(h2, "og:title");
                    } catch (Throwable ignored) {}
                }
            }
        }

        // The story-photo pass on the first page runs last, so a video found on any retry page
        // always wins over a photo.
        if (v.options.isEmpty() && v.isStory) {
            parseStoryPhoto(html, platform, v);
        }

        if (v.options.isEmpty()) {
            throw new IOException("No video found");
        }
        return v;
    }

    /**
     * Looks for CDN URLs by host fragment: fbcdn and scontent for Facebook, those two plus
     * cdninstagram for Instagram, and tiktokcdn for every other platform name. The total list is
     * capped at three options, counting any already present.
     */
    private static void parseCdnFallback(String html, String platform, GenericVideo v) {
        java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<String>();
        for (GenericOption o : v.options) seen.add(o.url);
        String[] markers;
        if ("Facebook".equals(platform)) {
            markers = new String[] { "fbcdn", "scontent" };
        } else if ("Instagram".equals(platform)) {
            markers = new String[] { "cdninstagram", "fbcdn", "scontent" };
        } else {
            markers = new String[] { "tiktokcdn" };
        }
        for (String marker : markers) {
            // The cap check before each marker means a list that already holds three options gets
            // nothing from this sweep.
            if (v.options.size() >= 3) break;
            try {
                // any https URL whose host contains the CDN marker
                java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                    "https://[A-Za-z0-9._-]*" + marker + "[A-Za-z0-9._-]*/[^\\s\"'<>]+");
                java.util.regex.Matcher m = p.matcher(html);
                while (m.find()) {
                    String u = decodeHtmlEntities(decodeJsonEscapes(m.group(0)));
                    // strip trailing JSON delimiters picked up after close-quote
                    u = u.replaceAll("[,\\]}]+$", "");
                    if (!u.startsWith("https://")) continue;
                    // TikTok, Instagram and Facebook hits must mention "video" or ".mp4", so CDN
                    // images and scripts are not offered as videos.
                    if ("TikTok".equals(platform) && !u.contains("video") && !u.contains(".mp4")) continue;
                    // The same "video" or ".mp4" requirement as for TikTok, so CDN thumbnails and
                    // scripts on Facebook and Instagram hosts are not offered as videos.
                    if (("Instagram".equals(platform) || "Facebook".equals(platform)) && !u.contains(".mp4") && !u.contains("video")) continue;
                    if (!seen.add(u)) continue;
                    v.options.add(new GenericOption("Video", u, "mp4"));
                    if (v.options.size() >= 3) break;
                }
            } catch (Throwable ignored) {}
        }
    }

    private static void parseInstagram(String html, GenericVideo v) {
        // priority: highest quality first
        String videoUrl = firstJsonString(html, "video_url");
        // Only the first of these four keys whose first occurrence holds an http URL is used; the
        // later keys are not read once one is found.
        if (videoUrl == null) videoUrl = firstJsonString(html, "playable_url");
        if (videoUrl == null) {
            videoUrl = firstJsonString(html, "playable_url_quality_hd");
        }
        if (videoUrl == null) {
            videoUrl = firstJsonString(html, "browser_native_hd_url");
        }
        // Candidates are gathered first and appended afterwards in a fixed order: video_versions,
        // then the chosen video URL, then playback_url, then og:video. Exact duplicates are
        // skipped.
        String playbackUrl = firstJsonString(html, "playback_url");
        String videoVersionUrl = null;
        try {
            // "[^\]]*?" keeps the match inside the video_versions array, so this is the first url
            // listed there; only the first video_versions block in the page is examined.
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("\"video_versions\"\\s*:\\s*\\[[^\\]]*?\"url\"\\s*:\\s*\"([^\"]+)\"")
                    .matcher(html);
            if (m.find()) {
                String u = decodeJsonEscapes(m.group(1));
                if (u.startsWith("http")) videoVersionUrl = u;
            }
        } catch (Throwable ignored) {}
        // secure_url, then url, then the plain property. The closing quote in metaContent's
        // pattern stops "og:video" from matching "og:video:url".
        String ogVideo = metaContent(html, "og:video:secure_url");
        if (ogVideo == null) ogVideo = metaContent(html, "og:video:url");
        if (ogVideo == null) ogVideo = metaContent(html, "og:video");

        // Seeded with the URLs already in the list, so a tier-2 retry that sees the same URL again
        // does not add a duplicate.
        java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<String>();
        for (GenericOption o : v.options) seen.add(o.url);

        if (videoVersionUrl != null && seen.add(videoVersionUrl)) {
            v.options.add(new GenericOption("Video", videoVersionUrl, "mp4"));
        }
        if (videoUrl != null && seen.add(videoUrl)) {
            v.options.add(new GenericOption("Video", videoUrl, "mp4"));
        }
        if (playbackUrl != null && seen.add(playbackUrl)) {
            v.options.add(new GenericOption("Video", playbackUrl, "mp4"));
        }
        if (ogVideo != null && seen.add(ogVideo)) {
            v.options.add(new GenericOption("Video", ogVideo, "mp4"));
        }
        if (v.options.isEmpty()) {
            parseAnyMp4(html, v);
        }
    }

    /**
     * Emission order is HD, SD, playable_url, video_url, hd_src, sd_src, source, og:video, with HD
     * and SD labels where the key names the quality. Each key is read only at its first occurrence
     * with a string value, and exact duplicates are skipped. Only when nothing at all ends up in
     * the list does the .mp4 sweep run.
     */
    private static void parseFacebook(String html, GenericVideo v) {
        // priority: HD > SD > generic
        String hd = firstJsonString(html, "browser_native_hd_url");
        if (hd == null) hd = firstJsonString(html, "playable_url_quality_hd");
        String sd = firstJsonString(html, "browser_native_sd_url");
        String playable = firstJsonString(html, "playable_url");
        String videoUrl = firstJsonString(html, "video_url");
        String hdSrc = firstJsonString(html, "hd_src");
        String sdSrc = firstJsonString(html, "sd_src");
        String source = firstJsonString(html, "source");
        // "source" is a common key name, so it is kept only when the whole value ends in ".mp4";
        // for example a value ending in ".mp4?x=1" is dropped.
        if (source != null && !source.endsWith(".mp4")) source = null;
        String ogVideo = metaContent(html, "og:video:secure_url");
        if (ogVideo == null) ogVideo = metaContent(html, "og:video:url");
        if (ogVideo == null) ogVideo = metaContent(html, "og:video");

        java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<String>();
        for (GenericOption o : v.options) seen.add(o.url);

        if (hd != null && seen.add(hd)) v.options.add(new GenericOption("Video (HD)", hd, "mp4"));
        if (sd != null && seen.add(sd)) v.options.add(new GenericOption("Video (SD)", sd, "mp4"));
        if (playable != null && seen.add(playable)) v.options.add(new GenericOption("Video", playable, "mp4"));
        if (videoUrl != null && seen.add(videoUrl)) v.options.add(new GenericOption("Video", videoUrl, "mp4"));
        if (hdSrc != null && seen.add(hdSrc)) v.options.add(new GenericOption("Video (HD)", hdSrc, "mp4"));
        if (sdSrc != null && seen.add(sdSrc)) v.options.add(new GenericOption("Video (SD)", sdSrc, "mp4"));
        if (source != null && seen.add(source)) v.options.add(new GenericOption("Video", source, "mp4"));
        if (ogVideo != null && seen.add(ogVideo)) v.options.add(new GenericOption("Video", ogVideo, "mp4"));
        if (v.options.isEmpty()) {
            parseAnyMp4(html, v);
        }
    }

    private static void parseTikTok(String html, GenericVideo v) {
        // Parse all Bitrate/PlayAddr variants — ordered by codec tier, then highest bitrate first
        try {
            // bitrates holds one-element arrays used as sort keys; urlMap and codecQuality map the
            // same bitrate to its URL and codec tier.
            java.util.ArrayList<long[]> bitrates = new java.util.ArrayList<long[]>();
            java.util.HashMap<Long, String> urlMap = new java.util.HashMap<Long, String>();
            java.util.HashMap<Long, Integer> codecQuality = new java.util.HashMap<Long, Integer>();
            // Match Bitrate + following PlayAddr.UrlList context
            java.util.regex.Matcher mVar = java.util.regex.Pattern
                    .compile("\"Bitrate\"\\s*:\\s*(\\d+)[\\s\\S]{0,2000}?\"PlayAddr\"\\s*:\\s*\\{[^}]*?\"UrlList\"\\s*:\\s*\\[\\s*\"([^\"]+)\"")
                    .matcher(html);
            while (mVar.find()) {
                try {
                    // The lazy "[\s\S]{0,2000}?" lets the PlayAddr object start up to 2000
                    // characters after the Bitrate number, and the UrlList must sit inside that
                    // object before any closing brace; only its first URL is taken.
                    long bitrate = Long.parseLong(mVar.group(1));
                    String playUrl = decodeJsonEscapes(mVar.group(2));
                    if (!playUrl.startsWith("https://")) continue;
                    // Bitrate is the map key, so only the first variant seen for a given bitrate
                    // is kept. For example two entries at 1500000 keep the URL of the earlier one.
                    if (urlMap.containsKey(bitrate)) continue;
                    // classify codec tier by context around Bitrate: 3=bytevc, 2=hevc/h265, 1=otherwise
                    int tier;
                    // The codec is judged from a window starting 500 characters before the match
                    // and ending 3000 after it. If "bytevc" appears anywhere in that window, the
                    // variant counts as tier 3, else "hevc" or "h265" makes it tier 2, even if the
                    // word belongs to a neighbouring variant.
                    int ctxStart = Math.max(0, mVar.start() - 500);
                    // The window is clamped to the string bounds, so a match near the start or end
                    // of the page uses a shorter window.
                    int ctxEnd = Math.min(html.length(), mVar.end() + 3000);
                    String ctx = html.substring(ctxStart, ctxEnd).toLowerCase();
                    if (ctx.contains("bytevc")) tier = 3;
                    else if (ctx.contains("hevc") || ctx.contains("h265")) tier = 2;
                    else tier = 1;
                    urlMap.put(bitrate, playUrl);
                    codecQuality.put(bitrate, tier);
                    bitrates.add(new long[]{bitrate});
                } catch (Throwable ignored) {}
            }
            // The sort puts tiers in ascending order, so tier-1 variants come before tier-2 and
            // tier-3 ones, and within a tier the higher bitrate comes first. For example,
            // (t1,1000), (t3,2000), (t1,1500) sorts to 1500, 1000, 2000.
            bitrates.sort(new java.util.Comparator<long[]>() {
                // Missing tiers default to 1, though each collected bitrate has a tier stored with
                // it.
                @Override
                public int compare(long[] a, long[] b) {
                    int ta = codecQuality.getOrDefault(a[0], 1);
                    int tb = codecQuality.getOrDefault(b[0], 1);
                    if (ta != tb) return Integer.compare(ta, tb);
                    return Long.compare(b[0], a[0]);
                }
            });

            java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<String>();
            for (GenericOption o : v.options) seen.add(o.url);
            // i is the position in the sorted list, not in options, so a variant skipped as a
            // duplicate still uses up a number. For example, if the first URL is already present,
            // the next tier-1 variant is labelled "High quality 2". Tier-2 and tier-3 variants get
            // a fixed label that names HEVC or ByteVC.
            for (int i = 0; i < bitrates.size(); i++) {
                long br = bitrates.get(i)[0];
                String u = urlMap.get(br);
                if (u == null || !seen.add(u)) continue;
                int tier = codecQuality.getOrDefault(br, 1);
                String label;
                if (tier == 3) label = "High quality (ByteVC — কিছু ফোনে কালো দেখাতে পারে)";
                else if (tier == 2) label = "High quality (HEVC — কিছু ফোনে কালো দেখাতে পারে)";
                else label = (i == 0 ? "Highest quality" : "High quality " + (i + 1));
                v.options.add(new GenericOption(label, u, "mp4"));
            }
        } catch (Throwable ignored) {}

        // priority: playAddr > downloadAddr > playUrl > PlayAddr urlList > generic videoUrl
        String playAddr = firstJsonString(html, "playAddr");
        if (playAddr == null) playAddr = firstJsonUrlList(html, "playAddr");
        String downloadAddr = firstJsonString(html, "downloadAddr");
        if (downloadAddr == null) downloadAddr = firstJsonUrlList(html, "downloadAddr");
        String playUrl = firstJsonString(html, "playUrl");
        if (playUrl == null) playUrl = firstJsonUrlList(html, "playUrl");
        String videoUrl = firstJsonString(html, "videoUrl");
        // Key matching is case-sensitive: this reads "PlayAddr" with a lowercase "urlList", unlike
        // the bitrate pass, which needs "UrlList".
        String urlList = firstJsonUrlList(html, "PlayAddr");

        java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<String>();
        for (GenericOption o : v.options) seen.add(o.url);

        if (playAddr != null && seen.add(playAddr)) v.options.add(new GenericOption("Video", playAddr, "mp4"));
        if (downloadAddr != null && seen.add(downloadAddr)) v.options.add(new GenericOption("Video (alt)", downloadAddr, "mp4"));
        if (playUrl != null && seen.add(playUrl)) v.options.add(new GenericOption("Video", playUrl, "mp4"));
        if (urlList != null && seen.add(urlList)) v.options.add(new GenericOption("Video", urlList, "mp4"));
        // A generic videoUrl is trusted only on a tiktokcdn host.
        if (videoUrl != null && videoUrl.contains("tiktokcdn") && seen.add(videoUrl)) {
            v.options.add(new GenericOption("Video", videoUrl, "mp4"));
        }
        if (v.options.isEmpty()) {
            parseAnyMp4(html, v);
        }
    }

    // last-ditch sweep for any direct .mp4 CDN URL in the HTML
    private static void parseAnyMp4(String html, GenericVideo v) {
        // Seeded with existing options so repeated sweeps over retry pages add nothing twice.
        java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<String>();
        for (GenericOption o : v.options) seen.add(o.url);
        try {
            // Any https URL containing ".mp4", plus any trailing query, up to whitespace, a quote
            // or an angle bracket. Decoding and trailing-bracket trimming match the CDN sweep, and
            // the list stops at three options in total.
            java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                "https://[^\\s\"'<>]+\\.mp4[^\\s\"'<>]*");
            java.util.regex.Matcher m = p.matcher(html);
            while (m.find()) {
                String u = decodeHtmlEntities(decodeJsonEscapes(m.group(0)));
                u = u.replaceAll("[,\\]}]+$", "");
                if (!u.startsWith("https://")) continue;
                if (!seen.add(u)) continue;
                v.options.add(new GenericOption("Video", u, "mp4"));
                if (v.options.size() >= 3) break;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Only the first occurrence with a non-empty string value is examined. If that value does not
     * start with "http" the result is null, even if a later occurrence holds a URL. The key is
     * quoted, so regex characters in it are taken literally, and the value stops at its first
     * quote, including an escaped one.
     */
    private static String firstJsonString(String html, String key) {
        try {
            java.util.regex.Pattern p = java.util.regex.Pattern.compile("\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]+)\"");
            java.util.regex.Matcher m = p.matcher(html);
            if (m.find()) {
                String raw = decodeJsonEscapes(m.group(1));
                if (raw.startsWith("http")) return raw;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static String firstJsonUrlList(String html, String key) {
        try {
            // "[^}]*?" requires urlList to appear in the object before any closing brace, so a
            // nested object placed before urlList prevents a match; only the first list entry is
            // returned.
            java.util.regex.Pattern p = java.util.regex.Pattern.compile("\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*\\{[^}]*?\"urlList\"\\s*:\\s*\\[\\s*\"([^\"]+)\"");
            java.util.regex.Matcher m = p.matcher(html);
            if (m.find()) {
                String raw = decodeJsonEscapes(m.group(1));
                if (raw.startsWith("http")) return raw;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Tries property-before-content first, then content-before-property, both case-insensitive.
     * Only property attributes are matched, not name attributes. The content value cannot contain
     * either quote character, and the first match is returned entity-decoded.
     */
    private static String metaContent(String html, String property) {
        try {
            java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                "<meta[^>]+property=[\"']" + java.util.regex.Pattern.quote(property) + "[\"'][^>]+content=[\"']([^\"']+)[\"']",
                java.util.regex.Pattern.CASE_INSENSITIVE);
            java.util.regex.Matcher m = p.matcher(html);
            if (m.find()) return decodeHtmlEntities(m.group(1));
            p = java.util.regex.Pattern.compile(
                "<meta[^>]+content=[\"']([^\"']+)[\"'][^>]+property=[\"']" + java.util.regex.Pattern.quote(property) + "[\"']",
                java.util.regex.Pattern.CASE_INSENSITIVE);
            m = p.matcher(html);
            if (m.find()) return decodeHtmlEntities(m.group(1));
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * &amp; is replaced first, so "&amp;lt;" ends up as "<".
     */
    private static String decodeHtmlEntities(String s) {
        // Only these five entities are handled; any other named or numeric entity is left
        // unchanged, and null passes through.
        if (s == null) return null;
        return s.replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">");
    }

    private static String decodeJsonEscapes(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash as the very last character has nothing to escape and is copied as is.
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char next = s.charAt(i + 1);
            switch (next) {
                case '\"':
                    sb.append('\"');
                    i++;
                    break;
                case '\\':
                    sb.append('\\');
                    i++;
                    break;
                case '/':
                    sb.append('/');
                    i++;
                    break;
                case 'b':
                    sb.append('\b');
                    i++;
                    break;
                case 'f':
                    sb.append('\f');
                    i++;
                    break;
                case 'n':
                    sb.append('\n');
                    i++;
                    break;
                case 'r':
                    sb.append('\r');
                    i++;
                    break;
                case 't':
                    sb.append('\t');
                    i++;
                    break;
                case 'u':
                    if (i + 5 < s.length()) {
                        int code = 0;
                        boolean ok = true;
                        for (int j = 0; j < 4; j++) {
                            int digit = Character.digit(s.charAt(i + 2 + j), 16);
                            if (digit < 0) {
                                ok = false;
                                break;
                            }
                            code = (code << 4) | digit;
                        }
                        if (ok) {
                            sb.append((char) code);
                            // Together with the loop's own i++, this skips all six characters of
                            // the escape.
                            i += 5;
                            break;
                        }
                    }
                    sb.append('u');
                    i++;
                    break;
                // Unknown escapes keep the escaped character and drop the backslash, so "\q"
                // becomes "q".
                default:
                    sb.append(next);
                    i++;
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * The mobile user agent embeds the device's Android release from android.os.Build, so this
     * path runs only on Android.
     */
    private static String fetchHtml(String urlString) throws IOException {
        String ua = "Mozilla/5.0 (Linux; Android " + android.os.Build.VERSION.RELEASE +
                ") AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36";
        return fetchHtmlWithUa(urlString, ua);
    }

    /**
     * GET with 20-second connect and read timeouts and redirects followed. A Referer is sent for
     * the three social hosts. The redirect-final URL is stored in the per-thread slot, and the
     * body is read even for error statuses before the status is checked. The page is decoded as
     * UTF-8 whatever charset the server declares.
     */
    private static String fetchHtmlWithUa(String urlString, String userAgent) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml");
        if (urlString.contains("facebook.com")) {
            conn.setRequestProperty("Referer", "https://www.facebook.com/");
        } else if (urlString.contains("tiktok.com")) {
            conn.setRequestProperty("Referer", "https://www.tiktok.com/");
        } else if (urlString.contains("instagram.com")) {
            conn.setRequestProperty("Referer", "https://www.instagram.com/");
        }

        // getResponseCode sends the request and follows redirects, so getURL afterwards reports
        // where the request ended.
        int code = conn.getResponseCode();
        try {
            java.net.URL finalU = conn.getURL();
            if (finalU != null) lastFetchFinalUrl.set(finalU.toString());
        } catch (Throwable ignored) {}
        InputStream is;
        // getInputStream throws for error statuses; the error body is read instead and the status
        // check further down throws afterwards.
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            is = conn.getErrorStream();
        }
        if (is == null) throw new IOException("No response");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The stream is closed however the read ends.
        try {
            // The stream is unwrapped only when the server declares gzip; any other encoding is
            // read as raw bytes.
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                is = new GZIPInputStream(is);
            }

            byte[] buf = new byte[8192];
            int total = 0;
            int r;
            while ((r = is.read(buf)) != -1) {
                total += r;
                // Instagram pages may be up to 20 MiB, others 8 MiB. The chunk that crosses the
                // cap is not written, so the page is cut short. For example, with 8192-byte reads
                // the 1024th read reaches exactly 8,388,608 bytes, which is still kept, and the
                // next read is dropped.
                int maxHtml = urlString.contains("instagram.com") ? 20 * 1024 * 1024 : 8 * 1024 * 1024;
                if (total > maxHtml) break;
                bos.write(buf, 0, r);
            }
        } finally {
            is.close();
        }
        // 3xx is accepted, which can only happen if a redirect was not followed.
        if (code < 200 || code >= 400) {
            throw new IOException("HTTP " + code);
        }
        return bos.toString("UTF-8");
    }

    // ─── Pinterest ──────────────────────────────────────────────────────────
    //   1) PinResource API: resource_response.data is the pin object
    //      (videos / story_pin_data / carousel slots / images).
    //   2) pin HTML fallback: og:video meta + v*.pinimg.com mp4/m3u8 URL sweep.
    // Photo pins fall back to image options.

    private static final String PINTEREST_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";

    // Collector for video renditions: mp4 before HLS, mp4 by higher height first,
    // exact URLs deduplicated.
    private static class PinterestPinSink {
        /**
         * Rows are {url, height as a string}; HLS rows use the same shape and keep the order in
         * which they were added.
         */
        final java.util.ArrayList<String[]> mp4 = new java.util.ArrayList<String[]>();  // {url, height}
        /**
         * HLS renditions are kept apart so emit can put them after every direct mp4.
         */
        final java.util.ArrayList<String[]> hls = new java.util.ArrayList<String[]>();
        /**
         * One seen set spans both lists, so the same URL is never added as both mp4 and HLS.
         */
        final java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<String>();

        /**
         * formatKey is the parent JSON key the rendition was found under, or "" from the page
         * sweep. Classification ignores any query or fragment. For example ".../hls/a.m3u8?t=1"
         * goes to the HLS list, while everything else goes to mp4.
         */
        void add(String formatKey, String url, int height) {
            String fk = formatKey != null ? formatKey.toLowerCase() : "";
            String ul = url.toLowerCase();
            // Skip HEVC / DASH renditions.
            if (fk.contains("hevc") || fk.contains("dash") || ul.contains("hevc")) return;
            // The HEVC and DASH check runs first, so a skipped URL is not recorded in seen.
            if (!seen.add(url)) return;
            String[] row = new String[] { url, String.valueOf(height) };
            if (ul.split("[?#]")[0].endsWith(".m3u8")) hls.add(row);
            else mp4.add(row);
        }

        /**
         * Appends to v.options: mp4 rows sorted by height, highest first, labelled like "720p" or
         * "Video" when the height is 0, then HLS rows in insertion order labelled "(HLS)". HLS
         * options still carry the "mp4" suffix. Calling emit twice on one sink would add
         * everything twice.
         */
        void emit(GenericVideo v) {
            mp4.sort(new java.util.Comparator<String[]>() {
                @Override public int compare(String[] a, String[] b) {
                    return Integer.compare(Integer.parseInt(b[1]), Integer.parseInt(a[1]));
                }
            });
            for (String[] r : mp4) {
                int h = Integer.parseInt(r[1]);
                v.options.add(new GenericOption(h > 0 ? h + "p" : "Video", r[0], "mp4"));
            }
            for (String[] r : hls) {
                int h = Integer.parseInt(r[1]);
                v.options.add(new GenericOption(h > 0 ? h + "p (HLS)" : "Video (HLS)", r[0], "mp4"));
            }
        }
    }

    /**
     * If the URL holds no id, as with short links, the page is fetched only to learn the redirect
     * target and the id is read from that. Tier 1 asks the PinResource endpoint for the pin
     * object; tier 2 parses the pin page and runs only if tier 1 gave nothing. Progress is passed
     * to ExtractionReport.log, and an empty result throws "No video found".
     */
    public static GenericVideo extractPinterest(String url) throws IOException {
        GenericVideo v = new GenericVideo();
        v.platform = "Pinterest";
        v.isStory = false;
        String id = extractId(url, "Pinterest");
        if (id.isEmpty()) {
            // short link: follow redirects and read the id from the final URL
            try {
                // The body is thrown away; only the final URL stored in the per-thread slot
                // matters here.
                fetchHtml(url);
                String fin = lastFetchFinalUrl.get();
                if (fin != null) {
                    v.resolvedUrl = fin;
                    id = extractId(fin, "Pinterest");
                }
            } catch (Throwable t) {
                ExtractionReport.log("pinterest: resolve failed: " + t.getClass().getSimpleName());
            }
            ExtractionReport.log("pinterest: resolved id=" + (id.isEmpty() ? "(none)" : id));
        }
        if (!id.isEmpty()) {
            // A redirect target takes priority; otherwise the canonical pin URL is built, and tier
            // 2 fetches whichever is stored.
            if (v.resolvedUrl == null) {
                v.resolvedUrl = "https://www.pinterest.com/pin/" + id + "/";
            }

            // Tier 1: PinResource internal API.
            try {
                String resourceHtml = fetchPinterestResource(id);
                if (resourceHtml != null) parsePinterestResource(resourceHtml, v);
            } catch (Throwable t) {
                ExtractionReport.log("pinterest: tier1 resource failed: " + t.getClass().getSimpleName() + " " + t.getMessage());
            }
            ExtractionReport.log("pinterest: tier1 options=" + v.options.size());

            // Tier 2: the pin page HTML itself (og:video + v*.pinimg.com mp4 sweep).
            if (v.options.isEmpty()) {
                try {
                    // Fetched with the Android mobile user agent, not PINTEREST_UA.
                    String html = fetchHtml(v.resolvedUrl);
                    if (v.title == null) {
                        v.title = metaContent(html, "og:title");
                        if (v.title != null && v.title.isEmpty()) v.title = null;
                    }
                    parsePinterestHtml(html, v);
                } catch (Throwable t) {
                    ExtractionReport.log("pinterest: tier2 page failed: " + t.getClass().getSimpleName());
                }
                ExtractionReport.log("pinterest: tier2 options=" + v.options.size());
            }
        }

        if (v.options.isEmpty()) throw new IOException("No video found");
        return v;
    }

    private static String fetchPinterestResource(String id) throws IOException {
        // extractId yields only letters, digits, "_" and "-", so the id can sit inside the JSON
        // string without escaping.
        String data = "{\"options\":{\"id\":\"" + id + "\",\"field_set_key\":\"auth_web_main_pin\"},\"context\":{}}";
        String path = "/pin/" + id + "/";
        // Both query values are URL-encoded. The current time in milliseconds is appended as "_",
        // so each request URL is distinct.
        String apiUrl = "https://www.pinterest.com/resource/PinResource/get/"
                + "?source_url=" + java.net.URLEncoder.encode(path, "UTF-8")
                + "&data=" + java.net.URLEncoder.encode(data, "UTF-8")
                + "&_=" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", PINTEREST_UA);
        conn.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
        conn.setRequestProperty("x-pinterest-pws-handler", "www/index.js");
        conn.setRequestProperty("x-requested-with", "XMLHttpRequest");
        conn.setRequestProperty("x-pinterest-appstate", "active");
        conn.setRequestProperty("x-pinterest-source-url", path);
        conn.setRequestProperty("Referer", "https://www.pinterest.com" + path);
        // The status is read before the body, and the body is read even for error statuses.
        int code = conn.getResponseCode();
        InputStream is;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            is = conn.getErrorStream();
        }
        if (is == null) throw new IOException("No response");
        if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) is = new GZIPInputStream(is);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int total = 0;
        int n;
        while ((n = is.read(buf)) != -1) {
            total += n;
            // Same 8 MiB cap as the generic fetch: the chunk that crosses the limit is dropped.
            if (total > 8 * 1024 * 1024) break;
            bos.write(buf, 0, n);
        }
        is.close();
        // The status is checked only after the body is read, so a failing request still consumes
        // the whole response up to the cap.
        if (code < 200 || code >= 400) throw new IOException("HTTP " + code);
        return bos.toString("UTF-8");
    }

    // resource_response.data is the pin object.
    private static void parsePinterestResource(String json, GenericVideo v) {
        try {
            // A response that is not JSON, such as an HTML error page, throws here and is logged
            // by the catch, leaving v unchanged.
            JSONObject root = new JSONObject(json);
            JSONObject data = null;
            JSONObject resourceResponse = root.optJSONObject("resource_response");
            if (resourceResponse != null) {
                data = resourceResponse.optJSONObject("data");
            }
            if (data == null) {
                ExtractionReport.log("pinterest: tier1 no resource_response.data");
                return;
            }
            parsePinterestPin(data, v);
        } catch (Throwable t) {
            ExtractionReport.log("pinterest: tier1 parse failed: " + t.getClass().getSimpleName());
        }
    }

    /**
     * The title is the first non-blank of five keys, cut to 140 characters, and is only filled if
     * still null. Media sources are tried in order: pin.videos, then story pages, then carousel
     * slots, then the pin's own image. The carousel and image steps run only when nothing was
     * found before them, and the image step also adds a /736x/ copy of an /originals/ URL.
     */
    private static void parsePinterestPin(JSONObject pin, GenericVideo v) {
        if (v.title == null) {
            String[] keys = new String[] { "title", "grid_title", "seo_title",
                    "closeup_unified_title", "description" };
            for (String k : keys) {
                String t = pin.optString(k, "");
                if (t != null && !t.trim().isEmpty()) {
                    v.title = t.length() > 140 ? t.substring(0, 140) : t;
                    break;
                }
            }
        }

        // 1) single-video pin — renditions live under pin.videos.
        JSONObject videos = pin.optJSONObject("videos");
        // The sink is emitted even when empty, which adds nothing.
        if (videos != null) {
            PinterestPinSink sink = new PinterestPinSink();
            collectPinRenditions(videos, "", sink, 0);
            sink.emit(v);
        }

        // 2) story pin — story_pin_data.pages[].blocks[].video (or .videoData).
        JSONObject story = pin.optJSONObject("story_pin_data");
        // Story pages are read even when pin.videos already gave options, so both sets can end up
        // in the list.
        if (story == null) story = pin.optJSONObject("storyPinData");
        if (story != null) parsePinterestStory(story, v);

        // 3) carousel — each slot's videos, else its images.orig.
        if (v.options.isEmpty()) {
            // Carousel data may sit under carousel_data or directly on the pin as carousel_slots.
            JSONObject carousel = pin.optJSONObject("carousel_data");
            JSONArray slots = carousel != null ? carousel.optJSONArray("carousel_slots") : null;
            if (slots == null) slots = pin.optJSONArray("carousel_slots");
            if (slots != null) {
                // one slot at a time so options stay slot-ordered
                for (int i = 0; i < slots.length(); i++) {
                    // Each slot gets its own sink and is emitted before the next slot, so options
                    // follow slot order, with mp4 before HLS within each slot.
                    JSONObject slot = slots.optJSONObject(i);
                    if (slot == null) continue;
                    PinterestPinSink slotSink = new PinterestPinSink();
                    JSONObject slotVideos = slot.optJSONObject("videos");
                    if (slotVideos != null) collectPinRenditions(slotVideos, "", slotSink, 0);
                    slotSink.emit(v);
                    // A slot with no video contributes its orig image, without the /736x/ copy.
                    if (slotSink.mp4.isEmpty() && slotSink.hls.isEmpty()) {
                        addPinImage(slot.optJSONObject("images"), v, false);
                    }
                }
                ExtractionReport.log("pinterest: carousel slots=" + slots.length()
                        + " options=" + v.options.size());
            }
        }
        // 4) image pin — its own images.orig.
        if (v.options.isEmpty()) addPinImage(pin.optJSONObject("images"), v, true);
    }

    /**
     * Pages come from "pages", else "pages_preview", and are handled in order. For each page, the
     * block videos are emitted, then the images of blocks that have no video. The page's own video
     * is tried only when no block gave one, and the page's own image only when it had neither a
     * video nor any non-video block.
     */
    private static void parsePinterestStory(JSONObject story, GenericVideo v) {
        JSONArray pages = story.optJSONArray("pages");
        if (pages == null) pages = story.optJSONArray("pages_preview");
        if (pages == null) return;
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            if (page == null) continue;
            PinterestPinSink pageSink = new PinterestPinSink();
            // Holds every block without video or videoData, including blocks with no image at all;
            // addPinBlockImage adds nothing for those.
            java.util.ArrayList<JSONObject> imageBlocks = new java.util.ArrayList<JSONObject>();
            JSONArray blocks = page.optJSONArray("blocks");
            if (blocks != null) {
                for (int b = 0; b < blocks.length(); b++) {
                    JSONObject block = blocks.optJSONObject(b);
                    if (block == null) continue;
                    JSONObject bv = block.optJSONObject("video");
                    JSONObject bvd = block.optJSONObject("videoData");
                    if (bv != null) collectPinRenditions(bv, "", pageSink, 0);
                    if (bvd != null) collectPinRenditions(bvd, "", pageSink, 0);
                    // A block with both keys has both walked, and the sink's seen set removes
                    // repeated URLs.
                    if (bv == null && bvd == null) imageBlocks.add(block);
                }
            }
            if (pageSink.mp4.isEmpty() && pageSink.hls.isEmpty()) {
                JSONObject pv = page.optJSONObject("video");
                if (pv != null) collectPinRenditions(pv, "", pageSink, 0);
            }
            pageSink.emit(v);
            for (JSONObject ib : imageBlocks) addPinBlockImage(ib, v);
            if (pageSink.mp4.isEmpty() && pageSink.hls.isEmpty() && imageBlocks.isEmpty()) {
                addPinBlockImage(page, v);
            }
        }
        ExtractionReport.log("pinterest: story pages=" + pages.length() + " options=" + v.options.size());
    }

    // Recursive walk (depth <= 5, at most 24 array items per level) collecting any
    // object whose `url` is a pinimg.com/videos/ mp4 or m3u8; the parent key is the format key.
    private static void collectPinRenditions(JSONObject node, String key, PinterestPinSink sink, int depth) {
        // The top call uses depth 0, so objects up to five levels below the start are searched.
        if (node == null || depth > 5) return;
        try {
            // A node whose url qualifies is a leaf: it is added with its height and its children
            // are not walked. For example
            // {"video_list":{"X":{"url":".../videos/a.mp4","height":720}}} adds a.mp4 under format
            // key "X" with height 720.
            String url = node.optString("url", "");
            if (url != null && url.contains("pinimg.com/videos/")
                    && (url.endsWith(".mp4") || url.endsWith(".m3u8")
                        || url.contains(".mp4?") || url.contains(".m3u8?"))) {
                sink.add(key, url, node.optInt("height", 0));
                return;
            }
            java.util.Iterator<String> it = node.keys();
            while (it.hasNext()) {
                String k = it.next();
                Object child = node.opt(k);
                if (child instanceof JSONObject) {
                    collectPinRenditions((JSONObject) child, k, sink, depth + 1);
                } else if (child instanceof JSONArray) {
                    JSONArray arr = (JSONArray) child;
                    // Only the first 24 array items are searched and items that are not objects
                    // are skipped; array items inherit the array's own key as their format key.
                    for (int j = 0; j < arr.length() && j < 24; j++) {
                        JSONObject o = arr.optJSONObject(j);
                        if (o != null) collectPinRenditions(o, k, sink, depth + 1);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    // images.orig → image option; addScaled also adds the /736x/ variant of an /originals/ URL.
    private static void addPinImage(JSONObject images, GenericVideo v, boolean addScaled) {
        if (images == null) return;
        try {
            // Only images.orig is read, and any other size key is ignored. With addScaled,
            // ".../originals/ab/x.jpg" adds that URL and also ".../736x/ab/x.jpg".
            JSONObject orig = images.optJSONObject("orig");
            String u = orig != null ? orig.optString("url", "") : "";
            if (u != null && u.startsWith("http")) {
                addImageOption(v, u);
                if (addScaled && u.contains("/originals/")) {
                    addImageOption(v, u.replace("/originals/", "/736x/"));
                }
            }
        } catch (Throwable ignored) {}
    }

    private static void addPinBlockImage(JSONObject block, GenericVideo v) {
        if (block == null) return;
        try {
            // An "images" object ends the lookup even if it has no usable orig.
            JSONObject bImages = block.optJSONObject("images");
            if (bImages != null) {
                addPinImage(bImages, v, false);
                return;
            }
            // A singular "image" is tried next: its direct http url wins, otherwise its nested
            // images.orig is used.
            JSONObject bImage = block.optJSONObject("image");
            if (bImage != null) {
                String u = bImage.optString("url", "");
                if (u != null && u.startsWith("http")) {
                    addImageOption(v, u);
                    return;
                }
                addPinImage(bImage.optJSONObject("images"), v, false);
            }
        } catch (Throwable ignored) {}
    }

    // Tier-2 page sweep: og:video when present, v*.pinimg.com video URLs, then a
    // pinimg photo option from og:image or the page.
    private static void parsePinterestHtml(String html, GenericVideo v) {
        if (html == null) return;
        PinterestPinSink sink = new PinterestPinSink();
        try {
            String ogVideo = metaContent(html, "og:video:secure_url");
            if (ogVideo == null) ogVideo = metaContent(html, "og:video");
            // og:video is used only on a pinimg.com host; height 0 and format key "" make its
            // label "Video".
            if (ogVideo != null && ogVideo.contains("pinimg.com")) sink.add("", ogVideo, 0);
        } catch (Throwable ignored) {}
        // The lazy match ends at the first ".mp4" or ".m3u8". A backslash ends the URL, so
        // JSON-escaped slashes do not match. The counter counts matches, not additions, so repeats
        // still count toward the limit of 8.
        try {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("https://v\\d*\\.pinimg\\.com/videos/[^\\s\"'<>\\\\]+?\\.(?:mp4|m3u8)")
                    .matcher(html);
            int n = 0;
            while (m.find() && n < 8) {
                sink.add("", decodeJsonEscapes(m.group(0)), 0);
                n++;
            }
        } catch (Throwable ignored) {}
        sink.emit(v);
        // The photo fallback runs only when neither the sink nor an earlier tier produced
        // anything: og:image on a pinimg host, else the first i.pinimg.com originals, 1200x or
        // 736x image in the page.
        if (v.options.isEmpty()) {
            try {
                String img = metaContent(html, "og:image");
                if (img != null && img.contains("pinimg.com")) {
                    addImageOption(v, img);
                } else {
                    java.util.regex.Matcher m = java.util.regex.Pattern
                            .compile("https://i\\.pinimg\\.com/(?:originals|1200x|736x)/[^\\s\"'<>\\\\]+?\\.(?:jpg|png|webp)")
                            .matcher(html);
                    if (m.find()) addImageOption(v, decodeJsonEscapes(m.group(0)));
                }
            } catch (Throwable ignored) {}
        }
    }

    // ─── Kuaishou ───────────────────────────────────────────────────────────
    // Visits the landing page first, then looks for the photo object in the
    // mobile page's window.INIT_STATE, the desktop /short-video/<id> page's
    // window.__APOLLO_STATE__, and finally the visionVideoDetail GraphQL query.
    // The photo's manifest representations become the options. Every route fails soft.

    public static GenericVideo extractKuaishou(String url) throws IOException {
        GenericVideo v = new GenericVideo();
        v.platform = "Kuaishou";
        v.isStory = false;
        // May be empty for short share links; it is filled from the redirect-final URL of route
        // A1, and routes A2 and B run only once an id is known.
        String id = extractId(url, "Kuaishou");

        // Cookie priming visit to the desktop landing page.
        try {
            // The response is discarded; a failure is logged and extraction continues.
            fetchKuaishouPage(KUAISHOU_REFERER, KUAISHOU_DESKTOP_UA);
            ExtractionReport.log("kuaishou: cookie primed");
        } catch (Throwable t) {
            ExtractionReport.log("kuaishou: cookie prime failed: " + t.getClass().getSimpleName());
        }
        JSONObject photo = null;
        // Kept so parseKuaishouPhoto can sweep the whole tree when the photo's manifest has no
        // representations. After route B it is the photo object itself.
        JSONObject state = null;  // tree searched for representations if the manifest has none
        try {
            // A1: the given URL with a mobile UA.
            String html = fetchKuaishouPage(url, KUAISHOU_MOBILE_UA);
            // Read straight after the A1 fetch, since the priming visit already wrote the slot; if
            // the fetch throws, this line is skipped.
            String fin = lastFetchFinalUrl.get();
            if (fin != null) {
                v.resolvedUrl = fin;
                if (id.isEmpty()) id = extractId(fin, "Kuaishou");
            }
            state = extractKuaishouState(html, "window.INIT_STATE");
            if (state != null) photo = huntKuaishouPhoto(state, 0);
            if (photo == null) {
                ExtractionReport.log("kuaishou: routeA1 no photo in state (html "
                        + (html != null ? html.length() : -1) + " chars)");
            }
        } catch (Throwable t) {
            ExtractionReport.log("kuaishou: routeA1 failed: " + t.getClass().getSimpleName() + " " + t.getMessage());
        }
        ExtractionReport.log("kuaishou: routeA1 photo=" + (photo != null) + " id=" + (id.isEmpty() ? "(none)" : id));

        // A2: desktop /short-video/<id> page, __APOLLO_STATE__.
        if (photo == null && !id.isEmpty()) {
            // The desktop page is fetched with the desktop agent and searched for the Apollo state
            // instead of INIT_STATE; state is replaced even when no photo is found.
            try {
                String desktopUrl = "https://www.kuaishou.com/short-video/" + id;
                String html = fetchKuaishouPage(desktopUrl, KUAISHOU_DESKTOP_UA);
                state = extractKuaishouState(html, "window.__APOLLO_STATE__");
                if (state != null) photo = huntKuaishouPhoto(state, 0);
                if (photo == null) {
                    ExtractionReport.log("kuaishou: routeA2 no photo in state (html "
                            + (html != null ? html.length() : -1) + " chars)");
                }
            } catch (Throwable t) {
                ExtractionReport.log("kuaishou: routeA2 failed: " + t.getClass().getSimpleName() + " " + t.getMessage());
            }
            ExtractionReport.log("kuaishou: routeA2 photo=" + (photo != null));
        }

        // B: graphql, only when both page routes missed.
        if (photo == null && !id.isEmpty()) {
            try {
                photo = fetchKuaishouGraphql(id);
                // With no page state available, the wide representation sweep searches the photo
                // object itself.
                if (photo != null) state = photo;
            } catch (Throwable t) {
                ExtractionReport.log("kuaishou: routeB failed: " + t.getClass().getSimpleName() + " " + t.getMessage());
            }
            ExtractionReport.log("kuaishou: routeB photo=" + (photo != null));
        }

        // Falls back to the desktop short-video URL only when no fetch recorded a final URL.
        if (v.resolvedUrl == null && !id.isEmpty()) {
            v.resolvedUrl = "https://www.kuaishou.com/short-video/" + id;
        }
        // With no photo the list stays empty and the method throws below.
        if (photo != null) parseKuaishouPhoto(photo, state, v);
        ExtractionReport.log("kuaishou: options=" + v.options.size());
        if (v.options.isEmpty()) throw new IOException("No video found");
        return v;
    }

    // Kuaishou page fetch: like fetchHtmlWithUa, with the Kuaishou Referer and a 20 MB cap.
    private static String fetchKuaishouPage(String urlString, String userAgent) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestProperty("Referer", KUAISHOU_REFERER);
        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/json,*/*");
        // Same flow as the generic fetch: the final URL is recorded after the request, the error
        // body is read when needed, the status is checked after reading, and the page is decoded
        // as UTF-8.
        int code = conn.getResponseCode();
        try {
            java.net.URL finalU = conn.getURL();
            if (finalU != null) lastFetchFinalUrl.set(finalU.toString());
        } catch (Throwable ignored) {}
        InputStream is;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            is = conn.getErrorStream();
        }
        if (is == null) throw new IOException("No response");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) is = new GZIPInputStream(is);
            byte[] buf = new byte[8192];
            int total = 0;
            int r;
            while ((r = is.read(buf)) != -1) {
                total += r;
                if (total > 20 * 1024 * 1024) break;  // 20 MB cap
                bos.write(buf, 0, r);
            }
        } finally {
            is.close();
        }
        if (code < 200 || code >= 400) throw new IOException("HTTP " + code);
        return bos.toString("UTF-8");
    }

    // Brace-match the first JSON object after the marker (e.g. window.INIT_STATE,
    // window.__APOLLO_STATE__). Null when absent, unterminated or unparseable.
    private static JSONObject extractKuaishouState(String html, String marker) {
        if (html == null) return null;
        try {
            int markerPos = html.indexOf(marker);
            if (markerPos < 0) return null;
            // Counts braces from the first "{" after the marker's first occurrence and ignores
            // braces inside double-quoted strings, including escaped quotes. For example the text
            // window.INIT_STATE = {"a":{"b":"}"}}; skips the quoted "}" and returns the object
            // ending at the final outer brace.
            int start = html.indexOf('{', markerPos);
            if (start < 0) return null;
            int depth = 0;
            int end = -1;
            boolean inStr = false;
            boolean esc = false;
            for (int i = start; i < html.length(); i++) {
                char ch = html.charAt(i);
                if (inStr) {
                    if (esc) esc = false;
                    else if (ch == '\\') esc = true;
                    else if (ch == '"') inStr = false;
                    continue;
                }
                if (ch == '"') inStr = true;
                else if (ch == '{') depth++;
                else if (ch == '}') {
                    depth--;
                    if (depth == 0) { end = i; break; }
                }
            }
            if (end < 0) return null;
            // Text that balances but is not valid JSON throws here and gives null.
            return new JSONObject(html.substring(start, end + 1));
        } catch (Throwable ignore) {
            return null;
        }
    }

    // Depth-capped DFS for the photo object — the first node carrying mainMvUrls,
    // manifest or photoUrl. JSON-looking strings with those keys are parsed and searched too.
    private static JSONObject huntKuaishouPhoto(Object node, int depth) {
        // Depth is capped at 8. Object keys are visited in the JSONObject's iteration order, so
        // which node counts as first depends on that order. A match needs only the key to be
        // present, whatever its value.
        if (node == null || depth > 8) return null;
        try {
            if (node instanceof JSONObject) {
                JSONObject o = (JSONObject) node;
                if (o.has("mainMvUrls") || o.has("manifest") || o.has("photoUrl")) return o;
                java.util.Iterator<String> it = o.keys();
                while (it.hasNext()) {
                    JSONObject hit = huntKuaishouPhoto(o.opt(it.next()), depth + 1);
                    if (hit != null) return hit;
                }
            } else if (node instanceof JSONArray) {
                JSONArray arr = (JSONArray) node;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject hit = huntKuaishouPhoto(arr.opt(i), depth + 1);
                    if (hit != null) return hit;
                }
            } else if (node instanceof String) {
                // A JSON text stored inside a string is parsed only if it starts with "{" and
                // mentions one of the keys. A parse failure is caught within this call and ends
                // only this branch.
                String s = (String) node;
                if (s.length() > 2 && s.charAt(0) == '{'
                        && (s.contains("mainMvUrls") || s.contains("manifest") || s.contains("photoUrl"))) {
                    return huntKuaishouPhoto(new JSONObject(s), depth + 1);
                }
            }
        } catch (Throwable ignore) {}
        return null;
    }

    // Route B — visionVideoDetail GraphQL query. Returns data.visionVideoDetail.photo or null.
    private static JSONObject fetchKuaishouGraphql(String photoId) throws IOException {
        // Only photoId and page are supplied as variables; the other declared variables stay
        // unset. The query asks for the manifest's adaptationSet and representation fields that
        // collectKuaishouReps reads.
        JSONObject payload = new JSONObject();
        try {
            payload.put("operationName", "visionVideoDetail");
            JSONObject vars = new JSONObject();
            vars.put("photoId", photoId);
            vars.put("page", "detail");
            payload.put("variables", vars);
            payload.put("query", "query visionVideoDetail($photoId:String,$type:String,$page:String,$webPageArea:String)"
                    + "{ visionVideoDetail(photoId:$photoId,type:$type,page:$page,webPageArea:$webPageArea)"
                    + "{ status type photo{ id duration caption coverUrl photoUrl manifest"
                    + "{ mediaType businessType version adaptationSet{ id duration representation"
                    + "{ id defaultSelect backupUrl codecs url height width avgBitrate maxBitrate qualityType qualityLabel frameRate fileSize } } } } } }");
        } catch (Throwable ignore) {}
        // Any failure while building the payload is swallowed, so the body is whatever was put
        // before the failure.
        byte[] body = payload.toString().getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL("https://www.kuaishou.com/graphql").openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setDoOutput(true);
        conn.setRequestProperty("User-Agent", KUAISHOU_DESKTOP_UA);
        conn.setRequestProperty("Referer", "https://www.kuaishou.com/short-video/" + photoId);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        // Writing the body before getResponseCode means the request, including the POST body, is
        // sent by the status call.
        conn.getOutputStream().write(body);
        int code = conn.getResponseCode();
        InputStream is;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            is = conn.getErrorStream();
        }
        if (is == null) throw new IOException("No response");
        if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) is = new GZIPInputStream(is);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int total = 0;
        int n;
        while ((n = is.read(buf)) != -1) {
            total += n;
            if (total > 8 * 1024 * 1024) break;
            bos.write(buf, 0, n);
        }
        is.close();
        if (code < 200 || code >= 400) throw new IOException("HTTP " + code);

        JSONObject resp;
        try {
            resp = new JSONObject(bos.toString("UTF-8"));
        } catch (Throwable t) {
            ExtractionReport.log("kuaishou: graphql unparseable response");
            return null;
        }
        // Missing levels in data.visionVideoDetail.photo give null instead of throwing.
        JSONObject data = resp.optJSONObject("data");
        JSONObject detail = data != null ? data.optJSONObject("visionVideoDetail") : null;
        JSONObject photo = detail != null ? detail.optJSONObject("photo") : null;
        // When no photo comes back, the log records data.result, or -1 when absent.
        if (photo == null) {
            ExtractionReport.log("kuaishou: graphql blocked result="
                    + (data != null ? data.optLong("result", -1) : -1)
                    + " (captcha/rate-limit class)");
        }
        return photo;
    }

    // manifest.adaptationSet[].representation[] leaves — url + width/height/qualityType.
    private static void collectKuaishouReps(JSONObject manifest, java.util.ArrayList<JSONObject> out) {
        // Representations are flattened in order, adaptation set by adaptation set; entries that
        // are not objects are skipped, and out is only appended to.
        if (manifest == null) return;
        try {
            JSONArray sets = manifest.optJSONArray("adaptationSet");
            if (sets == null) return;
            for (int i = 0; i < sets.length(); i++) {
                JSONObject as = sets.optJSONObject(i);
                JSONArray reps = as != null ? as.optJSONArray("representation") : null;
                if (reps == null) continue;
                for (int j = 0; j < reps.length(); j++) {
                    JSONObject rep = reps.optJSONObject(j);
                    if (rep != null) out.add(rep);
                }
            }
        } catch (Throwable ignore) {}
    }

    // Wider reps sweep over the whole state tree: any JSON object with an http(s) .mp4
    // `url` plus qualityType, or width + avgBitrate. JSON strings containing qualityType
    // are parsed and searched. Depth-capped (8) and stops once more than 64 are collected.
    private static void collectKuaishouRepsWide(Object node,
                                                java.util.ArrayList<JSONObject> out, int depth) {
        // The size check runs on entry, so the list can reach 65 before the walk stops. A matching
        // object's children are still searched, so representations nested inside one are collected
        // too.
        if (node == null || depth > 8 || out.size() > 64) return;
        try {
            if (node instanceof JSONObject) {
                JSONObject o = (JSONObject) node;
                String u = o.optString("url", "");
                if (u != null && u.startsWith("http") && u.contains(".mp4")
                        && (o.has("qualityType") || (o.has("width") && o.has("avgBitrate")))) {
                    out.add(o);
                }
                java.util.Iterator<String> it = o.keys();
                while (it.hasNext()) collectKuaishouRepsWide(o.opt(it.next()), out, depth + 1);
            } else if (node instanceof JSONArray) {
                JSONArray arr = (JSONArray) node;
                for (int i = 0; i < arr.length(); i++) collectKuaishouRepsWide(arr.opt(i), out, depth + 1);
            } else if (node instanceof String) {
                String s = (String) node;
                // A JSON text stored in a string is parsed only when it starts with "{" and
                // mentions qualityType; a parse failure ends just that branch.
                if (s.length() > 2 && s.charAt(0) == '{' && s.contains("qualityType")) {
                    collectKuaishouRepsWide(new JSONObject(s), out, depth + 1);
                }
            }
        } catch (Throwable ignore) {}
    }

    // Representations sorted by definition (then bitrate), highest first; repeated
    // labels get a codec suffix. Falls back to mainMvUrls/photoUrl, then atlas images.
    private static void parseKuaishouPhoto(JSONObject photo, JSONObject state, GenericVideo v) {
        // The caption fills the title only if none is set yet, cut to 140 characters.
        if (v.title == null) {
            String cap = photo.optString("caption", "");
            if (cap != null && !cap.trim().isEmpty()) {
                v.title = cap.length() > 140 ? cap.substring(0, 140) : cap;
            }
        }
        java.util.ArrayList<JSONObject> reps = new java.util.ArrayList<JSONObject>();
        collectKuaishouReps(photo.optJSONObject("manifest"), reps);
        // The wide sweep runs only when the manifest gave nothing, and covers the page state or,
        // after route B, the photo object.
        if (reps.isEmpty() && state != null) collectKuaishouRepsWide(state, reps, 0);
        ExtractionReport.log("kuaishou: representations=" + reps.size());

        // rep → {url, definitionPx, bitrate, codec, labelNumeric}
        java.util.ArrayList<Object[]> picks = new java.util.ArrayList<Object[]>();
        java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<String>();
        for (JSONObject rep : reps) {
            try {
                String u = rep.optString("url", "");
                // Non-http URLs and exact duplicates are dropped before any sorting.
                if (u == null || !u.startsWith("http") || !seen.add(u)) continue;
                int w = rep.optInt("width", 0);
                int h = rep.optInt("height", 0);
                // The definition is the shorter side, so a 1080x1920 portrait and a 1920x1080
                // landscape both count as 1080. Without dimensions, the first three- or four-digit
                // run in qualityType is used, for example "720p" gives 720.
                int def = Math.min(w, h);
                String qt = rep.optString("qualityType", "");
                if (def <= 0 && qt != null) {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{3,4})").matcher(qt);
                    if (m.find()) def = Integer.parseInt(m.group(1));
                }
                // The average bitrate is preferred, then the maximum; 0 when neither is present.
                long bitrate = rep.optLong("avgBitrate", 0);
                if (bitrate <= 0) bitrate = rep.optLong("maxBitrate", 0);
                String codecs = rep.optString("videoCodec", "");
                if (codecs == null || codecs.isEmpty()) codecs = rep.optString("codecs", "");
                String c = codecs != null ? codecs.toLowerCase() : "";
                String codec;
                // HEVC patterns are checked before AVC, so a string naming both counts as hevc;
                // for example "avc1.64001F" gives avc.
                if (c.contains("hevc") || c.contains("h265") || c.contains("265")) codec = "hevc";
                else if (c.contains("avc") || c.contains("h264") || c.contains("264")) codec = "avc";
                else codec = "";
                // A non-blank qualityType is the label as given; otherwise "<definition>p", or
                // "Video" when the definition is unknown.
                String labelNumeric = (qt != null && !qt.trim().isEmpty()) ? qt.trim()
                        : (def > 0 ? def + "p" : "Video");
                picks.add(new Object[] { u, def, bitrate, codec, labelNumeric });
            } catch (Throwable ignore) {}
        }
        // Highest definition first, then highest bitrate. For example (720, 2M), (1080, 1M), (720,
        // 3M) sorts to 1080, 720 at 3M, then 720 at 2M.
        picks.sort(new java.util.Comparator<Object[]>() {
            @Override public int compare(Object[] a, Object[] b) {
                int dc = Integer.compare((Integer) b[1], (Integer) a[1]);
                if (dc != 0) return dc;
                return Long.compare((Long) b[2], (Long) a[2]);
            }
        });

        // Attach codec badge; disambiguate repeat labels so buttons stay distinct.
        java.util.HashMap<String, Integer> labelBump = new java.util.HashMap<String, Integer>();
        // The first option with a given label keeps it plain; later ones get a codec suffix. For
        // example two "720p" options where the second is HEVC become "720p" and "720p (HEVC)"; an
        // unknown codec gives " (alt)", and two repeats with the same codec end up with the same
        // label.
        for (Object[] p : picks) {
            String baseLabel = (String) p[4];
            Integer n = labelBump.get(baseLabel);
            int seenCount = n != null ? n : 0;
            labelBump.put(baseLabel, seenCount + 1);
            String label = baseLabel;
            if (seenCount > 0) {
                String codec = (String) p[3];
                label = baseLabel + ("hevc".equals(codec) ? " (HEVC)"
                        : "avc".equals(codec) ? " (H.264)" : " (alt)");
            }
            v.options.add(new GenericOption(label, (String) p[0], "mp4"));
        }

        // Progressive fallbacks — only pushed when no manifest rep materialized.
        if (v.options.isEmpty()) {
            // The first mainMvUrls entry's url wins, otherwise photoUrl; the label uses the
            // shorter side of the photo's own width and height.
            String u = "";
            JSONArray mainMv = photo.optJSONArray("mainMvUrls");
            if (mainMv != null && mainMv.length() > 0) {
                JSONObject m0 = mainMv.optJSONObject(0);
                if (m0 != null) u = m0.optString("url", "");
            }
            if (u == null || u.isEmpty()) {
                u = photo.optString("photoUrl", "");
            }
            if (u != null && u.startsWith("http")) {
                int def = Math.min(photo.optInt("width", 0), photo.optInt("height", 0));
                v.options.add(new GenericOption(def > 0 ? def + "p" : "Video", u, "mp4"));
                ExtractionReport.log("kuaishou: fallback single option from "
                        + (mainMv == null || mainMv.length() <= 0 ? "photoUrl" : "mainMvUrls"));
            }
        }
        // An image-set post yields one photo per atlas path. A relative path is joined to a fixed
        // image host with a single slash, and a path that already starts with http is used
        // unchanged.
        if (v.options.isEmpty()) {
            try {
                JSONObject extParams = photo.optJSONObject("ext_params");
                JSONObject atlas = extParams != null ? extParams.optJSONObject("atlas") : null;
                JSONArray list = atlas != null ? atlas.optJSONArray("list") : null;
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        String path = list.optString(i, "");
                        if (path == null || path.isEmpty()) continue;
                        String full = path.startsWith("http") ? path
                                : "https://tx2.a.yximgs.com" + (path.startsWith("/") ? path : "/" + path);
                        addImageOption(v, full);
                    }
                    ExtractionReport.log("kuaishou: atlas images=" + v.options.size());
                }
            } catch (Throwable ignore) {}
        }
    }

    // HEAD probe: returns Content-Length for direct mp4s, -1 when unknown/unreachable/HLS.
    public static long headContentLength(String urlString) {
        // A null URL becomes "", so new URL throws and the catch returns -1.
        try {
            String lower = urlString == null ? "" : urlString.toLowerCase();
            String path = lower.split("[?#]")[0];
            // HLS playlists return -1 without any network request; any query or fragment is
            // ignored when checking the extension.
            if (path.endsWith(".m3u8")) return -1;
            URL u = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            // HEAD with 5-second timeouts, redirects followed, and only a user agent sent, without
            // the platform Referer used for page fetches.
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android " + android.os.Build.VERSION.RELEASE + ") AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36");
            int code = conn.getResponseCode();
            // Only a 2xx or 3xx reply with a positive Content-Length returns a size; zero, missing
            // or failing replies give -1.
            if (code >= 200 && code < 400) {
                long len = conn.getContentLengthLong();
                if (len > 0) return len;
            }
        } catch (Throwable ignored) {}
        return -1;
    }
}
