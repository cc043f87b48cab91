/*
 * Loads shelter room listings and room details, either from the portal's JSON routes once config()
 * has succeeded or, before that, by regex-scraping the shelter HTML pages. config() stores server
 * settings and turns on the API path for rooms() and room(). rooms() fills the card map that
 * room() reads in scraping mode, and room() caches normalized results that previewFor() reads. The
 * feature checks read whichever config was last loaded.
 */
package ir.quatenex.preview;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class SiteData {
    private final MainActivity app;
    /**
     * Room id to listing card, filled by rooms(); in scraping mode room() reads the URL and locked
     * flag from here.
     */
    private final Map<Integer, JSONObject> cards = new ConcurrentHashMap<>();
    /**
     * Room id to normalized room detail, each stamped with fetched_at so room() can expire it.
     */
    private final Map<Integer, JSONObject> roomData = new ConcurrentHashMap<>();
    /**
     * Only a successful config() sets this; until then rooms() and room() scrape HTML.
     */
    private volatile boolean controlAvailable = false;
    private volatile boolean catalogRouteMissing = false;
    /**
     * Starts empty, so every feature check below reads false until config() succeeds, except
     * relatedEnabled, which reads true.
     */
    private volatile JSONObject config = new JSONObject();

    SiteData(MainActivity app) { this.app = app; }

    JSONObject config() throws Exception {
        JSONObject fetched = new JSONObject(app.get("https://audio-portal.example/wp-json/mi-app/v1/config"));
        // A missing schema reads as 0 and is rejected, so a failed check leaves the old config and
        // flags unchanged.
        if (fetched.optInt("schema") != 1) throw new Exception("Unsupported config");
        fetched.put("schema", 1);
        config = fetched;
        controlAvailable = true;
        catalogRouteMissing = false;
        return fetched;
    }

    /**
     * Empties both maps, so the next room() call fetches again and, in scraping mode, rebuilds the
     * cards.
     */
    void clearRooms() { roomData.clear(); cards.clear(); }

    JSONObject shelterAmbient() throws Exception {
        String html = app.get("https://audio-portal.example/panahgah/");
        // Takes the first video tag carrying data-mi-home-video; if there is none, all three
        // attributes come back as empty strings.
        String video = first(html, "(<video\\b[^>]*data-mi-home-video[^>]*>)");
        return new JSONObject()
                .put("poster", attr(video, "poster"))
                .put("video_mobile", attr(video, "data-mobile-src"))
                .put("video_desktop", attr(video, "data-desktop-src"));
    }

    JSONObject rooms() throws Exception {
        if (controlAvailable) {
            JSONObject fetched = new JSONObject(app.playbackRequest("/wp-json/mi-app/v1/rooms"));
            JSONArray rooms = fetched.optJSONArray("rooms");
            if (rooms != null) for (int index = 0; index < rooms.length(); index++) {
                JSONObject room = rooms.getJSONObject(index);
                cards.put(room.optInt("id"), room);
            }
            return fetched;
        }
        String html = app.get("https://audio-portal.example/panahgah/");
        // DOTALL lets a card body span lines, and the lazy body stops at the first closing anchor
        // tag.
        Matcher matcher = Pattern.compile("<a\\b([^>]*class=\"[^\"]*mi-shelter-hub-card[^\"]*\"[^>]*)>(.*?)</a>", Pattern.DOTALL).matcher(html);
        JSONArray rooms = new JSONArray();
        while (matcher.find()) {
            String attrs = matcher.group(1), body = matcher.group(2);
            String idValue = attr(attrs, "data-room-id");
            // Cards whose id is not all digits are skipped; a digit run too long for an int makes
            // parseInt throw and ends the scrape.
            if (!idValue.matches("[0-9]+")) continue;
            int id = Integer.parseInt(idValue);
            String url = attr(attrs, "href");
            // Cards whose href fails roomUrl are dropped, so room() only fetches URLs that passed
            // this check.
            if (!roomUrl(url)) continue;
            JSONObject room = new JSONObject()
                    .put("id", id)
                    .put("title", app.plain(first(body, "<strong[^>]*>(.*?)</strong>")))
                    .put("tagline", app.plain(first(body, "<small[^>]*>(.*?)</small>")))
                    .put("artwork_url", attr(attrs, "data-card-image"))
                    .put("url", url).put("locked", attrs.contains("is-vip-only"))
                    .put("accent", attr(attrs, "data-card-accent"));
            cards.put(id, room);
            rooms.put(room);
        }
        // An empty result is an error, so callers never get an empty list from the scraping path.
        if (rooms.length() == 0) throw new Exception("No room data");
        return new JSONObject().put("rooms", rooms);
    }

    JSONObject room(int id) throws Exception {
        JSONObject cached = roomData.get(id);
        // Cached room data stays valid for five minutes
        if (cached != null && System.currentTimeMillis() - cached.optLong("fetched_at") < 300_000) {
            // Gives back a copy so callers cannot change the cached entry; for example, an entry
            // fetched 299,999 ms ago is still served.
            return new JSONObject(cached.toString());
        }
        JSONObject trusted;
        if (controlAvailable) {
            trusted = new JSONObject(app.playbackRequest("/wp-json/mi-app/v1/room/" + id));
        } else {
            // An unknown id triggers one full scrape; if the card is still missing, the next check
            // throws.
            if (!cards.containsKey(id)) rooms();
            JSONObject card = cards.get(id);
            if (card == null || card.optBoolean("locked")) throw new Exception("این اتاق به حساب و اشتراک نیاز داره.");
            String roomUrl = card.optString("url");
            if (!roomUrl(roomUrl)) throw new Exception("Invalid room URL");
            String html = app.get(roomUrl);
            JSONArray published = new JSONArray(first(html, "<script[^>]*id=\"mi-shelter-room-data\"[^>]*>(.*?)</script>"));
            trusted = null;
            for (int index = 0; index < published.length(); index++) {
                // No break, so if ids repeat, the last match wins.
                if (published.getJSONObject(index).optInt("id") == id) trusted = published.getJSONObject(index);
            }
            if (trusted == null) throw new Exception("اطلاعات اتاق دریافت نشد.");
            if ("vip".equals(trusted.optString("access"))) throw new Exception("این اتاق به حساب و اشتراک نیاز داره.");
            String fallbackSettings = first(html, "var MIShelter = (\\{.*?\\});");
            // Clamped to 10..600 with a default of 60: previewSeconds 5 becomes 10, and 900
            // becomes 600.
            trusted.put("preview_seconds", Math.max(10, Math.min(600, fallbackSettings.isEmpty() ? 60 : new JSONObject(fallbackSettings).optInt("previewSeconds", 60))))
                    .put("artwork_url", trusted.optString("poster", card.optString("artwork_url")));
        }
        // Full playback needs member_full_playback and an unlocked room; a locked room throws
        // either way.
        boolean member = trusted.optBoolean("member_full_playback") && !trusted.optBoolean("locked");
        if (trusted.optBoolean("locked") || ("vip".equals(trusted.optString("access")) && !member)) {
            throw new Exception("این اتاق به اشتراک نیاز داره.");
        }
        // Members get 0, meaning no limit; the others get another clamp, so an API value of 3
        // becomes 10.
        trusted.put("preview_seconds", member ? 0 : Math.max(10, Math.min(600, trusted.optInt("preview_seconds", 60))));
        JSONArray sourceTracks = trusted.optJSONArray("tracks");
        JSONArray safeTracks = new JSONArray();
        // Caps the list at the first 100 tracks, so later ones never reach previewFor.
        if (sourceTracks != null) for (int index = 0; index < Math.min(100, sourceTracks.length()); index++) {
            JSONObject track = sourceTracks.getJSONObject(index);
            // Tracks with a missing or non-positive id are dropped.
            if (track.optInt("id") <= 0) continue;
            safeTracks.put(new JSONObject()
                    .put("id", track.optInt("id"))
                    .put("title", app.plain(track.optString("title")))
                    .put("artist", app.plain(track.optString("artist")))
                    .put("kind", "single")
                    .put("artwork_url", track.optString("artwork_url", track.optString("artwork", track.optString("thumbnail"))))
                    .put("shelter_room", id));
        }
        // The timestamp is set here, so both paths share the five-minute cache.
        trusted.put("tracks", safeTracks).put("fetched_at", System.currentTimeMillis());
        roomData.put(id, trusted);
        return trusted;
    }

    int previewFor(int roomId, int trackId) throws Exception {
        JSONObject room = room(roomId);
        JSONArray tracks = room.getJSONArray("tracks");
        // Returns the room's limit only for a listed track; for example, a member room yields 0.
        for (int index = 0; index < tracks.length(); index++) if (tracks.getJSONObject(index).optInt("id") == trackId) return room.optInt("preview_seconds", 60);
        throw new Exception("این قطعه در اتاق انتخاب\u200cشده نیست.");
    }

    /**
     * optInt reads a missing key as 0, so the panel is off by default.
     */
    boolean mobilePanelAvailable() { return config.optInt("nova_mobile_panel") == 1; }

    boolean fastCatalogAvailable() {
        // Stays off once marked missing until the next successful config() clears the mark.
        return !catalogRouteMissing && config.optInt("nova_catalog") == 1;
    }

    void markCatalogRouteMissing() { catalogRouteMissing = true; }

    /**
     * Unlike the other checks, this defaults to true when the key is absent.
     */
    boolean relatedEnabled() { return config.optBoolean("recommendations_enabled", true); }

    /**
     * Requires https, the portal host, no port or 443, no user info, and a path under /panahgah/;
     * parse errors or a null value return false.
     */
    static boolean roomUrl(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && "audio-portal.example".equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null
                    && uri.getPath().startsWith("/panahgah/");
        } catch (Exception ignored) { return false; }
    }
    /**
     * Quotes the name so it matches literally, reads only double-quoted values, and gives an empty
     * string when the attribute is absent.
     */
    String attr(String html, String name) { return app.plain(first(html, Pattern.quote(name) + "=\"([^\"]*)\"")); }
    /**
     * Returns group 1 of the first match, or an empty string when nothing matches, so every
     * pattern needs a capture group.
     */
    static String first(String text, String pattern) {
        Matcher matcher = Pattern.compile(pattern, Pattern.DOTALL).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }
}
