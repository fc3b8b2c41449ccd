package com.cymelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicReference;

/** DEMO_MODE is a constant false, so the lock's parts are called directly. */
@RunWith(RobolectricTestRunner.class)
public class DemoLockTest {

    private static final long HOUR = 60L * 60L * 1000L;

    private final MainActivity activity = TestSupport.launch(null).get();
    private final SharedPreferences prefs =
            activity.getSharedPreferences("demo_app_preferences", Context.MODE_PRIVATE);

    private boolean expired() throws Exception {
        return (Boolean) TestSupport.call(activity, "isDemoExpired");
    }

    @Test
    public void expiresAfterItsDurationOrWhenTheClockIsSetBack() throws Exception {
        assertFalse(expired());
        assertTrue(prefs.contains("demo_start_time"));

        long now = System.currentTimeMillis();
        prefs.edit().putLong("demo_start_time", now - 25 * HOUR).commit();
        assertTrue(expired());

        prefs.edit().putLong("demo_start_time", now).putLong("demo_last_seen", now + 2 * HOUR).commit();
        assertTrue(expired());
        prefs.edit().putLong("demo_last_seen", now + HOUR / 2).commit();
        assertFalse(expired());
    }

    @Test
    public void expiredScreenBlocksThePageAndOffersSupport() throws Exception {
        TestSupport.call(activity, "showExpiredScreen");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.expiredScreen).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.expiredMessage)).getText().toString()
                .contains("24-hour"));
        WebView webView = TestSupport.webView(activity);
        ShadowWebView web = shadowOf(webView);
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView,
                TestSupport.request(MainActivity.HOME_URL, true)));

        web.getDownloadListener().onDownloadStart("https://app-home.example/f.pdf", "UA", null,
                "application/pdf", 10);
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        AtomicReference<Object> answer = new AtomicReference<>("none");
        web.getWebChromeClient().onShowFileChooser(webView, answer::set, null);
        assertNull(answer.get());

        activity.findViewById(R.id.whatsappButton).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        String message = "Hi, my 24-hour demo of " + MainActivity.HOME_URL
                + " has expired. Please help me continue.";
        assertEquals("whatsapp://send?phone=15550000000&text=" + Uri.encode(message),
                chat.getDataString());
    }
}
