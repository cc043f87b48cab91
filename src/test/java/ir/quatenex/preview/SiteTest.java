/*
 * Checks SiteData and the image proxy, both through the bridge and directly. Covered are the
 * config and its flags, and room lists scraped from the hub before any config and read from the
 * control route after it. So are room pages with preview seconds, membership and caching, the
 * ambient media, the proxy behind shouldInterceptRequest with its cache rules, and listening
 * leases. Several tests build SiteData over an anonymous MainActivity whose get returns fixed
 * HTML, often with plain left as the identity, to exercise the parsing rules on their own.
 */
package ir.quatenex.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The start, the image proxy, the site config, the shelter and the lease. */
public class SiteTest extends AppTest {

    @Test public void configSwitchesRoomsToTheControlRoute() throws Exception {
        // After config loads, rooms come from the control route, which keeps the tagline's markup;
        // room 2 stays locked until the member cookie is set.
        JSONObject config = json(bridge.config());
        assertEquals(1, config.getInt("schema"));
        JSONArray rooms = json(bridge.rooms()).getJSONArray("rooms");
        // The control route hands the tagline as the site stores it; the hub scrape makes it plain.
        assertEquals("Slow songs for <em>grey</em> days", rooms.getJSONObject(0).getString("tagline"));
        assertTrue(rooms.getJSONObject(1).getBoolean("locked"));
        member();
        assertFalse(json(bridge.rooms()).getJSONArray("rooms").getJSONObject(1).getBoolean("locked"));
    }

    @Test public void configFlags() throws Exception {
        // A separate SiteData with no config loaded reports both flags off.
        SiteData site = new SiteData(activity);
        assertFalse(site.mobilePanelAvailable());
        assertFalse(site.fastCatalogAvailable());
        site.config();
        assertTrue(site.mobilePanelAvailable());
        assertTrue(site.fastCatalogAvailable());
        assertTrue(site.relatedEnabled());
        // Marking the catalog route missing switches the fast catalog off until config is read
        // again.
        site.markCatalogRouteMissing();
        assertFalse(site.fastCatalogAvailable());
        site.config();
        assertTrue(site.fastCatalogAvailable());
    }

    @Test public void configOtherThanSchemaOneIsRefused() throws Exception {
        SiteData site = new SiteData(new MainActivity() {
            // A schema other than 1 is refused, and the panel flag in the same body is not taken
            // up.
            @Override String get(String url) { return "{\"schema\":2,\"nova_mobile_panel\":1}"; }
        });
        assertTrue(failure(site::config).contains("Unsupported config"));
        assertFalse(site.mobilePanelAvailable());
    }

    @Test public void roomsAreScrapedFromTheHubBeforeAnyConfig() throws Exception {
        // Before any config, rooms are scraped from the hub page, with the tagline made plain and
        // the room URL taken from the card.
        JSONArray rooms = json(bridge.rooms()).getJSONArray("rooms");
        assertEquals(2, rooms.length());
        JSONObject first = rooms.getJSONObject(0);
        assertEquals("Rain & Dust", first.getString("title"));
        assertEquals("Slow songs for grey days", first.getString("tagline"));
        assertEquals("https://audio-portal.example/panahgah/rain/", first.getString("url"));
        assertFalse(first.getBoolean("locked"));
        assertTrue(rooms.getJSONObject(1).getBoolean("locked"));
    }

    @Test public void hubCardsThatFailTheRulesAreSkipped() throws Exception {
        SiteData site = new SiteData(new MainActivity() {
            @Override String get(String url) {
                // Of three cards, the non-numeric id and the room on another host are skipped,
                // leaving id 9.
                return "<a class=\"mi-shelter-hub-card\" data-room-id=\"x7\" href=\"https://audio-portal.example/panahgah/a/\"><strong>A</strong></a>"
                        + "<a class=\"mi-shelter-hub-card\" data-room-id=\"8\" href=\"https://elsewhere.example/panahgah/b/\"><strong>B</strong></a>"
                        + "<a class=\"mi-shelter-hub-card\" data-room-id=\"9\" href=\"https://audio-portal.example/panahgah/c/\"><strong>C</strong></a>";
            }
            // plain is made the identity so titles pass through untouched.
            @Override String plain(String html) { return html; }
        });
        JSONArray rooms = site.rooms().getJSONArray("rooms");
        assertEquals(1, rooms.length());
        assertEquals(9, rooms.getJSONObject(0).getInt("id"));
        // A page with no hub card is an error, not an empty list.
        site = new SiteData(new MainActivity() { @Override String get(String url) { return "<p>none</p>"; } });
        assertEquals("No room data", failure(site::rooms));
    }

