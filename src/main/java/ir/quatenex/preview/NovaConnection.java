/*
 * Makes the app's HTTPS requests to the site, following redirects by hand so every hop is checked
 * before it is opened, and capping each body read at 8 MiB. getPage fetches JSON or HTML and
 * returns the body with WordPress paging headers; get and getTrackPage are entry points to it with
 * different checks and timeouts. playbackRedirect asks the playback gate for its redirect and
 * returns the target without requesting it. sessionRequest sends calls with cookie and nonce
 * headers and turns error answers into exceptions carrying the server's message. isNova is the
 * shared origin test, also used by NovaArtwork.
 */
package ir.quatenex.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class NovaConnection {
    static final String HOST = "site.example";
    static final String SITE = "https://" + HOST;
    private static final int MAX_BODY = 8 * 1024 * 1024;
    static final String VERSION = "1.0.4";

    /**
     * Body of one getPage call with X-WP-TotalPages and X-WP-Total, which default to 0 and -1 when
     * missing or unparsable.
     */
    static final class Response {
        final String body;
        final int totalPages;
        final int total;
        Response(String body, int totalPages, int total) {
            this.body = body;
            this.totalPages = totalPages;
            this.total = total;
        }

    }

    /**
     * Carries the status so callers can tell a status failure from other IOExceptions.
     */
    static final class HttpStatus extends IOException {
        final int status;

        HttpStatus(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }
    /**
     * Requires the exact host, so subdomains such as the www host fail; the port must be the
     * default or 443.
     */
    static boolean isNova(URL url) {
        return "https".equals(url.getProtocol()) && HOST.equalsIgnoreCase(url.getHost()) &&
                url.getUserInfo() == null && (url.getPort() == -1 || url.getPort() == 443);
    }

    /**
     * Asks for JSON and follows redirects; with no HTML check, any HTTPS host without user info is
     * accepted.
     */
    static String get(String value) throws IOException {
        return getPage(value, false).body;
    }

    static Response getPage(String value, boolean expectHtml) throws IOException {
        return getPage(value, expectHtml, false);
    }

    /**
     * The id goes into the query, so the artist-page rule does not apply; trackPreload instead
     * keeps every hop on the Nova origin.
     */
    static Response getTrackPage(int id) throws IOException {
        return getPage(SITE + "/?p=" + id + "&post_type=station", false, true);
    }

    private static Response getPage(String value, boolean expectHtml,
                                    boolean trackPreload) throws IOException {
        URL url = new URL(value);
        // Up to six requests: the first plus five redirects; a sixth redirect leaves the loop and
        // throws.
        for (int redirects = 0; redirects <= 5; redirects++) {
            // Each hop, including redirect targets, must be HTTPS without user info.
            if ("https".equals(url.getProtocol()) && url.getUserInfo() == null) {
                if (trackPreload && !isNova(url)) throw new IOException("Unexpected track page origin");
                // When HTML is expected the URL must be a Nova artist page with no query, such as
                // /artist/some_name/.
                if (!expectHtml || isNova(url) && url.getQuery() == null &&
                        url.getPath().matches("/artist/[A-Za-z0-9_%\\-]+/")) {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    try {
                        connection.setInstanceFollowRedirects(false);
                        // Track preloads get short timeouts so a slow server fails fast.
                        connection.setConnectTimeout(trackPreload ? 2_500 : 12_000);
                        connection.setReadTimeout(trackPreload ? 3_000 : 20_000);
                        connection.setRequestProperty("Accept", expectHtml || trackPreload ?
                                "text/html" : "application/json");
                        if (isNova(url) && (url.getPath().matches(
                                "/wp-json/mi-app/v1/(config|release)"))) {
                            // Config and release answers are always fetched fresh.
                            connection.setUseCaches(false);
                            connection.setRequestProperty("Cache-Control", "no-cache");
                        }
                        // Platform and version headers go only to the Nova host, not to other
                        // hosts reached by redirect.
                        if (isNova(url)) releaseHeaders(connection);
                        int status = connection.getResponseCode();
                        String redirect = connection.getHeaderField("Location");
                        if ((status == 301 || status == 302 || status == 303 ||
                                status == 307 || status == 308) && redirect != null) {
                            url = new URL(url, redirect);
                            // The finally block still disconnects this connection before the next
                            // hop.
                            continue;
                        }
                        // A 3xx without Location lands here too and is reported as HttpStatus.
                        if (status < 200 || status >= 300) throw new HttpStatus(status);
                        try (InputStream input = connection.getInputStream();
                             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            // total counts bytes read so far; once it passes 8388608 the call
                            // fails before writing that chunk.
                            byte[] buffer = new byte[8192]; int total = 0, read;
                            while ((read = input.read(buffer)) != -1) {
                                total += read;
                                if (total > MAX_BODY) throw new IOException("Large response");
                                output.write(buffer, 0, read);
                            }
                            // The body is decoded as UTF-8 whatever charset the server declares.
                            return new Response(output.toString("UTF-8"),
                                    connection.getHeaderFieldInt("X-WP-TotalPages", 0),
                                    connection.getHeaderFieldInt("X-WP-Total", -1));
                        }
                    } finally {
                        connection.disconnect();
                    }
                }
                throw new IOException("Unexpected artist page URL");
            }
            throw new IOException("Unexpected server URL");
        }
        throw new IOException("Too many redirects");
    }

    /** Resolves the playback gate's redirect to the media URL without following it. */
    static String playbackRedirect(String value) throws IOException {
        URL url = new URL(value);
        // Only the root path of the Nova host is accepted as a gate; a query string is allowed.
        if (!isNova(url) || !"/".equals(url.getPath()))
            throw new IOException("Invalid playback gate");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(12_000);
            // Sends the cookies the WebView holds for the gate URL, so the gate sees the same
            // session as pages loaded there.
            String cookie = android.webkit.CookieManager.getInstance().getCookie(value);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Any non-redirect answer, including 200, is an error carrying its status.
            if (!(status == 301 || status == 302 || status == 303 || status == 307 ||
                    status == 308) || location == null) throw new HttpStatus(status);
            // A relative Location is resolved against the gate URL; the target may be any host as
            // long as it is HTTPS without user info.
            URL redirect = new URL(url, location);
            if (!"https".equals(redirect.getProtocol()) || redirect.getUserInfo() != null)
                throw new IOException("Invalid media redirect");
            return redirect.toExternalForm();
        } finally {
            connection.disconnect();
        }
    }

    /** Performs a session call with a JSON body. */
    static String sessionRequest(String path, String method, String cookie,
                                 String nonce, String json) throws IOException {
        // A null JSON string sends no body; otherwise it goes as UTF-8 bytes.
        return sessionRequest(path, method, cookie, nonce, json == null ?
                null : json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** Performs a session call with a raw body of the given content type. */
    static String sessionRequest(String path, String method, String cookie, String nonce,
                                 byte[] body, String contentType) throws IOException {
        // Defaults the read timeout to 15 seconds.
        return sessionRequest(path, method, cookie, nonce, body, contentType, 15_000);
    }

    /** Performs a session call with the given read timeout. */
    static String sessionRequest(String path, String method, String cookie, String nonce,
                                 byte[] body, String contentType,
                                 int readTimeoutMillis) throws IOException {
        // path is appended to the fixed site root and must start with /wp-json/ or equal the
        // admin-ajax session route exactly; anything else throws before a connection opens.
        URL url = new URL(SITE + path);
        if (!isNova(url) || (!path.startsWith("/wp-json/") &&
                !path.equals("/wp-admin/admin-ajax.php?action=mi_app_session")))
            throw new IOException("Unexpected session route");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            releaseHeaders(connection);
            connection.setRequestProperty("Cache-Control", "no-store");
            // Cookie and nonce headers are added only when non-empty.
            if (cookie != null && !cookie.isEmpty())
                connection.setRequestProperty("Cookie", cookie);
            if (nonce != null && !nonce.isEmpty())
                connection.setRequestProperty("X-WP-Nonce", nonce);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Sends Content-Length as body.length and streams the bytes instead of buffering
                // them; it must be set before getOutputStream.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream writer = connection.getOutputStream()) {
                    writer.write(body);
                }
            }
            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            // Failure answers are read from the error stream, which is null when the server sent
            // no body.
            try (InputStream input = success ? connection.getInputStream() :
                    connection.getErrorStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) throw new HttpStatus(status);
                byte[] buffer = new byte[8192]; int total = 0, read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > MAX_BODY) throw new IOException("Large response");
                    output.write(buffer, 0, read);
                }
                String result = output.toString("UTF-8");
                if (!success) {
                    String message = "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0627\u0632 \u0633\u0627\u06cc\u062a \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f.";
                    // If the error body is a JSON object its message field replaces the default
                    // text; a parse failure keeps the default, and the thrown exception is a plain
                    // IOException, not HttpStatus.
                    try { message = new org.json.JSONObject(result)
                            .optString("message", message); } catch (Exception ignored) {}
                    throw new IOException(message);
                }
                return result;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Identifies the client platform and VERSION on requests to the Nova host.
     */
    private static void releaseHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("X-MI-Platform", "android");
        connection.setRequestProperty("X-MI-Version", VERSION);
    }
}
