/*
 * Feeds data messages into VaultMessagingService, reads what the shadow NotificationManager
 * posted, and follows the tap intent into MainActivity. It also checks that onNewToken stores the
 * token and that the JavaScript bridge gives it only to pages on the home host. A local HttpServer
 * serves an image to show that it turns the notification into a big-picture one, and that a failed
 * fetch still posts.
 */
package com.cymelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Built through Robolectric.setupService, so the service is created before any message or
     * token reaches it.
     */
    private final VaultMessagingService service =
            Robolectric.setupService(VaultMessagingService.class);

    /**
     * Takes alternating keys and values, so an odd count throws on the missing value. It returns
     * every notification posted so far, not only the new one, which is why the image test later
     * expects two.
     */
    private List<Notification> receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(
                NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void dataMessagePostsNotificationWhoseTapOpensItsUrl() {
        String url = "https://app-home.example/p/news.html";
        List<Notification> posted = receive("title", "Hello", "body", "New files", "url", url);
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New files", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved tap intent carries the URL in EXTRA_OPEN_URL, the same extra that a running
        // activity follows in LinkRulesTest.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(url, tap.getStringExtra(MainActivity.EXTRA_OPEN_URL));

        TestSupport.setOnline(true);
        // Building the activity from the tap intent while online loads that URL, not the home
        // page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(url, TestSupport.web(activity).getLastLoadedUrl());
    }

    @Test
    public void messageWithoutTitleOrBodyPostsNothing() {
        // A url with no title or body posts nothing.
        assertTrue(receive("url", "https://app-home.example/").isEmpty());
    }

    @Test
    public void newTokenIsSavedAndHandedOnlyToOwnPages() {
        service.onNewToken("token-1");
        assertEquals("token-1", NotificationHelper.getSavedToken(service));

        MainActivity activity = TestSupport.launch(null).get();
        WebView webView = TestSupport.webView(activity);
        ShadowWebView web = shadowOf(webView);
        MainActivity.VaultJsBridge bridge =
                (MainActivity.VaultJsBridge) web.getJavascriptInterface("CymeLioAndroid");
        // The bridge answers according to the page last started: the home page gets the saved
        // token, and a foreign page gets an empty string.
        web.getWebViewClient().onPageStarted(webView, MainActivity.HOME_URL, null);
        assertEquals("token-1", bridge.getFcmToken());
        web.getWebViewClient().onPageStarted(webView, "https://other.example/", null);
        assertEquals("", bridge.getFcmToken());
    }

    @Test
    public void imageBecomesBigPictureAndAFailedFetchStillPosts() throws Exception {
        // The app's own drawable supplies real PNG bytes for the server to return.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_vs_file.png"));
        HttpServer server = TestSupport.serve(200, "image/png", png);
        try {
            Notification withImage = receive("title", "Photo", "image",
                    TestSupport.url(server, "/p.png")).get(0);
            assertEquals(Notification.BigPictureStyle.class.getName(),
                    withImage.extras.getString(Notification.EXTRA_TEMPLATE));
        } finally {
            // The server is stopped before the second message, so its image fetch fails, yet a
            // plain notification is still posted and the list then holds both.
            server.stop(0);
        }
        List<Notification> posted = receive("title", "Photo", "image", TestSupport.url(server, "/p.png"));
        assertEquals(2, posted.size());
    }
}
