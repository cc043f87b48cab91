/*
 * Shared setup for the Robolectric tests. Each test starts from an empty Playback queue, index -1,
 * preferred quality 128, an empty preview budget and no cookies, then gets a fully set-up
 * MainActivity and its bridge. A live service is shut down after each test. Helpers read site
 * track objects, grant the member cookie and return the message of a call expected to fail.
 */
package ir.quatenex.preview;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity as Robolectric builds it, its bridge, and the site stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MainActivity activity;
    MainActivity.Bridge bridge;

    @Before public void launch() throws Exception {
        // Playback keeps its queue, status and preview budget in statics, which outlive a test.
        Field elapsed = PreviewBudget.class.getDeclaredField("elapsed");
        // The budget's map is private, so it is cleared through reflection.
        elapsed.setAccessible(true);
        ((Map<?, ?>) elapsed.get(Playback.previewBudget)).clear();
        Playback.queue = new ArrayList<>(); Playback.index = -1; Playback.preferredQuality = "128";
        CookieManager.getInstance().removeAllCookies(null);
        // setup runs onCreate, which builds SiteData, registers the bridge and sets
        // Playback.continuationSource.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.Bridge) Start.bridge(activity);
    }

    @After public void stopService() {
        if (Playback.live != null) Playback.live.shutdown();
        Start.serve();
    }

    static void member() { CookieManager.getInstance().setCookie(NovaConnection.SITE, "mi_member=yes"); }

    /** The site's own track objects, as its pages hand them to the app, by id. */
    static String tracks(int... ids) throws Exception {
        JSONArray listing = new JSONArray(NovaConnection.get(NovaConnection.SITE + "/wp-json/wp/v2/station?per_page=50"));
        JSONArray chosen = new JSONArray();
        // Results follow the order of ids, and an id missing from the listing is silently left
        // out.
        for (int id : ids)
            for (int i = 0; i < listing.length(); i++)
                if (listing.getJSONObject(i).getInt("id") == id) chosen.put(listing.getJSONObject(i));
        return chosen.toString();
    }

    static JSONObject json(String answer) throws Exception { return new JSONObject(answer); }

    interface Failing { Object run() throws Exception; }

    static String failure(Failing call) {
        try {
            call.run();
        } catch (Exception error) {
            return error.getMessage();
        }
        // Reached only when the call returned normally, so a test expecting a failure fails.
        throw new AssertionError("no failure");
    }
}
