/*
 * Serves images for a WebView and for thumbnails from a narrow set of HTTPS upload paths, keeping
 * small recent responses in a process-wide in-memory LRU cache. fetch checks the URL, answers from
 * the cache while an entry is within its lifetime, and otherwise follows up to five redirects
 * itself, re-checking each hop. A successful image is streamed back through a wrapper that copies
 * the bytes and stores them only when the stream reaches its end, for a lifetime cacheLifetime
 * derives from the headers. thumbnail reads a whole fetch result and decodes it into a square,
 * downsampled bitmap.
 */
package ir.quatenex.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.LruCache;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NovaArtwork {
    /**
     * Largest body in bytes that may enter the cache; both the Content-Length check and the
     * running copy in fetch use it.
     */
    private static final int MAX_CACHED_IMAGE = 512 * 1024;
    /**
     * Captures max-age only as a whole directive bounded by the start or a comma and by a comma or
     * the end; at most nine digits, so parseLong cannot overflow.
     */
    private static final Pattern MAX_AGE = Pattern.compile("(?:^|,)\\s*max-age=(\\d{1,9})(?:,|$)");
    /**
     * Shared by all callers and keyed by the string passed to fetch, not the URL reached after
     * redirects.
     */
    private static final LruCache<String, CachedImage> images =
            new LruCache<String, CachedImage>(6 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, CachedImage value) {
                    // Each entry costs its byte length plus a flat 256, so at most eleven
                    // maximum-size entries fit in 6 MiB (6291456 / 524544 ≈ 11.99).
                    return value.bytes.length + 256;
                }
            };

    /** Milliseconds a response may stay in the memory cache, or 0 when it must not be cached. */
    private static long cacheLifetime(HttpURLConnection connection) {
        // An unknown length is -1 and still passes; the copy limit in fetch then bounds the size.
        int length = connection.getContentLength();
        if (length == 0 || length > MAX_CACHED_IMAGE ||
                connection.getHeaderField("Set-Cookie") != null) return 0L;
        String vary = connection.getHeaderField("Vary");
        // Any Vary other than a lone Accept or Accept-Encoding means the answer may depend on
        // headers the cache key does not hold.
        if (vary != null && !vary.trim().matches("(?i)accept-encoding|accept")) return 0L;
        String cacheControl = connection.getHeaderField("Cache-Control");
        if (cacheControl == null) return 120_000L;
        String directives = cacheControl.toLowerCase(Locale.ROOT);
        // Plain substring checks on the lowercased header, so these words anywhere in the value
        // disable caching.
        if (directives.contains("no-store") || directives.contains("no-cache") ||
                directives.contains("private")) return 0L;
        Matcher matcher = MAX_AGE.matcher(directives);
        // Capped at 300 seconds and turned into milliseconds: max-age=600 gives 300000, max-age=45
        // gives 45000, max-age=0 gives 0 and so no caching; no max-age gives two minutes.
        return matcher.find() ? Math.min(300L, Long.parseLong(matcher.group(1))) * 1000L : 120_000L;
    }

    static boolean isImage(String path, String type) {
        return (type != null && type.toLowerCase(Locale.ROOT).startsWith("image/")) ||
                path.toLowerCase(Locale.ROOT).matches(".*\\.(avif|gif|ico|jpe?g|png|svg|webp)$");
    }

    /**
     * Default-port HTTPS with no user info, on the Nova host or the www host, and only under
     * /wp-content/uploads/.
     */
    static boolean allowed(URL url) {
        return "https".equals(url.getProtocol()) &&
                url.getUserInfo() == null && (url.getPort() == -1 || url.getPort() == 443) &&
                (NovaConnection.isNova(url) || "www.site.example".equalsIgnoreCase(url.getHost())) &&
                url.getPath().startsWith("/wp-content/uploads/");
    }

    static WebResourceResponse fetch(String value) {
        try {
            URL url = new URL(value);
            if (!allowed(url)) return unavailable();
            CachedImage cached = images.get(value);
            // Expiry uses elapsedRealtime, so wall-clock changes do not affect it.
            if (cached != null && cached.expires > SystemClock.elapsedRealtime()) {
                return response(cached.mime, new ByteArrayInputStream(cached.bytes));
            }
            // The first request plus up to five redirects are tried; a hop that fails allowed ends
            // the loop and falls through to the 503 answer.
            for (int redirects = 0; redirects <= 5 && allowed(url); redirects++) {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    // Redirects are followed by hand so each target is checked with allowed before
                    // it is requested.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(12_000);
                    connection.setReadTimeout(20_000);
                    connection.setRequestProperty("Accept", "image/*");
                    int status = connection.getResponseCode();
                    String redirect = connection.getHeaderField("Location");
                    if ((status == 301 || status == 302 || status == 303 || status == 307 ||
                            status == 308) && redirect != null) {
                        url = new URL(url, redirect);
                        connection.disconnect();
                        continue;
                    }
                    String type = connection.getContentType();
                    if (status == 200 && type != null && type.toLowerCase(Locale.ROOT).startsWith("image/")) {
                        // Parameters are cut off, so image/png; charset=x becomes image/png for
                        // the response and the cache entry.
                        String imageType = type.split(";", 2)[0];
                        long lifetime = cacheLifetime(connection);
                        // Here the connection stays open and belongs to the returned stream; its
                        // close override disconnects it, so the caller must close the body.
                        return response(imageType, new FilterInputStream(connection.getInputStream()) {
                            private ByteArrayOutputStream copy = lifetime > 0 ? new ByteArrayOutputStream() : null;
                            // Stores the copy only at end of stream and then clears it, so a
                            // repeated -1 read cannot store it twice and an empty body is never
                            // stored.
                            private void finish() {
                                if (copy != null && copy.size() > 0) {
                                    images.put(value, new CachedImage(imageType, copy.toByteArray(),
                                            SystemClock.elapsedRealtime() + lifetime));
                                }
                                copy = null;
                            }
                            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                                int read = in.read(buffer, offset, length);
                                if (read == -1) finish();
                                else if (copy != null) {
                                    // A chunk that would push the copy past the limit drops the
                                    // whole copy, so a partly copied image is never cached.
                                    if (read <= MAX_CACHED_IMAGE - copy.size()) copy.write(buffer, offset, read);
                                    else copy = null;
                                }
                                return read;
                            }
                            @Override public int read() throws IOException {
                                int read = in.read();
                                if (read == -1) finish();
                                else if (copy != null) {
                                    if (copy.size() < MAX_CACHED_IMAGE) copy.write(read);
                                    else copy = null;
                                }
                                return read;
                            }
                            @Override public long skip(long count) throws IOException {
                                // Skipped bytes would be missing from the copy, so caching is
                                // abandoned.
                                copy = null;
                                return super.skip(count);
                            }
                            @Override public void close() throws IOException {
                                // Closing before end of stream discards the copy, so only fully
                                // read bodies reach the cache.
                                copy = null;
                                try { super.close(); } finally { connection.disconnect(); }
                            }
                        });
                    }
                    // Any other status or a non-image type closes the connection and yields the
                    // 503 answer.
                    connection.disconnect();
                    break;
                } catch (Throwable error) {
                    // Releases the connection on any failure before passing it on; only
                    // IOException is swallowed by the outer catch.
                    connection.disconnect();
                    throw error;
                }
            }
        } catch (IOException ignored) {}
        return unavailable();
    }

    /** Loads and center-crops an image from the allowed upload path. */
    static Bitmap thumbnail(String value) {
        // fetch never returns null; closing the input disconnects a live connection through the
        // wrapper's close.
        try (InputStream input = fetch(value).getData();
             ByteArrayOutputStream image = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Gives null if the thread is interrupted or the total would pass 1572864 bytes (3
                // * 512 * 1024).
                if (Thread.currentThread().isInterrupted() ||
                        image.size() + read > 3 * 512 * 1024) return null;
                image.write(buffer, 0, read);
            }
            byte[] bytes = image.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Bounds-only pass reads dimensions without allocating pixels; an empty or undecodable
            // body leaves them non-positive and yields null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                    bounds.outWidth > 8192 || bounds.outHeight > 8192) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles until the longer side fits in 512: for 3000x2000 it goes 1, 2, 4, 8 (3000 /
            // 8 = 375), so the decoder returns about 375x250.
            while (Math.max(bounds.outWidth, bounds.outHeight) /
                    options.inSampleSize > 512) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (decoded == null) return null;
            int size = Math.min(decoded.getWidth(), decoded.getHeight());
            // Largest centered square: for 375x250 the side is 250 and the left edge is (375 -
            // 250) / 2 = 62.
            return Bitmap.createBitmap(decoded, (decoded.getWidth() - size) / 2,
                    (decoded.getHeight() - size) / 2, size, size);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static WebResourceResponse unavailable() {
        // Empty 503 marked no-store, so the WebView treats the request as failed and keeps
        // nothing.
        return new WebResourceResponse("text/plain", "UTF-8", 503, "Unavailable",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0]));
    }

    private static WebResourceResponse response(String type, InputStream body) {
        // Encoding is null because the body is binary image data; no-store leaves reuse to the
        // memory cache above.
        return new WebResourceResponse(type, null, 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"), body);
    }

    /**
     * Bare MIME type, full body bytes and an elapsedRealtime deadline after which fetch ignores
     * the entry.
     */
    private static final class CachedImage {
        final String mime;
        final byte[] bytes;
        final long expires;

        CachedImage(String mime, byte[] bytes, long expires) {
            this.mime = mime;
            this.bytes = bytes;
            this.expires = expires;
        }
    }
}
