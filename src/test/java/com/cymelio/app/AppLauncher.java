package com.cymelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * Starts the app under Robolectric, its Android host here, and prints what it shows:
 * mvn -q test -Dtest=AppLauncher [-Durl=https://...]. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        TestSupport.setOnline(true);
        String url = System.getProperty("url", "");
        MainActivity activity = TestSupport.launch(url.isEmpty() ? null : url).get();
        WebView webView = TestSupport.webView(activity);
        ShadowWebView web = shadowOf(webView);
        String requested = web.getLastLoadedUrl();
        // The WebView's part: the requested page starts and finishes loading.
        if (requested != null) {
            web.getWebViewClient().onPageStarted(webView, requested, null);
            web.getWebViewClient().onPageFinished(webView, requested);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        View screen = activity.findViewById(R.id.swipeRefresh);
        String name = "web";
        if (visible(activity, R.id.splashOverlay)) {
            screen = activity.findViewById(R.id.splashOverlay);
            name = "splash";
        } else if (visible(activity, R.id.expiredScreen)) {
            screen = activity.findViewById(R.id.expiredScreen);
            name = "expired";
        } else if (visible(activity, R.id.offlineScreen)) {
            screen = activity.findViewById(R.id.offlineScreen);
            name = "offline";
        }
        System.out.println("Screen: " + name);
        System.out.println("WebView asked to load: " + requested);
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.print(texts);
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("Text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
