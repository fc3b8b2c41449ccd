/*
 * Checks how MainActivity's screen reacts to load errors, network callbacks, pull to refresh, back
 * presses, fullscreen video and the splash overlay, stepping time on Robolectric's main looper.
 * Setup launches online and keeps the controller, the WebView and its client, which the helpers
 * use to fire errors and page events directly. networkChanged both flips TestSupport's online flag
 * and calls every registered network callback, so the state the activity is told matches the state
 * it would query. Timed behaviour is read by idling the looper for set durations and then checking
 * view visibility.
 */
package com.cymelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** Offline and error screens, pull to refresh, back, fullscreen video and the splash. */
@RunWith(RobolectricTestRunner.class)
public class PageStateTest {

    /**
     * Kept so that the splash test can relaunch and recreate the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void launchOnline() {
        TestSupport.setOnline(true);
        controller = TestSupport.launch(null);
        activity = controller.get();
        webView = TestSupport.webView(activity);
        client = TestSupport.web(activity).getWebViewClient();
    }

    /**
     * Runs main-looper tasks that fall due within the given time, so a delayed post can be stopped
     * short of or stepped past.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String offlineTitle() {
        return ((TextView) activity.findViewById(R.id.offlineTitle)).getText().toString();
    }

    /**
     * Reports a host-lookup failure for the home URL; the flag sets whether the failure counts as
     * a main-frame one.
     */
    private void failMainFrame(boolean mainFrame) {
        client.onReceivedError(webView, TestSupport.request(MainActivity.HOME_URL, mainFrame),
                new WebResourceError() {
                    @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                    @Override public CharSequence getDescription() { return "failed"; }
                });
    }

    private void networkChanged(boolean online) {
        TestSupport.setOnline(online);
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Every registered callback hears the change, and the looper is then idled so that work
        // they post has run.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (online) callback.onAvailable(manager.getActiveNetwork());
            else callback.onLost(manager.getActiveNetwork());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void errorsAndNetworkChanges() {
        // A subframe error leaves the offline screen hidden, while a main-frame error while online
        // shows the load-error title.
        failMainFrame(false);
        assertEquals(View.GONE, visibility(R.id.offlineScreen));
        failMainFrame(true);
        assertEquals(activity.getString(R.string.load_error_title), offlineTitle());

        // Offline, the same error shows the offline title, and retry only toasts because the
        // network is still gone.
        networkChanged(false);
        failMainFrame(true);
        assertEquals(activity.getString(R.string.offline_title), offlineTitle());
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(activity.getString(R.string.still_offline), ShadowToast.getTextOfLatestToast());

        // Coming back online hides the screen and reloads once; later, retry after a fresh error
        // while online reloads again, bringing the count to 2.
        networkChanged(true);
        assertEquals(View.GONE, visibility(R.id.offlineScreen));
        assertEquals(1, TestSupport.web(activity).getReloadInvocations());

        failMainFrame(true);
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, visibility(R.id.offlineScreen));
        assertEquals(2, TestSupport.web(activity).getReloadInvocations());
    }

    @Test
    public void lostNetworkShowsOfflineScreenAfterTheDelay() {
        networkChanged(false);
        // The offline screen appears between 1400 and 1600 ms after the network is lost, not at
        // once.
        idle(1400L);
        assertEquals(View.GONE, visibility(R.id.offlineScreen));
        idle(200L);
        assertEquals(View.VISIBLE, visibility(R.id.offlineScreen));
    }

    @Test
    public void pullToRefreshOnlyWhenAnOwnPageAllowsIt() throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        MainActivity.VaultJsBridge bridge =
                (MainActivity.VaultJsBridge) TestSupport.web(activity).getJavascriptInterface("CymeLioAndroid");
        // On an own page the layout reports that its child can scroll up, which blocks the pull,
        // until the bridge allows pulling; a foreign page stays blocked even then.
        client.onPageStarted(webView, MainActivity.HOME_URL, null);
        assertTrue(swipe.canChildScrollUp());
        bridge.setPullAllowed(true);
        assertFalse(swipe.canChildScrollUp());

        client.onPageStarted(webView, "https://other.example/", null);
        bridge.setPullAllowed(true);
        assertTrue(swipe.canChildScrollUp());

        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and fired directly to show that a refresh reloads the WebView.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, TestSupport.web(activity).getReloadInvocations());
    }

    @Test
    public void backClosesVideoThenGoesBackThenAsksToExit() {
        // Finishing the page and idling ten seconds removes the splash before back presses are
        // tested.
        client.onPageFinished(webView, MainActivity.HOME_URL);
        idle(10_000L);
        AtomicBoolean hidden = new AtomicBoolean();
        TestSupport.web(activity).getWebChromeClient()
                .onShowCustomView(new View(activity), () -> hidden.set(true));
        // The first back hides the fullscreen view through its callback; the next goes back in
        // history; with no history left, the exit dialog opens.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(hidden.get());

        TestSupport.web(activity).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, TestSupport.web(activity).getGoBackInvocations());

        TestSupport.web(activity).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(TestSupport.findText(dialog.getWindow().getDecorView(),
                activity.getString(R.string.exit_title)));
        ((androidx.appcompat.app.AlertDialog) dialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive click lets the activity finish.
        idle(0L);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullscreenVideoTakesTheScreenAndGivesItBack() {
        WebChromeClient chrome = TestSupport.web(activity).getWebChromeClient();
        // Showing a custom view swaps the refresh layout for the fullscreen container and locks
        // sensor landscape; hiding it restores both views and unlocks the orientation.
        chrome.onShowCustomView(new View(activity), () -> { });
        assertEquals(View.VISIBLE, visibility(R.id.fullscreenContainer));
        assertEquals(View.GONE, visibility(R.id.swipeRefresh));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        chrome.onHideCustomView();
        assertEquals(View.GONE, visibility(R.id.fullscreenContainer));
        assertEquals(View.VISIBLE, visibility(R.id.swipeRefresh));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void splashLiftsAfterPageAndAnimationOrAtTheLatestAfterItsMaximum() {
        // Two seconds without a finished page keep the splash; finishing the page and 500 ms more
        // remove it.
        idle(2000L);
        assertEquals(View.VISIBLE, visibility(R.id.splashOverlay));
        client.onPageFinished(webView, MainActivity.HOME_URL);
        idle(500L);
        assertEquals(View.GONE, visibility(R.id.splashOverlay));

        // After a fresh launch with no page finish, the splash is still gone within 9000 ms.
        launchOnline();
        idle(9000L);
        assertEquals(View.GONE, visibility(R.id.splashOverlay));

        launchOnline();
        // A recreated activity comes up without the splash.
        activity = controller.recreate().get();
        assertEquals(View.GONE, visibility(R.id.splashOverlay));
    }
}
