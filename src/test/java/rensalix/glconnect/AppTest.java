/*
 * Base for the Robolectric tests that start MainActivity, stand in for the WebView's page loads
 * and play the part of devices through a local HTTP server. The PageWebView shadow records each
 * URL the activity loads, so tests can check the javascript: calls it makes. Before each test the
 * preferences point the search at 127.0.0.1. Tests then call start(), use open(url) to fire the
 * page callbacks and run the main looper, and use await() for work that runs off the main thread.
 * After each test the server is stopped and the search thread, read by reflection from a static
 * field, is joined.
 */
package rensalix.glconnect;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Drives MainActivity as its pages and devices would (see "Driving the app under Robolectric" in the notes). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.PageWebView.class)
public abstract class AppTest {

    /** Keeps every URL loaded; like a real WebView, its URL is the last page, not a javascript: call. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Every URL in call order, duplicates included, so tests can count calls with frequency()
         * or clear the list between steps.
         */
        final List<String> loaded = new ArrayList<>();
        /**
         * Null until the first load that is not a javascript: call.
         */
        String page;

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            // A javascript: call runs script in the current page, so it must not replace the page
            // that getUrl() reports.
            if (!url.startsWith("javascript:")) page = url;
            // Calling super keeps ShadowWebView's own record, which getLastLoadedUrl() reads.
            super.loadUrl(url);
        }

        @Implementation
        protected String getUrl() {
            return page;
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    HttpServer server;

    @Before
    public void pointSearchHere() {
        // commit() writes at once, so the value is in place before any start() reads it.
        prefs().edit().putString("BroadcastAddr", "127.0.0.1").commit();
    }

    @After
    public void stopServerAndSearch() throws Exception {
        // Null when the test never called serve(); a delay of 0 stops at once.
        if (server != null) server.stop(0);
        Thread search = searchThread();
        // Joining stops a search from one test running into the next; the field is null when no
        // search was started.
        if (search != null) search.join();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static Thread searchThread() throws Exception {
        // The field is static, so get(null) reads it without an instance.
        Field f = MainActivity.class.getDeclaredField("udpmuliticastThread");
        f.setAccessible(true);
        return (Thread) f.get(null);
    }

    void start() {
        // setup() takes the activity through create, start and resume. Calling start() again
        // builds a new activity over the same preferences, which is how tests stand for a fresh
        // launch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    PageWebView web() {
        // This gives a PageWebView because @Config installs that shadow for every WebView.
        return Shadow.extract(activity.findViewById(R.id.webView1));
    }

    List<String> loaded() {
        return web().loaded;
    }

    MainActivity.WebAppInterface bridge() {
        // The object the activity registered under the JavaScript name "Android".
        return (MainActivity.WebAppInterface) web().getJavascriptInterface("Android");
    }

    static String page(String name) {
        return "file:///android_asset/html/normal/" + name;
    }

    /** What a real WebView does when it has loaded url: the client's callbacks, then the queued messages. */
    void open(String url) {
        WebView view = activity.findViewById(R.id.webView1);
        // open() does not call loadUrl, so the URL is not added to loaded(); only the calls the
        // callbacks make are.
        web().getWebViewClient().onPageStarted(view, url, null);
        // Set between the two callbacks so getUrl() already answers the new page inside
        // onPageFinished.
        web().page = url;
        web().getWebViewClient().onPageFinished(view, url);
        // Runs whatever the callbacks posted to the main looper, such as the javascript: calls.
        idle();
    }

    static void idle() {
        // Runs every task now due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for 15 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // On timeout the loop just returns; callers assert afterwards, so a timeout shows as a
        // failed assertion.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Sleeping lets background threads make progress before idle() runs what they posted.
            Thread.sleep(20);
            idle();
        }
    }

    /** Starts a local HTTP server and gives its address as ip:port. */
    String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context receives every path, so one handler serves any request.
        server.createContext("/", handler);
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        // The length is the byte count of the UTF-8 body, not its character count.
        exchange.sendResponseHeaders(code, bytes.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
