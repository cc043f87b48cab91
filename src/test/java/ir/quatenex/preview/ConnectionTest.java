/*
 * Calls NovaConnection the way the app does. It checks paged listings and their totals, the URLs
 * it refuses, session requests with and without the member cookie, and the member-only playback
 * gate.
 */
package ir.quatenex.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The site calls as a caller makes them. */
public class ConnectionTest extends AppTest {

    @Test public void pagesWithTheirTotals() throws Exception {
        // Five stations at two per page make three pages; page 3 holds only the fifth, id 15.
        NovaConnection.Response page = NovaConnection.getPage(NovaConnection.SITE + "/wp-json/wp/v2/station?page=3&per_page=2", false);
        assertEquals(5, page.total);
        assertEquals(3, page.totalPages);
        assertEquals(15, new JSONArray(page.body).getJSONObject(0).getInt("id"));
        // With the second argument true, the artist page comes back with total -1 and totalPages
        // 0.
        NovaConnection.Response artist = NovaConnection.getPage(NovaConnection.SITE + "/artist/nava/", true);
        assertTrue(artist.body.contains("Paper Boats"));
        assertEquals(-1, artist.total);
        assertEquals(0, artist.totalPages);
        assertTrue(NovaConnection.getTrackPage(12).body.contains("Low Tide"));
        // Redirects are followed hop by hop.
        assertTrue(NovaConnection.get("https://site.example/wp-content/uploads/redirect/www.site.example/a-2x2.png").startsWith("\ufffdPNG"));
    }

    @Test public void pagesRefused() {
        // Only the bare artist path on the site host is accepted; a deeper path, a query or
        // another host are refused.
        assertEquals("Unexpected artist page URL", failure(() -> NovaConnection.getPage(NovaConnection.SITE + "/artist/nava/tracks/", true)));
        assertEquals("Unexpected artist page URL", failure(() -> NovaConnection.getPage(NovaConnection.SITE + "/artist/nava/?a=1", true)));
        assertEquals("Unexpected artist page URL", failure(() -> NovaConnection.getPage("https://audio-portal.example/artist/nava/", true)));
        // Plain http is refused even on the site host.
        assertEquals("Unexpected server URL", failure(() -> NovaConnection.get("http://site.example/wp-json/wp/v2/station")));
        // A failing status surfaces as "HTTP" followed by its code.
        assertEquals("HTTP 404", failure(() -> NovaConnection.get(NovaConnection.SITE + "/artist/nobody/")));
    }

    @Test public void sessionCalls() throws Exception {
        member();
        String cookie = android.webkit.CookieManager.getInstance().getCookie(NovaConnection.SITE);
        String route = "/wp-admin/admin-ajax.php?action=mi_app_session";
        // The server echoes membership, body size, content type and nonce; the body {"a":1} is 7
        // bytes.
        JSONObject session = new JSONObject(NovaConnection.sessionRequest(route, "POST", cookie, "n1", "{\"a\":1}"));
        assertTrue(session.getBoolean("member"));
        assertEquals(7, session.getInt("received"));
        assertEquals("application/json", session.getString("type"));
        assertEquals("n1", session.getString("nonce"));
        byte[] raw = "raw".getBytes(StandardCharsets.UTF_8);
        // The overload with a byte array sends it with the given content type; without the cookie
        // the caller is not a member.
        session = new JSONObject(NovaConnection.sessionRequest(route, "POST", null, null, raw, "text/plain"));
        assertEquals(false, session.getBoolean("member"));
        assertEquals("text/plain", session.getString("type"));
        // The site's own error message becomes the exception message.
        assertEquals("Room not found.", failure(() -> NovaConnection.sessionRequest("/wp-json/mi-app/v1/room/99", "GET", cookie, null, null)));
        assertEquals("Unexpected session route", failure(() -> NovaConnection.sessionRequest("/panahgah/", "GET", cookie, null, null)));
    }

    @Test public void playbackGate() throws Exception {
        String gate = NovaConnection.SITE + "/?mi_playback_stream=1&track=14&quality=320";
        // The gate answers 403 until the member cookie is present, after which its redirect target
        // is returned.
        assertEquals("HTTP 403", failure(() -> NovaConnection.playbackRedirect(gate)));
        member();
        assertEquals(NovaConnection.SITE + "/audio/14-320.mp3", NovaConnection.playbackRedirect(gate));
        // A gate on another path or another host is refused.
        assertEquals("Invalid playback gate", failure(() -> NovaConnection.playbackRedirect(NovaConnection.SITE + "/audio/?mi_playback_stream=1")));
        assertEquals("Invalid playback gate", failure(() -> NovaConnection.playbackRedirect("https://audio-portal.example/?mi_playback_stream=1")));
    }
}
