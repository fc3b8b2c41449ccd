/*
 * Drives MainActivity under Robolectric to check how URLs reach it: as launch and new-intent deep
 * links, and as main-frame navigations handed to the WebView client's shouldOverrideUrlLoading.
 * Each test starts online through the @Before hook and launches the activity through TestSupport.
 * It then reads the shadow WebView's last loaded URL or the shadow activity's next started intent,
 * to tell whether a link stayed in the app, left it, or was dropped. Each launch replaces the
 * activity field, so click and openedOutside always act on the most recent activity.
 */
package com.cymelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Deep links and the WebView's link rules. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    private MainActivity activity;

    @Before
    public void online() {
        // Runs before every launch, because StartTest shows that an offline start loads nothing.
        TestSupport.setOnline(true);
    }

    private MainActivity launch(String url) {
        activity = TestSupport.launch(url).get();
        return activity;
    }

    /** Hands a main-frame link to shouldOverrideUrlLoading; true when the app handled it. */
    private boolean click(String url) {
        // The true argument to request marks a main-frame navigation; the last check in webLinks
        // shows that a subframe request is not overridden.
        WebView webView = TestSupport.webView(activity);
        return TestSupport.web(activity).getWebViewClient()
                .shouldOverrideUrlLoading(webView, TestSupport.request(url, true));
    }

    /** The URL of the next activity started outside the WebView, or null. */
    private String openedOutside() {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each start is
        // reported once and a later call without a new start gives null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void deepLinks() {
        // An http link to the home host is upgraded to https and loaded in the WebView.
        launch("http://app-home.example/p/a.html");
        assertEquals("https://app-home.example/p/a.html", TestSupport.web(activity).getLastLoadedUrl());

        // A foreign https link keeps the home page in the WebView and is handed to another app
        // instead.
        launch("https://news.example/story");
        assertEquals(MainActivity.HOME_URL, TestSupport.web(activity).getLastLoadedUrl());
        assertEquals("https://news.example/story", openedOutside());

        // javascript: and intent: deep links are neither loaded nor passed on; the home page loads
        // instead.
        for (String payload : new String[]{"javascript:alert(1)", "intent://x#Intent;scheme=y;end"}) {
            launch(payload);
            assertEquals(MainActivity.HOME_URL, TestSupport.web(activity).getLastLoadedUrl());
            assertNull(openedOutside());
        }

        // Starting with no URL and then delivering EXTRA_OPEN_URL through newIntent shows that an
        // already running activity also follows a later link.
        ActivityController<MainActivity> controller = TestSupport.launch(null);
        activity = controller.get();
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_OPEN_URL,
                "https://app-home.example/p/b.html"));
        assertEquals("https://app-home.example/p/b.html", TestSupport.web(activity).getLastLoadedUrl());
    }

    @Test
    public void webLinks() {
        launch(null);
        // True together with an https load means the click was taken over and reloaded as https;
        // false for the subdomain leaves the WebView to load it itself.
        assertTrue(click("http://app-home.example/p/c.html"));
        assertEquals("https://app-home.example/p/c.html", TestSupport.web(activity).getLastLoadedUrl());
        assertFalse(click("https://sub.app-home.example/p/d.html"));
        // These hosts, and the tel: and mailto: schemes, are taken over and sent to another app
        // with the URL unchanged.
        for (String external : new String[]{"https://wa.me/155", "https://www.youtube.com/watch?v=1",
                "https://www.google.com/maps/place/x", "tel:+155", "mailto:a@b.example"}) {
            assertTrue(click(external));
            assertEquals(external, openedOutside());
        }
        // A search URL on the same host as the maps link, and a host that merely ends with the
        // home host's name, are left to the WebView, and neither starts anything.
        assertFalse(click("https://www.google.com/search?q=x"));
        assertFalse(click("https://xapp-home.example/"));
        assertNull(openedOutside());
        // file: and content: links are taken over but start no other app.
        assertTrue(click("file:///data/data/com.cymelio.app/secret"));
        assertTrue(click("content://com.cymelio.app.fileprovider/camera/a.jpg"));
        assertNull(openedOutside());
        // With isForMainFrame false, a foreign URL is not overridden.
        assertFalse(TestSupport.web(activity).getWebViewClient().shouldOverrideUrlLoading(
                TestSupport.webView(activity), TestSupport.request("https://ads.example/frame", false)));
    }

    @Test
    public void intentLinkWithoutItsAppFallsBack() {
        launch(null);
        // Only activities that something resolves can start: the scanner app is missing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The scanner package resolves nothing, so the percent-encoded browser_fallback_url, an
        // https page on the home host, is loaded in the WebView.
        assertTrue(click("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fapp-home.example%2Fp%2Fscan.html;end"));
        assertEquals("https://app-home.example/p/scan.html", TestSupport.web(activity).getLastLoadedUrl());

        // With no fallback, the market details link for the intent's package goes to whatever
        // resolves it.
        String market = "market://details?id=com.example.scanner";
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        // addResolveInfoForIntent makes this ACTION_VIEW market intent resolvable while
        // checkActivities is still on.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);
        assertTrue(click("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals(market, openedOutside());
    }
}
