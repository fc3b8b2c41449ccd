package com.cymelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** The host's part in the tests: the network, the launch and the main looper. */
final class TestSupport {

    private TestSupport() {
    }

    /** Gives the active network internet, or takes it away. */
    static void setOnline(boolean online) {
        ConnectivityManager manager =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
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
        long end = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