    @Test public void roomUrlRules() {
        // A room URL needs https, the exact room host, the default port if any is given, no user
        // info and a /panahgah/ path; null is refused.
        assertTrue(SiteData.roomUrl("https://audio-portal.example:443/panahgah/rain/"));
        assertFalse(SiteData.roomUrl("http://audio-portal.example/panahgah/rain/"));
        assertFalse(SiteData.roomUrl("https://audio-portal.example.evil/panahgah/rain/"));
        assertFalse(SiteData.roomUrl("https://audio-portal.example:8443/panahgah/rain/"));
        assertFalse(SiteData.roomUrl("https://user@audio-portal.example/panahgah/rain/"));
        assertFalse(SiteData.roomUrl("https://audio-portal.example/rain/"));
        assertFalse(SiteData.roomUrl(null));
    }

    @Test public void roomFromItsPageWithPreviewSeconds() throws Exception {
        // Room 1 has a 12 s preview; its tracks are tagged with their room, and mi_playback is
        // removed.
        JSONObject room = json(bridge.room(1));
        assertEquals(12, room.getInt("preview_seconds"));
        JSONArray tracks = room.getJSONArray("tracks");
        assertEquals(3, tracks.length());
        JSONObject track = tracks.getJSONObject(0);
        assertEquals(1, track.getInt("shelter_room"));
        assertEquals("Nava Dey", track.getString("artist"));
        assertFalse(track.has("mi_playback"));
        // A vip room is refused, from its card and through the control route alike.
        assertTrue(json(bridge.room(2)).has("error"));
        bridge.config();
        assertTrue(json(bridge.room(2)).has("error"));
        // An unknown room gives the site's error message.
        assertTrue(json(bridge.room(99)).getString("error").contains("Room not found."));
    }

    @Test public void membersGetFullPlaybackInEveryRoom() throws Exception {
        // A member gets full playback, preview 0, even in room 2, whose first track is 14.
        member();
        bridge.config();
        JSONObject room = json(bridge.room(2));
        assertEquals(0, room.getInt("preview_seconds"));
        assertEquals(14, room.getJSONArray("tracks").getJSONObject(0).getInt("id"));
        SiteData site = new SiteData(activity);
        site.config();
        // On a fresh SiteData, track 11 in room 1 gives 0 for a member, while track 14, listed in
        // room 2, fails for room 1.
        assertEquals(0, site.previewFor(1, 11));
        assertTrue(failure(() -> site.previewFor(1, 14)).length() > 0);
    }

    @Test public void pagePreviewSecondsAreClamped() throws Exception {
        for (int[] seconds : new int[][]{{5, 10}, {900, 600}}) {
            SiteData site = new SiteData(new MainActivity() {
                @Override String get(String url) {
                    // The hub page answers the /panahgah/ address and the room page any other,
                    // with the preview seconds written into MIShelter.
                    return url.endsWith("/panahgah/") ? "<a class=\"mi-shelter-hub-card\" data-room-id=\"3\" href=\"https://audio-portal.example/panahgah/r/\"></a>"
                            : "<script id=\"mi-shelter-room-data\">[{\"id\":3,\"tracks\":[{\"id\":0},{\"id\":5}]}]</script>"
                            + "<script>var MIShelter = {\"previewSeconds\": " + seconds[0] + "};</script>";
                }
                @Override String plain(String html) { return html; }
            });
            JSONObject room = site.room(3);
            // The page value is clamped to 10..600, so 5 becomes 10 and 900 becomes 600; the track
            // with id 0 is dropped.
            assertEquals(seconds[1], room.getInt("preview_seconds"));
            assertEquals(1, room.getJSONArray("tracks").length());
        }
    }

    @Test public void roomsAreCachedUntilCleared() throws Exception {
        long fetched = json(bridge.room(1)).getLong("fetched_at");
        // The short sleep makes a fresh fetch give a different fetched_at; clearRooms forces that
        // fetch.
        Thread.sleep(5);
        assertEquals(fetched, json(bridge.room(1)).getLong("fetched_at"));
        bridge.clearRooms();
        assertNotEquals(fetched, json(bridge.room(1)).getLong("fetched_at"));
    }

    @Test public void shelterAmbient() throws Exception {
        // The answer gives a poster and separate mobile and desktop videos from the uploads
        // folder.
        JSONObject ambient = json(bridge.shelterAmbient());
        assertEquals("https://www.site.example/wp-content/uploads/home-1280x720.png", ambient.getString("poster"));
        assertEquals("https://www.site.example/wp-content/uploads/home-mobile.mp4", ambient.getString("video_mobile"));
        assertEquals("https://www.site.example/wp-content/uploads/home-desktop.mp4", ambient.getString("video_desktop"));
    }

