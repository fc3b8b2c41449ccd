/*
 * Helpers that let Robolectric tests stand in for the device and the outside world around
 * MainActivity: they switch the reported network on or off, launch the activity with an optional
 * URL extra, serve canned HTTP responses from a local server, and reach into views, the WebView
 * shadow and private methods. Work from the server's threads reaches the activity only as tasks
 * posted to the main looper, so a test calls waitFor to run those tasks before it asserts.
 */
package com.cymelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The host's part in the tests: the network, the launch and the main looper. */
final class TestSupport {

    private TestSupport() {
    }

    /** Gives the active network internet, or takes it away. */
    static void setOnline(boolean online) {
        // Robolectric's shadow ConnectivityManager reports whatever capabilities are set here for
        // the active network.
        ConnectivityManager manager =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Null leaves the active network with no capabilities at all, so a check for
        // NET_CAPABILITY_INTERNET fails and the app sees itself offline.
        NetworkCapabilities capabilities = null;
        if (online) {
            capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Starts MainActivity as Android would, with EXTRA_OPEN_URL when url is given. */
    static ActivityController<MainActivity> launch(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (url != null) intent.putExtra(MainActivity.EXTRA_OPEN_URL, url);
        // setup() takes the activity through create, start, resume and visible, so views such as
        // the WebView already exist on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    /** Runs the main looper until work from other threads makes the condition hold. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // It gives up silently after ten seconds, about 500 rounds of 20 ms, so the caller must
        // assert the condition afterwards.
        long end = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Sleeping first gives background threads time to post their work, which idle() then
            // runs on the main looper.
            Thread.sleep(20L);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A local HTTP server that answers every request with this status, type and body. */
    static HttpServer serve(int status, String type, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, and the loopback address keeps the server
        // local; backlog 0 takes the system default.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // sent as a fixed Content-Length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        // The port is read back from the bound address, since it was chosen by the system.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** The visible TextView under root that shows exactly this text, or null. */
    static TextView findText(View root, String text) {
        // A hidden view hides its whole subtree, so the search prunes it here and matches only
        // text a user could see.
        if (root.getVisibility() != View.VISIBLE) return null;
        // The match is exact on the full text, and the search is depth-first, returning the first
        // hit in child order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A navigation as the WebView hands it to shouldOverrideUrlLoading. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the frame flag vary; every request is a plain GET with a gesture, no
        // redirect and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Calls MainActivity's private method of that name (static when activity is null). */
    static Object call(MainActivity activity, String name, Object... args) throws Exception {
        // With overloads, whichever method getDeclaredMethods lists first is used, and that order
        // is not specified.
        for (Method method : MainActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    return method.invoke(activity, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping lets a test expect the private method's own exception rather than
                    // the reflection wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
