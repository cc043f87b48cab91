/*
 * Stand-in for the Android host and the page's script, which can't be had here: launches
 * MainActivity under Robolectric and does the host's part and no more. As the page would, it
 * reads bridge calls typed one a line (a method name, then its arguments as JSON values) and
 * prints each answer; as Android would, it starts the Playback service that the app asks for,
 * hands it the later intents and destroys it when it stops itself. "wait N" lets N ms pass.
 */
package ir.quatenex.preview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static ServiceController<Playback> service;
    private static int startId;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    /** The WebView that MainActivity shows. */
    static WebView web(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    /** The object that MainActivity registered with its WebView for the page. */
    static Object bridge(MainActivity activity) {
        return shadowOf(web(activity)).getJavascriptInterface("QuateNex");
    }

    /** Starts or commands the Playback service for each intent the app sent, as Android would. */
    static void serve() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(Playback.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            stopped();
        }
        stopped();
    }

    private static void stopped() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** Lets the given time pass on the main looper in small steps, so the player's thread runs. */
    static void pass(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 10) {
            serve();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        serve();
    }

    @Test public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object bridge = bridge(activity);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                System.out.println(call(bridge, line.trim()));
            } catch (Exception error) {
                System.out.println("! " + error);
            }
        }
        if (service != null) service.destroy();
    }

    private static String call(Object bridge, String line) throws Exception {
        JSONTokener words = new JSONTokener(line);
        String name = words.nextValue().toString();
        List<Object> values = new ArrayList<>();
        while (words.more()) values.add(words.nextValue());
        if (name.equals("wait")) {
            pass(((Number) values.get(0)).longValue());
            return "waited " + values.get(0) + " ms";
        }
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != values.size()
                    || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] arguments = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object value = values.get(i);
                arguments[i] = types[i] == int.class ? ((Number) value).intValue()
                        : types[i] == long.class ? ((Number) value).longValue()
                        : types[i] == boolean.class ? value : value.toString();
            }
            Object answer = method.invoke(bridge, arguments);
            serve();
            return String.valueOf(answer);
        }
        throw new NoSuchMethodException(name + " with " + values.size() + " arguments");
    }
}