    @Test public void imagesGoThroughTheProxyAndItsCache() throws Exception {
        String image = "https://www.site.example/wp-content/uploads/cover-64x48.png";
        // The .png path makes it an image even without an Accept header, and max-age=60 lets the
        // second read come from the cache; no-store fetches anew each time.
        WebResourceResponse first = intercept(image + "?cache=max-age%3D60", "GET", "image/*");
        assertEquals(200, first.getStatusCode());
        assertEquals("image/png", first.getMimeType());
        byte[] bytes = read(first);
        // Each answer of the stand-in carries its own serial, so equal bytes came from the cache.
        assertArrayEquals(bytes, read(intercept(image + "?cache=max-age%3D60", "GET", null)));
        assertNotEquals(new String(read(intercept(image + "?cache=no-store", "GET", "image/*"))),
                new String(read(intercept(image + "?cache=no-store", "GET", "image/*"))));
        // A redirect onto an allowed host is followed, while one onto another host and a missing
        // file both become 503.
        assertEquals(200, intercept("https://site.example/wp-content/uploads/redirect/www.site.example/a-8x8.png", "GET", null).getStatusCode());
        assertEquals(503, intercept("https://site.example/wp-content/uploads/redirect/audio-portal.example/a-8x8.png", "GET", null).getStatusCode());
        assertEquals(503, intercept("https://site.example/wp-content/uploads/missing.png", "GET", null).getStatusCode());
        // Anything else loads as usual.
        assertNull(intercept("https://audio-portal.example/wp-content/uploads/a-8x8.png", "GET", null));
        assertNull(intercept("https://site.example/wp-content/uploads/a-8x8.png", "POST", null));
        assertNull(intercept("https://site.example/wp-content/uploads/app.js", "GET", "text/javascript"));
    }

    @Test public void imageCacheRules() throws Exception {
        String image = "https://www.site.example/wp-content/uploads/rules-16x16.png?";
        // For each refused variant, two fetches give different bodies, so nothing was stored; with
        // vary=Accept-Encoding the second fetch repeats the first.
        for (String refused : new String[]{"vary=Cookie", "cookie=a%3Db", "cache=private", "cache=max-age%3D0"})
            assertNotEquals(refused, new String(read(NovaArtwork.fetch(image + refused))), new String(read(NovaArtwork.fetch(image + refused))));
        assertEquals(new String(read(NovaArtwork.fetch(image + "vary=Accept-Encoding"))), new String(read(NovaArtwork.fetch(image + "vary=Accept-Encoding"))));
        // Extensions and the Accept type match case-insensitively; a .png.js path asking for HTML
        // is not an image.
        assertTrue(NovaArtwork.isImage("/a/b.JPEG", null));
        assertTrue(NovaArtwork.isImage("/a/b", "Image/webp"));
        assertFalse(NovaArtwork.isImage("/a/b.png.js", "text/html"));
        // A non-default port, user info, plain http or a path outside uploads is refused.
        assertFalse(NovaArtwork.allowed(new java.net.URL("https://site.example:8443/wp-content/uploads/a.png")));
        assertFalse(NovaArtwork.allowed(new java.net.URL("https://u@www.site.example/wp-content/uploads/a.png")));
        assertFalse(NovaArtwork.allowed(new java.net.URL("http://www.site.example/wp-content/uploads/a.png")));
        assertFalse(NovaArtwork.allowed(new java.net.URL("https://www.site.example/wp-content/themes/a.png")));
    }

    @Test public void leaseIsKeptOnlyWhileTheServiceIsLive() throws Exception {
        String lease = "{\"session\":\"s1\"}";
        // No service is live yet, so the lease is not kept.
        assertEquals("", json(bridge.keepListeningLease(7, 15, lease)).getString("lease"));
        bridge.play(tracks(15), 0, 7);
        Start.serve();
        assertEquals(lease, json(bridge.keepListeningLease(7, 15, lease)).getString("lease"));
        assertEquals("", json(bridge.listeningLease(7, 11)).getString("lease"));
        // User 0 cannot hold a lease.
        assertEquals("", json(bridge.keepListeningLease(0, 15, "{}")).getString("lease"));
        // Dropping with a session other than s1 keeps the lease, and the matching one removes it.
        assertEquals(lease, json(bridge.dropListeningLease(7, 15, "other")).getString("lease"));
        assertEquals("", json(bridge.dropListeningLease(7, 15, "s1")).getString("lease"));
        bridge.keepListeningLease(7, 15, lease);
        // Stopping the service forgets the lease.
        bridge.stop();
        Start.serve();
        assertNull(Playback.live);
        assertEquals("", json(bridge.listeningLease(7, 15)).getString("lease"));
    }

    private WebResourceResponse intercept(String url, String method, String accept) {
        // Calls the activity's own WebViewClient with a hand-built request, as the WebView would
        // for a subresource.
        WebView web = Start.web(activity);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() {
                // A null accept sends no Accept header at all.
                return accept == null ? Map.of() : Map.of("Accept", accept);
            }
        });
    }

    static byte[] read(WebResourceResponse response) throws Exception {
        // Drains the whole body and closes the stream.
        try (InputStream input = response.getData()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            input.transferTo(output);
            return output.toByteArray();
        }
    }
}
