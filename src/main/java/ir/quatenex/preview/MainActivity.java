/*
 * Routes the web page into the app: a WebView shows the site, and one JavaScript bridge named
 * QuateNex lets the page read SiteData, keep or drop listening leases and drive the Playback
 * service. Image GETs from the page are answered by NovaArtwork when they pass its path, Accept
 * and host checks, and load normally otherwise. Bridge methods run on a WebView thread. Network
 * reads stay on that thread, while anything that touches Playback's statics or live service is
 * posted to the main thread with onMain and waited on. Every bridge answer is a JSON string built
 * by answer. play stores the queue and the caller's user in statics before starting the service,
 * and the continuationSource set in onCreate later fetches a related track for that same user.
 */
package ir.quatenex.preview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: shows the site in a WebView and joins its page to SiteData, the image proxy and
 * the Playback service through one JavaScript bridge.
 */
public class MainActivity extends Activity {
    /**
     * Created in onCreate before the bridge is registered, so every bridge call finds it set.
     */
    private SiteData site;
    /** The user of the last queue, whose lease also decides the continuation's preview. */
    private volatile int user;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            // Called on a WebView worker thread for each resource, so NovaArtwork.fetch may block
            // on the network here; returning its response replaces the page's own load.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    // A URL that java.net.URL cannot parse, such as one with an unknown protocol,
                    // skips the proxy and loads as usual.
                    URL url = new URL(request.getUrl().toString());
                    // Only image GETs to the upload paths of allowed hosts go through the proxy.
                    if ("GET".equals(request.getMethod()) && NovaArtwork.isImage(url.getPath(),
                            request.getRequestHeaders().get("Accept")) && NovaArtwork.allowed(url))
                        return NovaArtwork.fetch(url.toString());
                } catch (MalformedURLException ignored) {}
                // The default answer is null, which tells the WebView to load the resource itself.
                return super.shouldInterceptRequest(view, request);
            }
        });
        site = new SiteData(this);
        // Registered before loadUrl, because an added interface is visible only to pages loaded
        // after the call; the first page therefore already sees QuateNex.
        web.addJavascriptInterface(new Bridge(), "QuateNex");
        // related does blocking network I/O, so it runs on a fresh thread, and the callback gets
        // the result, or null, back on the main thread.
        Playback.continuationSource = (track, excludedIds, callback) -> new Thread(() -> {
            JSONObject related = related(track, excludedIds);
            runOnUiThread(() -> callback.accept(related));
        }).start();
        setContentView(web);
        web.loadUrl(NovaConnection.SITE);
    }

    /**
     * Package-private so a subclass can answer with fixed pages; the tests build SiteData over
     * such subclasses.
     */
    String get(String url) throws IOException { return NovaConnection.get(url); }

    /** A session GET to the site with the WebView's cookies. */
    String playbackRequest(String path) throws IOException {
        // A null cookie, when the WebView holds none, is passed on as is; the two trailing nulls
        // send no nonce and no body.
        return NovaConnection.sessionRequest(path, "GET",
                CookieManager.getInstance().getCookie(NovaConnection.SITE), null, null);
    }

    /**
     * Tags are dropped and entities decoded before trimming, so "Slow songs for <em>grey</em>
     * days" becomes "Slow songs for grey days".
     */
    String plain(String html) { return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim(); }

    /** Room tracks get the room's preview, others the catalog limit unless a lease holds. */
    private JSONObject withPreview(JSONObject track, int user) throws Exception {
        // optInt gives 0 for a missing key, so a track without shelter_room counts as a catalog
        // track.
        int id = track.optInt("id"), room = track.optInt("shelter_room");
        // put returns the same object, so the caller's track gains preview_seconds in place. A
        // room track asks SiteData, which can throw; a catalog track gets PreviewBudget's limit,
        // lifted by a non-empty lease. In the tests, track 15 gets 60 without a lease and 0 with
        // one.
        return track.put("preview_seconds", room > 0 ? site.previewFor(room, id)
                : PreviewBudget.limit(id, !Playback.listeningLease(user, id).isEmpty()));
    }

    /** The site's related track outside the excluded ids, with its preview, or null. */
    private JSONObject related(JSONObject track, List<Integer> excludedIds) {
        try {
            if (!site.relatedEnabled()) return null;
            // For track 15 with 15 and 11 excluded, the query ends in track=15&exclude=15,11; an
            // empty list leaves exclude blank, and a reply without "track" gives null.
            JSONObject related = new JSONObject(playbackRequest("/wp-json/mi-app/v1/related?track=" +
                    track.optInt("id") + "&exclude=" + TextUtils.join(",", excludedIds))).optJSONObject("track");
            // The callback carries no user, so the user of the last play decides the preview.
            return related == null ? null : withPreview(related, user);
        } catch (Exception error) {
            // Any failure, from the network, the JSON or previewFor, reaches Playback as no
            // continuation.
            return null;
        }
    }

    /** Runs on the main thread and waits for it; bridge calls arrive on another thread. */
    private <T> T onMain(Callable<T> call) throws Exception {
        // runOnUiThread runs the task at once when already on the main thread and posts it
        // otherwise, so onMain from the main thread does not deadlock on get.
        FutureTask<T> task = new FutureTask<>(call);
        runOnUiThread(task);
        try {
            return task.get();
        } catch (ExecutionException error) {
            // Unwrapped so answer reports the call's own message; a cause that is not an
            // Exception, such as an Error, stays wrapped.
            throw error.getCause() instanceof Exception ? (Exception) error.getCause() : error;
        }
    }

    /**
     * Meant for the main thread. With no live service it reports not playing, zero times and an
     * empty quality, while index and size still come from the statics.
     */
    private JSONObject state() throws JSONException {
        Playback service = Playback.live;
        return new JSONObject().put("status", Playback.status)
                .put("playing", service != null && service.playing())
                .put("position", service == null ? 0 : service.shownPosition())
                .put("duration", service == null ? 0 : service.shownDuration())
                .put("index", Playback.index).put("size", Playback.queue.size())
                .put("shuffle", service != null && service.shuffle)
                .put("repeat", service != null && service.repeat)
                .put("sleep_at", service == null ? 0 : service.sleepAt)
                .put("active_quality", service == null ? "" : service.track().optString("active_quality"));
    }

    private interface Call { Object run() throws Exception; }
    private interface ServiceCall { void run(Playback service) throws Exception; }

    /** Every bridge answer is a JSON string, or {"error": message} when the call throws. */
    private static String answer(Call call) {
        try {
            return call.run().toString();
        } catch (Exception error) {
            try {
                return new JSONObject().put("error", String.valueOf(error.getMessage())).toString();
            } catch (JSONException impossible) { return "{}"; }
        }
    }

    /**
     * The answer only says the intent was sent; the action's effect shows in a later state() call,
     * which is why the tests let time pass after next or toggle.
     */
    private String command(String action) {
        return answer(() -> {
            startService(new Intent(this, Playback.class).setAction(action));
            return new JSONObject().put("ok", true);
        });
    }

    private String onService(ServiceCall call) {
        // The change and the state read share one main-thread task, so the returned state already
        // reflects a synchronous change such as a seek.
        return answer(() -> onMain(() -> {
            Playback service = Playback.live;
            if (service == null) throw new IllegalStateException("Playback is not running");
            call.run(service);
            return state();
        }));
    }

    /** The page's side of the app. */
    final class Bridge {
        /**
         * These site reads stay on the bridge thread because they may fetch over the network.
         */
        @JavascriptInterface public String config() { return answer(site::config); }
        @JavascriptInterface public String shelterAmbient() { return answer(site::shelterAmbient); }
        @JavascriptInterface public String rooms() { return answer(site::rooms); }
        @JavascriptInterface public String room(int id) { return answer(() -> site.room(id)); }

        @JavascriptInterface public String clearRooms() {
            return answer(() -> { site.clearRooms(); return new JSONObject().put("ok", true); });
        }

        @JavascriptInterface public String keepListeningLease(int user, int track, String lease) {
            return answer(() -> {
                Playback.keepListeningLease(user, track, lease);
                // The answer echoes what Playback now holds, so the page learns whether the lease
                // was kept; it stays empty while no service is live.
                return new JSONObject().put("lease", Playback.listeningLease(user, track));
            });
        }

        @JavascriptInterface public String listeningLease(int user, int track) {
            return answer(() -> new JSONObject().put("lease", Playback.listeningLease(user, track)));
        }

        @JavascriptInterface public String dropListeningLease(int user, int track, String session) {
            return answer(() -> {
                Playback.dropListeningLease(user, track, session);
                // The answer is the lease left after the drop; a session that does not match
                // leaves it in place.
                return new JSONObject().put("lease", Playback.listeningLease(user, track));
            });
        }

        @JavascriptInterface public String play(String tracks, int index, int user) {
            return answer(() -> {
                // A malformed tracks string or a failing preview lookup throws here, before any
                // static changes, so the current queue stays as it was.
                JSONArray given = new JSONArray(tracks);
                ArrayList<JSONObject> queue = new ArrayList<>();
                for (int i = 0; i < given.length(); i++) queue.add(withPreview(given.getJSONObject(i), user));
                return onMain(() -> {
                    MainActivity.this.user = user;
                    // Set in the same main-thread task that sends the intent, and the service also
                    // handles intents on the main thread, so ACTION_PLAY cannot be handled before
                    // these are in place.
                    Playback.queue = queue; Playback.index = index; Playback.startReason = "selection";
                    startForegroundService(new Intent(MainActivity.this, Playback.class)
                            .setAction(Playback.ACTION_PLAY));
                    return state();
                });
            });
        }

        @JavascriptInterface public String toggle() { return command(Playback.ACTION_TOGGLE); }
        @JavascriptInterface public String next() { return command(Playback.ACTION_NEXT); }
        @JavascriptInterface public String previous() { return command(Playback.ACTION_PREVIOUS); }
        @JavascriptInterface public String stop() { return command(Playback.ACTION_STOP); }

        @JavascriptInterface public String seek(long ms) { return onService(service -> service.seek(ms)); }

        @JavascriptInterface public String shuffle(boolean on) {
            return onService(service -> { service.shuffle = on; service.update(); });
        }

        @JavascriptInterface public String repeat(boolean on) {
            return onService(service -> { service.repeat = on; service.update(); });
        }

        @JavascriptInterface public String sleep(int minutes) { return onService(service -> service.setSleep(minutes)); }

        /** A switch that applied becomes the preferred quality. */
        @JavascriptInterface public String quality(String key) {
            return onService(service -> service.changeQuality(key, applied -> {
                // A switch that rolls back keeps the old preferred quality.
                if (applied) Playback.preferredQuality = key;
            }));
        }

        /**
         * Read through onMain so the values come from the thread that changes them.
         */
        @JavascriptInterface public String state() { return answer(() -> onMain(MainActivity.this::state)); }
    }
}
