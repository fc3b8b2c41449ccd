/*
 * Hosts the app's website in one WebView and sends every top-level navigation through handleUrl.
 * handleUrl keeps own-domain pages inside (moved to https), opens file-host links in
 * FileViewerActivity and hands other hosts and schemes to outside apps. The WebViewClient and
 * WebChromeClient inner classes write page start, finish and failure into shared fields
 * (currentPageHost, mainFrameFailed, pageLoadedOnce), which the splash reveal, the offline screen
 * and the JavaScript bridge all read. A default-network callback reloads only when a main-frame
 * load failed or a URL was parked in pendingUrl. Ordinary downloads go to DownloadManager, while
 * blob and data URLs pass through injected JavaScript to the bridge and are written to public
 * Downloads. An optional demo lock can swap everything for an expired screen, and Firebase push
 * tokens are handed only to own-domain pages.
 */
package com.cymelio.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.RestrictionAllowlist;
import androidx.webkit.WebViewBuilder;
import androidx.webkit.WebViewFeature;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Single-activity WebView shell for the app's own site.
 *
 * Rules enforced here:
 *  - only own-domain pages load inside the WebView (upgraded to HTTPS)
 *  - wa.me, Instagram, YouTube, Play Store links, intent:// and market:// open outside
 *  - cookies/session are preserved (CookieManager + DOM storage)
 *  - blob/data URLs are never handled as generic downloads
 *  - FLAG_SECURE blocks screenshots and screen recordings
 */
public class MainActivity extends AppCompatActivity {

    // Demo lock switch.
    private static final boolean DEMO_MODE = false;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; demoDurationText turns this into "24-hour"
     * for the expired message and the chat text.
     */
    private static final long DEMO_DURATION_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * One hour, 3,600,000 ms: isDemoExpired accepts a wall clock that has gone backwards by up to
     * this much before it treats the demo as over.
     */
    private static final long DEMO_CLOCK_TOLERANCE_MS = 60L * 60L * 1000L;
    /**
     * Private preferences file that holds only the two demo timestamps below, apart from any other
     * app settings.
     */
    private static final String DEMO_PREFS = "demo_app_preferences";
    /**
     * Written once, on the first isDemoExpired call, and never changed afterwards, so the demo
     * window is counted from first launch.
     */
    private static final String DEMO_START_TIME   = "demo_start_time";
    /**
     * High-water mark of the wall clock, raised on every check and never lowered.
     */
    private static final String DEMO_LAST_SEEN    = "demo_last_seen";
    /**
     * Opened by both website views on the expired screen; its host alone is shown as the link
     * text.
     */
    private static final String DEVELOPER_WEBSITE = "https://developer-site.example/";
    /**
     * Digits only, inserted unencoded into both the app-scheme and the web chat URLs in
     * openWhatsAppSupport.
     */
    private static final String WHATSAPP_NUMBER   = "15550000000";
    /**
     * The two placeholders are replaced in openWhatsAppSupport; {website} gets HOME_URL, not
     * DEVELOPER_WEBSITE.
     */
    private static final String WHATSAPP_MESSAGE  =
            "Hi, my {duration} demo of {website} has expired. Please help me continue.";

    /** Host of file links: opened in FileViewerActivity unless they ask for a download. */
    static final String FILES_HOST = "files-worker.example";

    /**
     * A compile-time switch read once in onCreate; it is package-visible so other classes in the
     * package can read the same setting.
     */
    static final boolean BLOCK_SCREENSHOTS = true;

    /** Start page. */
    public static final String HOME_URL = "https://app-home.example/p/home.html";

    /** Intent extra with a URL to open (used by push-notification deep links). */
    public static final String EXTRA_OPEN_URL = "url";

    private static final String[] OWN_DOMAINS = {"app-home.example"};

    /** External web apps that must open in their own app / browser, never in-app. */
    private static final String[] EXTERNAL_DOMAINS = {
            "wa.me", "whatsapp.com",
            "instagram.com",
            "facebook.com", "fb.com", "fb.me", "m.me", "messenger.com",
            "youtube.com", "youtu.be",
            "tiktok.com",
            "t.me", "telegram.me",
            "twitter.com", "x.com",
            "linkedin.com", "lnkd.in",
            "discord.com", "discord.gg",
            "behance.net", "pinterest.com", "snapchat.com",
            "play.google.com", "maps.google.com", "maps.app.goo.gl"
    };

    /**
     * Log tag shared by every Log call in this class.
     */
    private static final String TAG = "CymeLio";

    /**
     * Filled in by findViews before any setup method runs; most later code uses these views
     * without null checks, so the layout has to keep every one of these ids.
     */
    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar pageProgress;
    private FrameLayout fullscreenContainer;
    private LinearLayout offlineScreen;
    private TextView offlineTitle;
    private TextView offlineMessage;
    private TextView retryButton;
    private View rootView;

    /**
     * Holds the single outstanding upload callback. It has to be answered exactly once: the result
     * launcher clears it before answering, a new chooser answers the old one with null first, and
     * onDestroy answers it with null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Holds the chooser parameters while the camera permission dialog is open;
     * cameraPermissionLauncher consumes it.
     */
    private WebChromeClient.FileChooserParams pendingChooserParams;
    /**
     * At most one web media request waits at a time; handleWebPermissionRequest denies the
     * previous one before storing a new one.
     */
    private PermissionRequest pendingPermissionRequest;
    /**
     * Kept so a second back press does not stack another dialog and so onDestroy can dismiss it.
     */
    private AlertDialog exitDialog;
    /**
     * Output targets handed to the camera apps by openFileChooser; capturedCameraUri reads them
     * back when the chooser returns no picked data.
     */
    private File cameraPhotoFile;
    private File cameraVideoFile;

    /**
     * Non-null exactly while a page video is fullscreen; the inset listener, the back button,
     * hideErrorScreen and the refresh listener all branch on it.
     */
    private View    fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * Requested orientation saved on entering fullscreen, so exitFullscreenVideo can restore it
     * after forcing landscape.
     */
    private int previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Registered in setupNetworkMonitoring and unregistered in onDestroy.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The last online and validated states seen, so onNetworkChanged reacts only to transitions
     * and not to every capability callback.
     */
    private boolean lastOnline;
    private boolean lastValidated;
    /**
     * URL to load once the network returns; reloadPage consumes it and clears it, so it loads
     * once.
     */
    private String pendingUrl;
    /**
     * Fallback for reloadPage when the WebView has no usable current URL, for example after the
     * very first load failed.
     */
    private String lastRequestedUrl;
    /**
     * Main-thread handler: connectivity callbacks are posted through it so UI state changes run on
     * the UI thread. It also carries the splash, offline and demo timers that onDestroy clears.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A download parked while the storage permission is asked; storagePermissionLauncher consumes
     * it.
     */
    private PendingDownload pendingDownload;

    /** Own-domain pages may pull-to-refresh only when they explicitly allow it. */
    private volatile boolean pullAllowed;
    /** True once a page finished loading; lets the splash reveal. */
    private boolean pageLoadedOnce;
    /** True while the current main-frame load has failed. */
    private boolean mainFrameFailed;
    /** Host of the page currently shown (updated by WebViewClient on navigation). */
    private volatile String currentPageHost;

    /** FCM device token (saved or freshly fetched), or null. */
    private volatile String fcmToken;
    /** Asks for the permission at most once per launch. */
    private boolean notificationPermissionAsked;

    private FrameLayout splashOverlay;
    private View splashLogo;
    private MediaPlayer splashPlayer;
    private Surface splashSurface;
    private ProgressBar splashSpinner;
    /**
     * Both flags default to true. A recreated activity, which skips startSplashAnimation,
     * therefore never waits on a splash or keeps dark bars.
     */
    private boolean splashAnimationDone = true;
    private boolean splashFinished = true;
    /**
     * Eight seconds: if neither the animation nor the page finishes by then, splashTimeout reveals
     * the app anyway.
     */
    private static final long SPLASH_MAX_MS = 8000L;
    private final Runnable splashTimeout = this::finishSplash;
    /**
     * Posted with a delay when the network drops and cancelled when it returns, so a short drop
     * never flashes the offline screen. It also re-checks at run time.
     */
    private final Runnable showOfflineIfStillDown = () -> {
        if (!hasNetwork()) showErrorScreen(false);
    };

    /** A pre-API29 save parked while the storage permission is requested. */
    private PendingSave pendingSave;

    /**
     * Views of the demo-expired screen; setupDemoScreen wires them and showExpiredScreen shows
     * them.
     */
    private LinearLayout expiredScreen;
    private TextView expiredMessage;
    private TextView whatsappButton;
    private TextView websiteButton;
    private TextView websiteLink;
    /**
     * Once set by showExpiredScreen it is never cleared for this activity. loadPage, navigation,
     * downloads, uploads, fullscreen, media permissions and notification links all bail out on it.
     */
    private boolean demoExpired;
    /**
     * Re-runs checkDemo when the remaining demo time ends; checkDemo removes it before posting, so
     * only one is ever queued.
     */
    private final Runnable demoCheck = this::checkDemo;
    /**
     * Stays "1" until onCreate calls readAppVersion; it feeds the user-agent suffix and the
     * bridge's getAppVersion.
     */
    private String appVersion = "1";

    // ------------------------------------------------------- activity results

    private final ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // The callback is taken and the field cleared before any work, so a later chooser
                // or onDestroy cannot answer it a second time.
                ValueCallback<Uri[]> callback = filePathCallback;
                filePathCallback = null;
                if (callback == null) return;
                Uri[] uris = null;
                Intent data = result.getData();
                // A cancelled chooser leaves uris null, which tells the WebView that nothing was
                // chosen.
                if (result.getResultCode() == RESULT_OK) {
                    // Multiple selections arrive as ClipData; a single pick arrives in getData.
                    if (data != null && data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        uris = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            uris[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    } else if (data != null && data.getData() != null) {
                        uris = new Uri[]{data.getData()};
                    } else {
                        // No picked file: a camera capture may have been written instead.
                        Uri captured = capturedCameraUri();
                        if (captured != null) uris = new Uri[]{captured};
                    }
                }
                // Answered exactly once here, with either the chosen URIs or null.
                callback.onReceiveValue(uris);
            });

    /**
     * The chooser opens whatever the user answered: openFileChooser checks the permission again
     * and adds camera options only when it is granted. It opens only if the page is still waiting
     * on filePathCallback.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                WebChromeClient.FileChooserParams params = pendingChooserParams;
                pendingChooserParams = null;
                if (params != null && filePathCallback != null) openFileChooser(params);
            });

    /**
     * The per-permission result map is ignored: grantWebPermission re-checks each system
     * permission, so a partial grant yields a partial web grant (camera only, for example).
     */
    private final ActivityResultLauncher<String[]> webPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (pendingPermissionRequest != null) {
                    grantWebPermission(pendingPermissionRequest);
                    pendingPermissionRequest = null;
                }
            });

    /**
     * Shared by ordinary downloads and parked data-URL saves. Both fields are cleared before
     * acting, so each parked item runs at most once, whatever the answer.
     */
    private final ActivityResultLauncher<String> storagePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                PendingDownload download = pendingDownload;
                pendingDownload = null;
                PendingSave save = pendingSave;
                pendingSave = null;
                if (download == null && save == null) return;
                if (Boolean.TRUE.equals(granted)) {
                    if (download != null) startDownload(this, download);
                    if (save != null) {
                        // The file write runs on a new thread to keep disk I/O off the UI thread;
                        // writeToDownloads posts its own toast back to the UI.
                        new Thread(() -> writeToDownloads(save.name, save.mime, save.bytes)).start();
                    }
                } else {
                    Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_SHORT).show();
                }
            });

    /**
     * The answer is only logged; nothing else depends on it.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> Log.d(TAG, "Notification permission granted: " + granted));

    // ---------------------------------------------------------------- lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // System splash screen first, then the in-app splash overlay on top.
        SplashScreen.installSplashScreen(this);
        // installSplashScreen has to run before super.onCreate for the system splash to attach.
        super.onCreate(savedInstanceState);
        // Set before the content view, so the first frame is already protected.
        if (BLOCK_SCREENSHOTS) {
            // Blocks screenshots and screen recording; hides the app in overview.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The layout has to be inflated before findViews and every setup method.
        setContentView(R.layout.activity_main);

        // Must come before every setup* call, because those dereference the fields it fills.
        findViews();
        // A null bundle means a fresh launch rather than a recreation such as a rotation; the
        // splash and the deep link only apply then.
        boolean freshStart = savedInstanceState == null;
        if (freshStart) splashOverlay.setVisibility(View.VISIBLE);

        // Read before setupWebView, which appends the version to the user-agent string.
        appVersion = readAppVersion();
        setupEdgeToEdge();
        NotificationHelper.createChannel(this);
        setupWebView();
        setupSwipeRefresh();
        setupBackButton();
        setupRetryButton();
        setupNetworkMonitoring();
        // Must precede checkDemo, since showExpiredScreen uses the views it wires.
        setupDemoScreen();
        // Deletes camera upload files more than a day old from earlier launches.
        cleanOldCameraFiles();
        // When expired, page loading, the splash and Firebase setup are all skipped; the splash
        // flags keep their true defaults, so nothing waits on a splash.
        if (checkDemo()) return;

        // Deep link / push payload takes priority on a fresh start.
        String launchUrl = freshStart && getIntent() != null
                ? getIntent().getStringExtra(EXTRA_OPEN_URL) : null;
        String startUrl = ownHttpsUrlOrNull(launchUrl);
        if (startUrl == null) startUrl = HOME_URL;

        // restoreState returns null when the bundle holds no WebView state; it is never tried on a
        // fresh start.
        boolean restored = !freshStart && webView.restoreState(savedInstanceState) != null;
        // Offline at launch: the start URL is parked in pendingUrl and onNetworkChanged loads it
        // when the network comes back.
        if (!restored) {
            if (hasNetwork()) {
                loadPage(startUrl);
            } else {
                pendingUrl = startUrl;
                showErrorScreen(false);
            }
        }
        // A foreign payload leaves the home page loading and also launches the link outside;
        // non-http(s) payloads are dropped in openUrlFromNotification.
        if (launchUrl != null && ownHttpsUrlOrNull(launchUrl) == null) {
            // Payload pointing outside the own domain: app opens normally on its
            // own page and the link goes out through the external-open rule.
            openUrlFromNotification(launchUrl);
        }

        // Started after the load begins, so the page loads under the overlay while the logo
        // animates.
        if (freshStart) startSplashAnimation();
        // Runs last; a failure in Firebase setup is caught inside and cannot stop the WebView or
        // the splash.
        setupFirebaseMessaging();
    }

    private void findViews() {
        rootView = findViewById(R.id.main);
        webView = findViewById(R.id.webView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        pageProgress = findViewById(R.id.pageProgress);
        fullscreenContainer = findViewById(R.id.fullscreenContainer);
        offlineScreen = findViewById(R.id.offlineScreen);
        offlineTitle = findViewById(R.id.offlineTitle);
        offlineMessage = findViewById(R.id.offlineMessage);
        retryButton = findViewById(R.id.retryButton);
        splashOverlay = findViewById(R.id.splashOverlay);
        splashLogo = findViewById(R.id.splashLogo);
        splashSpinner = findViewById(R.id.splashSpinner);
        expiredScreen = findViewById(R.id.expiredScreen);
        expiredMessage = findViewById(R.id.expiredMessage);
        whatsappButton = findViewById(R.id.whatsappButton);
        websiteButton = findViewById(R.id.websiteButton);
        websiteLink = findViewById(R.id.websiteLink);
    }

    /** Called when the activity is reused by a new push-notification tap. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest tap.
        setIntent(intent);
        String url = intent.getStringExtra(EXTRA_OPEN_URL);
        if (url != null) openUrlFromNotification(url);
    }

    /**
     * Notification/deep-link target policy: own-domain pages open inside the app;
     * other http(s) links open externally.
     */
    private void openUrlFromNotification(String url) {
        // Ignores blank payloads, calls arriving before the WebView exists or after destroy, and
        // any call once the demo has expired.
        if (url == null || url.trim().isEmpty() || webView == null || demoExpired) return;

        String ownUrl = ownHttpsUrlOrNull(url);
        if (ownUrl != null) {
            if (hasNetwork()) {
                hideErrorScreen();
                loadPage(ownUrl);
            } else {
                pendingUrl = ownUrl;
                showErrorScreen(false);
            }
            return;
        }

        // Unlike handleUrl's default branch, only http and https go outside here; tel:, intent:
        // and similar payloads are silently ignored.
        Uri uri = Uri.parse(url.trim());
        String scheme = lower(uri.getScheme());
        if ("http".equals(scheme) || "https".equals(scheme)) {
            openExternal(uri);
        }
    }

    private void setupEdgeToEdge() {
        Window window = getWindow();
        // Content draws behind the system bars; the inset listener below pads rootView so the
        // WebView is not covered.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // Solid white bars below Android 15. SDK 35 enforces edge-to-edge
        // regardless of what is set here, hence the inset padding below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(Color.WHITE);
            window.setNavigationBarColor(
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Color.BLACK : Color.WHITE);
        }
        // Turns off the system contrast scrim so a white navigation bar is not tinted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        applySystemBarAppearance();

        // Bottom padding takes the larger of the bars and the keyboard. Example: a 48 px nav bar
        // and an 800 px keyboard give 800 px, so focused inputs stay above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            // In fullscreen video the bars are hidden and the video fills the whole window, so the
            // padding drops to zero.
            if (fullscreenView != null) {
                view.setPadding(0, 0, 0, 0);
            } else {
                Insets systemBars = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                view.setPadding(
                        systemBars.left, systemBars.top, systemBars.right,
                        Math.max(systemBars.bottom, ime.bottom));
            }
            // Consuming the insets stops child views from applying the same insets a second time
            // on top of this padding.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void applySystemBarAppearance() {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Dark splash overlay: light icons. White app: dark icons.
        boolean lightBars = splashFinished;
        controller.setAppearanceLightStatusBars(lightBars);
        // Below API 26 the navigation bar cannot take dark icons, which is why setupEdgeToEdge and
        // setSplashBars paint it black there.
        controller.setAppearanceLightNavigationBars(
                lightBars && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    private void setSplashBars(boolean darkOverlay) {
        // The root background shows through the padded bar areas; below API 35 the bar colours are
        // painted directly as well.
        int color = darkOverlay ? ContextCompat.getColor(this, R.color.vs_navy) : Color.WHITE;
        if (rootView != null) rootView.setBackgroundColor(color);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(color);
            // Below API 26 a white navigation bar would hide its light icons, so black is used
            // once the splash is gone.
            getWindow().setNavigationBarColor(
                    !darkOverlay && Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                            ? Color.BLACK : color);
        }
        applySystemBarAppearance();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the icon contrast for the current splash state after a configuration change
        // handled without recreation.
        applySystemBarAppearance();
    }

    // ------------------------------------------------------------------ WebView

    private void setupWebView() {
        // The name must match window.CymeLioAndroid, which all injected scripts look for. A WebView
        // that takes origin rules (set before anything else on it) injects the bridge into
        // own-domain https frames only, so a foreign iframe on an own page gets none.
        VaultJsBridge bridge = new VaultJsBridge();
        // With origin rules supported, the bridge is bound through an allowlist; otherwise it is
        // added to every frame, and each bridge method falls back on its own currentPageHost
        // check.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEBVIEW_BUILDER_EXPERIMENTAL_V2)) {
            Set<String> ownOrigins = new HashSet<>();
            for (String domain : OWN_DOMAINS) {
                ownOrigins.add("https://" + domain);
                ownOrigins.add("https://*." + domain);
            }
            new WebViewBuilder(WebViewBuilder.PRESET_LEGACY)
                    .addAllowlist(new RestrictionAllowlist.Builder(ownOrigins)
                            .addJavaScriptInterface(bridge, "CymeLioAndroid").build())
                    .applyTo(webView);
        } else {
            // This path exposes the bridge to every page and frame, so getFcmToken, saveFile,
            // share and setPullAllowed each re-check currentPageHost when called.
            webView.addJavascriptInterface(bridge, "CymeLioAndroid");
        }
        // Remote debugging is enabled only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);   // sessions / local storage
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows off, window.open and target=_blank links load in this same WebView
        // and still pass through shouldOverrideUrlLoading.
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(false);  // inline video autoplay
        // file: access is off here, and handleUrl also refuses file: and content: top-level
        // navigations.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setGeolocationEnabled(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appended (not replaced) so the website can detect the app.
        settings.setUserAgentString(settings.getUserAgentString()
                + " CymeLioApp/" + appVersion);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted so embedded content on own pages keeps its own
        // sessions.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new VaultWebViewClient());
        webView.setWebChromeClient(new VaultChromeClient());
        // contentLength is dropped; handleDownload decides between the blob/data bridge path and
        // DownloadManager.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                handleDownload(url, userAgent, contentDisposition, mimeType));
    }

    /**
     * Central URL gatekeeper.
     *
     * @param uri         the destination
     * @param isMainFrame true for top-level navigations; subframe http(s)
     *                    loads are always left to the WebView
     * @return true if the navigation is fully handled here (WebView must NOT load it)
     */
    private boolean handleUrl(Uri uri, boolean isMainFrame) {
        if (uri == null) return false;
        // A missing scheme becomes "" rather than null; switching on a null String would throw,
        // and "" falls to the default branch.
        String scheme = lower(uri.getScheme());

        // Returning true cancels the WebView load; false lets it proceed.
        switch (scheme) {
            case "http":
            case "https": {
                // Subframes belong to the page being loaded; only top-level
                // navigations are routed and forced to the secure scheme.
                if (!isMainFrame) return false;
                String host = lower(uri.getHost());
                if (isOwnHost(host)) {
                    if ("http".equals(scheme)) {
                        loadPage(uri.buildUpon().scheme("https").build().toString());
                        return true;
                    }
                    return false; // stays in the WebView with session cookies
                }
                // Exact match only: a subdomain of the file host takes the generic path below.
                if (FILES_HOST.equals(host)) {
                    // Only a download query value of exactly "1" counts; "?download=true" still
                    // opens the viewer.
                    if ("1".equals(uri.getQueryParameter("download"))) {
                        return false; // download URL -> DownloadListener
                    }
                    openViewer(uri); // file link -> in-app viewer
                    return true;
                }
                // Only the path is passed as well, for the google.com maps rule.
                if (shouldOpenExternally(host, uri.getPath())) {
                    openExternal(uri);
                    return true;
                }
                // Any other web host stays inside the WebView.
                return false;
            }
            case "intent":
                // The whole intent: URI string is parsed and launched; it is never loaded in the
                // WebView.
                return handleIntentLink(uri.toString());
            case "about":
            case "data":
            case "blob":
            case "javascript":
                // Keep rendering; no generic app should ever receive these.
                return false;
            case "file":
            case "content":
                return true; // never expose the app's own files
            default:
                // Also reached for an empty scheme, which opens an ACTION_VIEW that may find no
                // app and end in the no-app toast.
                openExternal(uri); // tel:, mailto:, whatsapp://, market:// ...
                return true;
        }
    }

    private boolean shouldOpenExternally(String host, String path) {
        for (String domain : EXTERNAL_DOMAINS) {
            if (hostMatches(host, domain)) return true;
        }
        // google.com stays in-app except Google Maps.
        String cleanPath = path == null ? "" : path;
        return (hostMatches(host, "google.com") || hostMatches(host, "goo.gl"))
                && cleanPath.startsWith("/maps");
    }

    /** Launches intent:// links, trying the fallback URL when the app is missing. */
    private boolean handleIntentLink(String intentUri) {
        Intent intent;
        try {
            // A link that fails to parse is swallowed with true, so its raw text is never rendered
            // in the WebView.
            intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            // Cannot trust a link we cannot parse: never fall back to the WebView.
            return true;
        }
        // With the component and selector cleared and BROWSABLE added, the link cannot pick a
        // specific activity; only activities that accept browsable intents can match.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            // Reached when no activity took the intent (startActivity threw).
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (fallback != null) {
                Uri fallbackUri = Uri.parse(fallback);
                String scheme = lower(fallbackUri.getScheme());
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    // The fallback goes through the normal http(s) rules as a main-frame URL; if
                    // handleUrl leaves it to the WebView (own or ordinary host), it is loaded
                    // directly. Example: an own-domain http fallback is handled inside handleUrl
                    // by an https load.
                    if (!handleUrl(fallbackUri, true)) loadPage(fallback);
                    return true;
                }
            }
            // With no fallback, a package named in the link sends the user to its store page.
            String pkg = intent.getPackage();
            if (pkg != null && !pkg.isEmpty()) {
                openExternal(Uri.parse("market://details?id=" + pkg));
                return true;
            }
            // Nothing matched; the link is still consumed with true.
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    private void openExternal(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean hostMatches(String host, String domain) {
        // Example: "a.wa.me" matches "wa.me" and "notwa.me" does not; a null host never matches.
        return host != null && (host.equals(domain) || host.endsWith("." + domain));
    }

    private static boolean isOwnHost(String host) {
        for (String domain : OWN_DOMAINS) {
            if (hostMatches(host, domain)) return true;
        }
        return false;
    }

    private static String lower(String value) {
        // Root-locale lowering avoids locale-specific case rules in host and scheme comparisons.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /** Lower-case host of a URL string, or null when it cannot be parsed. */
    private static String hostOf(String url) {
        if (url == null) return null;
        try {
            return lower(Uri.parse(url).getHost());
        } catch (Exception e) {
            return null;
        }
    }

    /** Validates a notification target: returns the https own-domain URL or null. */
    private static String ownHttpsUrlOrNull(String url) {
        // Also used for the launch intent in onCreate; blank input gives null.
        if (url == null || url.trim().isEmpty()) return null;
        Uri uri = Uri.parse(url.trim());
        String scheme = lower(uri.getScheme());
        if (!"http".equals(scheme) && !"https".equals(scheme)) return null;
        if (!isOwnHost(lower(uri.getHost()))) return null;
        return uri.buildUpon().scheme("https").build().toString();
    }

    // --------------------------------------------------------------- networking

    private void setupNetworkMonitoring() {
        connectivityManager = getSystemService(ConnectivityManager.class);
        // Baseline taken before registering, so the first onAvailable for the current network is
        // not mistaken for a comeback.
        lastOnline = hasNetwork();
        lastValidated = isNetworkValidated();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Each of the three callbacks only posts onNetworkChanged, which re-reads the live
                // state, so their order and repeats do not matter.
                handler.post(MainActivity.this::onNetworkChanged);
            }

            @Override
            public void onCapabilitiesChanged(Network network,
                                              NetworkCapabilities capabilities) {
                handler.post(MainActivity.this::onNetworkChanged);
            }

            @Override
            public void onLost(Network network) {
                handler.post(MainActivity.this::onNetworkChanged);
            }
        };
        try {
            if (connectivityManager != null) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            // Network callbacks unavailable: keep app functional without them.
            Log.w(TAG, "Network callback not registered", e);
        }
    }

    private NetworkCapabilities activeCapabilities() {
        // Fetched lazily as well, because hasNetwork can be called before setupNetworkMonitoring.
        if (connectivityManager == null) {
            connectivityManager = getSystemService(ConnectivityManager.class);
        }
        if (connectivityManager == null) return null;
        Network network = connectivityManager.getActiveNetwork();
        return network == null ? null
                : connectivityManager.getNetworkCapabilities(network);
    }

    private boolean hasNetwork() {
        NetworkCapabilities caps = activeCapabilities();
        // INTERNET only means the network claims internet access; the stricter VALIDATED check is
        // in isNetworkValidated.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private boolean isNetworkValidated() {
        NetworkCapabilities caps = activeCapabilities();
        // VALIDATED means the system has confirmed the network actually reaches the internet, for
        // example after a sign-in page is passed.
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Reacts to connectivity changes. Reloads only when we actually failed to
     * load, had one pending, or the offline screen is visible — so Wi-Fi flaps
     * on a perfectly good page never reload the user's session.
     */
    private void onNetworkChanged() {
        if (webView == null || demoExpired) return;
        boolean online = hasNetwork();
        boolean validated = online && isNetworkValidated();
        // Keeps the page's own online state in step with the device.
        webView.setNetworkAvailable(online);

        // Going offline only arms the delayed offline screen on the first transition; repeated
        // offline callbacks do nothing more.
        if (!online) {
            if (lastOnline) {
                lastOnline = false;
                handler.removeCallbacks(showOfflineIfStillDown);
                handler.postDelayed(showOfflineIfStillDown, OFFLINE_DELAY_MS);
            }
            lastValidated = false;
            return;
        }

        // Any online callback cancels a pending offline screen from a brief drop.
        handler.removeCallbacks(showOfflineIfStillDown);
        // Example: lastOnline true and lastValidated false, and now validated, counts as coming
        // back, so a page that failed before validation is retried.
        boolean justCameBack = !lastOnline || (validated && !lastValidated);
        lastOnline = true;
        lastValidated = validated;
        // Still online and already validated: a good page is never reloaded.
        if (!justCameBack) return;

        // Offline screen showing but nothing failed or parked: it is just hidden, with no reload.
        boolean shouldReload = mainFrameFailed || pendingUrl != null;
        boolean offlineVisible = offlineScreen.getVisibility() == View.VISIBLE;
        if (shouldReload || offlineVisible) {
            hideErrorScreen();
            if (shouldReload) reloadPage();
        }
    }

    private static final long OFFLINE_DELAY_MS = 1500L;

    private void loadPage(String url) {
        if (webView == null || demoExpired) return;
        // Recorded so reloadPage can retry this URL when the WebView has no current URL.
        lastRequestedUrl = url;
        webView.loadUrl(url);
    }

    private void reloadPage() {
        if (webView == null || demoExpired) return;
        // A parked URL wins over reloading the current page and is cleared so it loads only once.
        if (pendingUrl != null) {
            String url = pendingUrl;
            pendingUrl = null;
            loadPage(url);
            return;
        }
        String current = webView.getUrl();
        // After a failed first load the WebView can report no URL or about:blank, and reload()
        // would only reload that blank page.
        if (current == null || current.isEmpty() || "about:blank".equals(current)) {
            loadPage(lastRequestedUrl != null ? lastRequestedUrl : HOME_URL);
        } else {
            webView.reload();
        }
    }

    private void setupRetryButton() {
        // Without a network the screen stays up and only a toast is shown.
        retryButton.setOnClickListener(v -> {
            if (hasNetwork()) {
                hideErrorScreen();
                reloadPage();
            } else {
                Toast.makeText(this, R.string.still_offline, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showErrorScreen(boolean serverError) {
        if (offlineScreen == null || demoExpired) return;
        // Leaves fullscreen first so the error screen is not hidden behind a video.
        if (fullscreenView != null) exitFullscreenVideo();
        // true selects the load-error copy (server or page problem); false selects the offline
        // copy.
        offlineTitle.setText(serverError ? R.string.load_error_title : R.string.offline_title);
        offlineMessage.setText(serverError ? R.string.load_error_message : R.string.offline_message);
        offlineScreen.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setVisibility(View.GONE);
        pageProgress.setVisibility(View.GONE);
        maybeFinishSplash(); // an error needs no splash waiting in front of it
    }

    private void hideErrorScreen() {
        if (offlineScreen == null) return;
        offlineScreen.setVisibility(View.GONE);
        // The WebView container stays hidden while a video is fullscreen or the demo has expired.
        if (fullscreenView == null && !demoExpired) swipeRefresh.setVisibility(View.VISIBLE);
    }

    // --------------------------------------------------------------- swipe/back

    private void setupSwipeRefresh() {
        swipeRefresh.setColorSchemeResources(R.color.vs_navy, R.color.vs_lime);
        // The scroll-up callback returns true to block the gesture: pull works only when the page
        // allowed it and the WebView is at its top. Example: pullAllowed true but scrolled 300 px
        // down gives no refresh.
        swipeRefresh.setEnabled(true);
        // Pull-to-refresh only on explicitly allowed own-domain pages at scroll-top.
        swipeRefresh.setOnChildScrollUpCallback((parent, child) ->
                !pullAllowed || webView != null && webView.canScrollVertically(-1));
        swipeRefresh.setOnRefreshListener(() -> {
            // The spinner is stopped at once during fullscreen or offline, so it never hangs.
            if (fullscreenView != null || !hasNetwork()) {
                swipeRefresh.setRefreshing(false);
                return;
            }
            reloadPage();
        });
    }

    // --------------------------------------------------------- splash animation

    // Runs the in-app logo animation while the page loads underneath. The reveal
    // waits for the animation end AND the first page (or an error screen), with
    // SPLASH_MAX_MS as a fail-safe.
    private void startSplashAnimation() {
        // Clearing both flags makes the reveal wait for the animation and for content, until
        // splashTimeout fires.
        splashFinished = false;
        splashAnimationDone = false;
        splashOverlay.setAlpha(1f);
        splashOverlay.setVisibility(View.VISIBLE);
        setSplashBars(true); // dark bars match the splash background
        // Cancelled in finishSplash and showExpiredScreen, and cleared in onDestroy.
        handler.postDelayed(splashTimeout, SPLASH_MAX_MS); // fail-safe reveal

        View tile = findViewById(R.id.splashTile);
        View left = findViewById(R.id.splashLeft);
        View right = findViewById(R.id.splashRight);
        View diamond = findViewById(R.id.splashDiamond);
        View name = findViewById(R.id.splashName);
        View tagline = findViewById(R.id.splashTagline);
        // A layout without these ids skips the animation and marks it done, so only content
        // readiness is awaited.
        if (tile == null || left == null || right == null || diamond == null
                || name == null || tagline == null) {
            onSplashAnimationCompleted(); // layout without the animated logo
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        // Example: on a 1080 px wide screen the halves start 810 px left and right of their final
        // places.
        float edge = getResources().getDisplayMetrics().widthPixels * 0.75f;
        View mark = findViewById(R.id.splashMark);

        // Start state: halves off-screen, diamond shrunk and turned, texts hidden.
        tile.setAlpha(0f);
        tile.setScaleX(0.3f);
        tile.setScaleY(0.3f);
        left.setAlpha(0f);
        left.setTranslationX(-edge);
        right.setAlpha(0f);
        right.setTranslationX(edge);
        diamond.setScaleX(0f);
        diamond.setScaleY(0f);
        diamond.setRotation(-135f);
        name.setAlpha(0f);
        name.setTranslationY(16f * dp);
        tagline.setAlpha(0f);
        tagline.setTranslationY(16f * dp);

        // Halves slide in, the diamond pops, the tile fades up, then the texts rise.
        left.animate().alpha(1f).translationX(0f).setStartDelay(120L).setDuration(560L)
                .setInterpolator(new DecelerateInterpolator(2f)).start();
        // Timeline in ms: the halves end at 680, the mark pulse at 1020, the diamond at 1060, the
        // tile and the name at 1220, the tagline at 1320.
        right.animate().alpha(1f).translationX(0f).setStartDelay(120L).setDuration(560L)
                .setInterpolator(new DecelerateInterpolator(2f)).start();
        diamond.animate().scaleX(1f).scaleY(1f).rotation(0f).setStartDelay(640L).setDuration(420L)
                .setInterpolator(new OvershootInterpolator(2.2f)).start();
        tile.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(700L).setDuration(520L)
                .setInterpolator(new DecelerateInterpolator()).start();
        if (mark != null) {
            // Short pulse when the halves meet.
            mark.animate().scaleX(1.04f).scaleY(1.04f).setStartDelay(660L).setDuration(140L)
                    .withEndAction(() -> mark.animate().scaleX(1f).scaleY(1f).setDuration(220L).start())
                    .start();
        }
        name.animate().alpha(1f).translationY(0f).setStartDelay(860L).setDuration(360L).start();
        // The tagline ends last (960 + 360 = 1320 ms), so its end action is where the animation
        // counts as complete.
        tagline.animate().alpha(1f).translationY(0f).setStartDelay(960L).setDuration(360L)
                .withEndAction(this::onSplashAnimationCompleted).start();
    }

    private void onSplashAnimationCompleted() {
        // Guards against double calls: the end action and the no-animation path both land here.
        if (splashAnimationDone) return;
        splashAnimationDone = true;
        maybeFinishSplash();
        // The animation is done but the page is not ready, so a spinner shows while waiting.
        if (!splashFinished && splashSpinner != null) {
            splashSpinner.setVisibility(View.VISIBLE); // waiting for the page now
        }
    }

    private void maybeFinishSplash() {
        // Needs both the animation done and content ready; either side can call this and the later
        // one triggers the reveal.
        if (splashFinished || !splashAnimationDone) return;
        boolean contentReady = pageLoadedOnce || mainFrameFailed
                || (offlineScreen != null && offlineScreen.getVisibility() == View.VISIBLE);
        // Content counts as ready after a loaded page, a failed main frame or a visible offline
        // screen.
        if (!contentReady) return;
        finishSplash();
    }

    private void finishSplash() {
        // Reached from splashTimeout, maybeFinishSplash or both, so it has to be idempotent.
        if (splashFinished) return;
        splashFinished = true;
        // Marks the animation done too, so a late tagline end action after a timeout reveal does
        // nothing.
        splashAnimationDone = true;
        handler.removeCallbacks(splashTimeout);
        if (splashSpinner != null) splashSpinner.setVisibility(View.GONE);
        if (splashOverlay != null) {
            // Fades out over 350 ms; the bars switch to white only after the overlay is gone.
            splashOverlay.animate().alpha(0f).setDuration(350L).withEndAction(() -> {
                splashOverlay.setVisibility(View.GONE);
                // Alpha is reset so the overlay is fully opaque if it is shown again.
                splashOverlay.setAlpha(1f);
                releaseSplashPlayer();
                setSplashBars(false);
            }).start();
        } else {
            setSplashBars(false);
        }
        // The notification prompt waits until the splash is gone, so it never appears over the
        // overlay.
        requestNotificationPermissionIfNeeded();
    }

    private void releaseSplashPlayer() {
        // Each field is released and nulled only when set, so repeated calls are harmless.
        if (splashPlayer != null) {
            try { splashPlayer.release(); } catch (Exception ignored) { }
            splashPlayer = null;
        }
        if (splashSurface != null) {
            splashSurface.release();
            splashSurface = null;
        }
    }

    // ----------------------------------------------------------- demo protection

    private void setupDemoScreen() {
        // With the 24-hour setting the duration text is "24-hour".
        expiredMessage.setText(getString(R.string.demo_expired_message, demoDurationText()));
        whatsappButton.setOnClickListener(v -> openWhatsAppSupport());
        Uri website = Uri.parse(DEVELOPER_WEBSITE);
        // Shows only the host, e.g. "developer-site.example", while the click opens the full URL.
        websiteLink.setText(website.getHost());
        websiteButton.setOnClickListener(v -> openExternal(website));
        websiteLink.setOnClickListener(v -> openExternal(website));
    }

    /** Returns true when the demo has expired and the expired screen is shown. */
    private boolean checkDemo() {
        // Removed first so repeated calls from onCreate and onResume never queue two checks.
        handler.removeCallbacks(demoCheck);
        // With demo mode off it always returns false, after clearing any queued check.
        if (!DEMO_MODE) return false;
        if (isDemoExpired()) {
            showExpiredScreen();
            return true;
        }
        // Checks again when the time left runs out, so an open app locks on time.
        handler.postDelayed(demoCheck, demoRemainingMillis());
        return false;
    }

    private boolean isDemoExpired() {
        SharedPreferences prefs = getSharedPreferences(DEMO_PREFS, MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // On the very first check lastSeen defaults to now, so there is no rollback.
        long lastSeen = prefs.getLong(DEMO_LAST_SEEN, now);
        SharedPreferences.Editor editor = prefs.edit();
        // The first check starts the demo.
        if (!prefs.contains(DEMO_START_TIME)) editor.putLong(DEMO_START_TIME, now);
        // The latest time seen is kept, so setting the clock back never wins time.
        editor.putLong(DEMO_LAST_SEEN, Math.max(lastSeen, now)).apply();
        // A clock set back by more than the tolerance counts as expired.
        if (lastSeen - now > DEMO_CLOCK_TOLERANCE_MS) return true;
        // Otherwise the demo is over once the start time plus the duration has passed.
        return demoRemainingMillis() <= 0;
    }

    private long demoRemainingMillis() {
        long start = getSharedPreferences(DEMO_PREFS, MODE_PRIVATE)
                .getLong(DEMO_START_TIME, System.currentTimeMillis());
        // Example: started at 08:00 and now 20:00 gives 24 h − 12 h = 12 h left; a missing start
        // time gives the full duration.
        return DEMO_DURATION_MILLIS + start - System.currentTimeMillis();
    }

    private static String demoDurationText() {
        long minutes = DEMO_DURATION_MILLIS / 60_000L;
        // Whole hours print as hours: 86,400,000 / 60,000 = 1440 min and 1440 % 60 = 0, so
        // "24-hour"; a 90-minute duration would print "90-minute".
        return minutes % 60L == 0L
                ? String.valueOf(minutes / 60L) + "-hour"
                : String.valueOf(minutes) + "-minute";
    }

    private void showExpiredScreen() {
        // Every timer that could reopen content is cancelled: the demo re-check, the offline
        // screen and the splash fail-safe.
        demoExpired = true;
        handler.removeCallbacks(demoCheck);
        handler.removeCallbacks(showOfflineIfStillDown);
        handler.removeCallbacks(splashTimeout);
        splashFinished = true; // stop the splash flow entirely
        splashAnimationDone = true;
        releaseSplashPlayer();
        splashOverlay.setVisibility(View.GONE);
        if (fullscreenView != null) exitFullscreenVideo();
        if (webView != null) {
            // loadUrl is called directly here because loadPage refuses to run once demoExpired is
            // set.
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setVisibility(View.GONE);
        pageProgress.setVisibility(View.GONE);
        offlineScreen.setVisibility(View.GONE);
        expiredScreen.setVisibility(View.VISIBLE);
    }

    private void openWhatsAppSupport() {
        String message = WHATSAPP_MESSAGE
                .replace("{duration}", demoDurationText())
                .replace("{website}", HOME_URL);
        // Encodes spaces, slashes and other reserved characters so the message survives as one
        // query value.
        String text = Uri.encode(message);

        String appUrl = "whatsapp://send?phone=" + WHATSAPP_NUMBER + "&text=" + text;
        String[] whatsappPackages = {"com.whatsapp", "com.whatsapp.w4b"};
        // Each chat app variant is tried by package; startActivity throws when it is missing, and
        // the loop moves on.
        for (String packageName : whatsappPackages) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                intent.setPackage(packageName);
                startActivity(intent);
                return;
            } catch (Exception ignored) {
                // Try the next WhatsApp variant, then fall back to the website once.
            }
        }

        // Reached only when neither app variant started.
        openExternal(Uri.parse("https://wa.me/" + WHATSAPP_NUMBER + "?text=" + text));
    }

    // ------------------------------------------------------------ notifications

    private void setupFirebaseMessaging() {
        // Start with the token saved by a previous run.
        fcmToken = NotificationHelper.getSavedToken(this);

        // google-services.json is optional until a real Firebase project exists.
        // Keep all push features disabled and never break WebView, splash, or demo.
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Without a Firebase app there is no token fetch and no topic; a saved token, if any,
            // is still offered to pages.
            Log.w(TAG, "Firebase not configured (app/google-services.json missing): push disabled");
            return;
        }

        try {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();

            // Broadcast pushes are sent to the topic "all".
            messaging.subscribeToTopic("all");

            // The listener fires later and on its own schedule; the token can arrive before or
            // after a page finishes, so both paths call deliverTokenToPage.
            messaging.getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful() || task.getResult() == null) {
                    Log.w(TAG, "FCM token not available", task.getException());
                    return;
                }

                // A fresh token replaces the saved one and is stored for the next launch.
                fcmToken = task.getResult();
                NotificationHelper.saveToken(this, fcmToken);

                Log.d(TAG, "FCM token received");

                // Automatically give the token to a trusted page that is already open.
                deliverTokenToPage();
            });
        } catch (Exception e) {
            // Never break WebView, splash, or demo due to unavailable push services.
            Log.w(TAG, "FCM setup failed", e);
        }
    }

    private void deliverTokenToPage() {
        String token = fcmToken;
        // Called from both onPageFinished and the token listener; whichever comes last delivers
        // it.
        if (webView == null || token == null || token.isEmpty()) return;
        if (!isOwnHost(currentPageHost)) return; // never hand the token to foreign pages
        // JSONObject.quote makes the token safe inside JavaScript.
        String js = "(function(){try{if(typeof window.onCymeLioAppToken==='function'){"
                + "window.onCymeLioAppToken(" + JSONObject.quote(token) + ",'android');}"
                + "}catch(e){}})();";
        // The page receives the token only if it defines window.onCymeLioAppToken; otherwise the
        // script does nothing.
        webView.evaluateJavascript(js, null);
    }

    private void requestNotificationPermissionIfNeeded() {
        // Runtime notification permission exists only from API 33; it is also skipped when
        // Firebase is not configured or was already asked in this activity instance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || notificationPermissionAsked || FirebaseApp.getApps(this).isEmpty()) return;
        if (!hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            // Set before launching, so a second finishSplash-like path cannot prompt twice.
            notificationPermissionAsked = true;
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    // ------------------------------------------------------------ file viewer

    /** Opens a file-host URL inside FileViewerActivity. */
    private void openViewer(Uri workersUri) {
        Intent intent = new Intent(this, FileViewerActivity.class);
        intent.putExtra("url",
                workersUri.buildUpon().scheme("https").build().toString());
        // If the viewer cannot start, the original URI opens outside instead.
        try {
            startActivity(intent);
        } catch (Exception e) {
            // Fall back to opening the link externally.
            openExternal(workersUri);
        }
    }

    // ------------------------------------------------------- pull-to-refresh JS

    /** Injects the pull-permission helper for own-domain pages. Runs once per
        page (window.__vsPull guard) so listeners never stack. */
    private void injectPullHelper() {
        if (webView == null || !isOwnHost(currentPageHost)) return;
        // up() walks from the touched element through its ancestors and the document scroller; any
        // positive scrollTop means the page is not at its top. busy() blocks on focused text
        // fields, a pp-noscroll root class or a visible modal. upd() calls the bridge only when
        // the answer changes.
        String js =
                "(function(){"
                + "try{"
                + "if(window.__vsPull||!window.CymeLioAndroid||!window.CymeLioAndroid.setPullAllowed)return;"
                + "window.__vsPull=1;"
                + "var A=window.CymeLioAndroid,last=null;"
                + "function up(el){for(var e=el;e&&e.nodeType===1;e=e.parentElement){if(e.scrollTop>0)return true;}"
                + "var s=document.scrollingElement;"
                + "return !!((s&&s.scrollTop>0)||(document.body&&document.body.scrollTop>0)||window.pageYOffset>0);}"
                // Focused inputs and open modals block the native refresh gesture.
                + "function busy(){"
                + "var a=document.activeElement;"
                + "if(a&&(a.isContentEditable||/^(INPUT|TEXTAREA|SELECT)$/.test(a.tagName)))return true;"
                + "if(document.documentElement.classList.contains('pp-noscroll'))return true;"
                + "var m=document.querySelectorAll('.pp-modal,.pp-dlg,#pp-lk');"
                + "for(var i=0;i<m.length;i++){var r=m[i].getBoundingClientRect();"
                + "if(!m[i].hidden&&r.width>0&&r.height>0&&getComputedStyle(m[i]).display!=='none'&&getComputedStyle(m[i]).visibility!=='hidden')return true;}"
                + "return false;}"
                + "function upd(t){var ok=!busy()&&!up(t||document.body);if(ok!==last){last=ok;A.setPullAllowed(ok);}}"
                + "document.addEventListener('touchstart',function(e){upd(e.target);},{capture:true,passive:true});"
                + "document.addEventListener('scroll',function(e){upd(e.target&&e.target.nodeType===1?e.target:null);},{capture:true,passive:true});"
                + "upd(null);"
                + "}catch(e){}"
                + "})();";
        webView.evaluateJavascript(js, null);
    }

    /** Gives trusted own-domain pages a save bridge for downloads that the
        WebView cannot turn into DownloadManager requests: blob/data URLs.
        Blobs from createObjectURL are kept for two minutes so they can be read
        back; blob/data anchor clicks (real or via click()) go to the native save. */
    private void injectDownloadPolyfill() {
        if (webView == null || !isOwnHost(currentPageHost)) return;
        // Wraps URL.createObjectURL to remember each Blob for 120,000 ms. save() sends data URLs
        // straight to the bridge, reads a remembered blob through FileReader into a data URL, or
        // else fetches the blob URL; a failed fetch sends "" and the native side shows the failure
        // toast. The capture-phase click listener and the patched click() both catch blob/data
        // anchors before the WebView sees them.
        String js =
                "(function(){"
                + "try{"
                + "if(window.__vsSave||!window.CymeLioAndroid||!window.CymeLioAndroid.saveFile)return;"
                + "var A=window.CymeLioAndroid,keep={},mk=URL.createObjectURL;"
                + "URL.createObjectURL=function(o){var u=mk.apply(URL,arguments);"
                + "try{if(o instanceof Blob){keep[u]=o;setTimeout(function(){delete keep[u];},120000);}}catch(e){}"
                + "return u;};"
                + "function give(b,n){var r=new FileReader();r.onloadend=function(){"
                + "A.saveFile(String(r.result||''),String(n||''));};r.readAsDataURL(b);}"
                + "function save(h,n){h=String(h||'');"
                + "if(/^data:/i.test(h)){A.saveFile(h,String(n||''));return;}"
                + "if(keep[h]){give(keep[h],n);return;}"
                + "fetch(h).then(function(x){return x.blob();}).then(function(b){give(b,n);})"
                + ".catch(function(){A.saveFile('',String(n||''));});}"
                + "window.__vsSave=save;"
                + "function mine(a){return !!(a&&a.href&&/^(blob|data):/i.test(a.href));}"
                // Programmatic anchor.click() on blob/data links.
                + "var ck=HTMLAnchorElement.prototype.click;"
                + "HTMLAnchorElement.prototype.click=function(){"
                + "if(mine(this)){save(this.href,this.getAttribute('download')||'');return;}"
                + "return ck.apply(this,arguments);};"
                + "document.addEventListener('click',function(e){"
                + "var a=e.target&&e.target.closest?e.target.closest('a'):null;"
                + "if(mine(a)){e.preventDefault();e.stopPropagation();"
                + "save(a.href,a.getAttribute('download')||'');}"
                + "},true);"
                + "}catch(e){}"
                + "})();";
        webView.evaluateJavascript(js, null);
    }

    /** Makes navigator.share({title,text,url}) native for own-domain pages. */
    private void injectSharePolyfill() {
        if (webView == null || !isOwnHost(currentPageHost)) return;
        // Installed only when the WebView lacks navigator.share. The promise resolves at once
        // whatever the user does in the share dialog, and canShare always reports true.
        String js =
                "(function(){"
                + "try{"
                + "if(!navigator.share&&window.CymeLioAndroid&&window.CymeLioAndroid.share){"
                + "navigator.share=function(d){d=d||{};window.CymeLioAndroid.share("
                + "String(d.title||''),String(d.text||''),String(d.url||''));return Promise.resolve();};"
                + "navigator.canShare=function(){return true;};"
                + "}"
                + "}catch(e){}"
                + "})();";
        webView.evaluateJavascript(js, null);
    }

    /** Sends a cleaned share payload to Android's native share dialog. */
    private void shareText(String title, String text, String url) {
        StringBuilder body = new StringBuilder();
        if (text != null && !text.trim().isEmpty()) body.append(text.trim());
        if (url != null && !url.trim().isEmpty()) {
            if (body.length() > 0) body.append('\n');
            body.append(url.trim());
        }
        // With no text and no URL nothing is shown and nothing is reported back.
        if (body.length() == 0) return;

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (title != null && !title.trim().isEmpty()) {
            send.putExtra(Intent.EXTRA_SUBJECT, title.trim());
        }
        send.putExtra(Intent.EXTRA_TEXT, body.toString());

        try {
            startActivity(Intent.createChooser(send, getString(R.string.share_title)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
        }
    }

    // --------------------------------------------- camera + microphone (WebRTC)

    /**
     * Only trusted own-domain origins can ever receive WebView media capture.
     * Android's matching system permission must then be granted by the user.
     */
    private void handleWebPermissionRequest(PermissionRequest request) {
        if (request == null) return;
        Uri origin = request.getOrigin();
        // A request without an origin has a null host, which isOwnHost rejects.
        String host = origin == null ? null : lower(origin.getHost());
        if (demoExpired || !isOwnHost(host)) {
            request.deny();
            return;
        }
        List<String> systemPermissions = new ArrayList<>();
        // Collects only the Android permissions still missing, each at most once; other web
        // resource types add nothing.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && !hasPermission(Manifest.permission.CAMERA)
                    && !systemPermissions.contains(Manifest.permission.CAMERA)) {
                systemPermissions.add(Manifest.permission.CAMERA);
            }
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && !hasPermission(Manifest.permission.RECORD_AUDIO)
                    && !systemPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
                systemPermissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        // Everything needed is already granted, so no dialog is shown.
        if (systemPermissions.isEmpty()) {
            grantWebPermission(request);
            return;
        }
        // Only one request can wait for the system dialog; an older one is denied rather than left
        // hanging.
        if (pendingPermissionRequest != null) pendingPermissionRequest.deny();
        pendingPermissionRequest = request;
        webPermissionLauncher.launch(systemPermissions.toArray(new String[0]));
    }

    private void grantWebPermission(PermissionRequest request) {
        List<String> granted = new ArrayList<>();
        // Grants only video and audio capture whose Android permission is now held; any other
        // requested resource is left out.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && hasPermission(Manifest.permission.CAMERA)) {
                granted.add(resource);
            }
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && hasPermission(Manifest.permission.RECORD_AUDIO)) {
                granted.add(resource);
            }
        }
        // A request ends up denied when nothing could be granted, e.g. audio asked but microphone
        // refused.
        if (granted.isEmpty()) request.deny();
        else request.grant(granted.toArray(new String[0]));
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    // --------------------------------------------------------------- uploads

    /** Opens the page's file chooser, adding camera capture options when the
        camera permission is granted and the accepted types allow it. */
    private void openFileChooser(WebChromeClient.FileChooserParams params) {
        try {
            // createIntent builds a content picker from the page's accept types.
            Intent contentIntent = params.createIntent();
            if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            List<Intent> cameraIntents = new ArrayList<>();
            // Cleared each time, so capturedCameraUri never returns a file from an earlier
            // chooser.
            cameraPhotoFile = null;
            cameraVideoFile = null;
            // Camera options are added only with camera hardware and a granted camera permission;
            // otherwise the picker alone is shown.
            if (hasCameraHardware()
                    && hasPermission(Manifest.permission.CAMERA)) {
                if (acceptsMime(params, "image/")) {
                    cameraPhotoFile = newCameraFile(".jpg");
                    Intent photo = cameraIntent(
                            MediaStore.ACTION_IMAGE_CAPTURE, cameraPhotoFile);
                    if (photo != null) cameraIntents.add(photo);
                }
                if (acceptsMime(params, "video/")) {
                    cameraVideoFile = newCameraFile(".mp4");
                    Intent video = cameraIntent(
                            MediaStore.ACTION_VIDEO_CAPTURE, cameraVideoFile);
                    if (video != null) cameraIntents.add(video);
                }
            }
            // The picker stays the main target and the camera intents become extra entries in the
            // same chooser.
            Intent chooser = Intent.createChooser(contentIntent,
                    getString(R.string.file_chooser_title));
            if (!cameraIntents.isEmpty()) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        cameraIntents.toArray(new Intent[0]));
            }
            // The result arrives in fileChooserLauncher.
            fileChooserLauncher.launch(chooser);
        } catch (Exception e) {
            // The callback MUST always be answered, or the WebView stays busy.
            ValueCallback<Uri[]> callback = filePathCallback;
            filePathCallback = null;
            if (callback != null) callback.onReceiveValue(null);
            Toast.makeText(this, R.string.file_chooser_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean acceptsMime(WebChromeClient.FileChooserParams params, String prefix) {
        String[] accept = params.getAcceptTypes();
        if (accept == null || accept.length == 0) return true; // no filter = everything
        boolean hasFilter = false;
        for (String type : accept) {
            if (type == null) continue;
            // Some pages send a single comma-separated string here instead of
            // several array items — split before matching.
            for (String one : type.split(",")) {
                String t = one.trim().toLowerCase(Locale.ROOT);
                if (t.isEmpty()) continue;
                hasFilter = true;
                if (t.equals("*/*") || t.startsWith(prefix)) return true;
                // Extension-style entries (e.g. ".jpg,.png").
                if (prefix.equals("image/") && t.matches("\\.(jpe?g|png|gif|webp|heic|bmp)")) return true;
                if (prefix.equals("video/") && t.matches("\\.(mp4|mov|3gp|webm|mkv)")) return true;
            }
        }
        // Reaching here with real filters means none matched; only blank entries leave everything
        // accepted.
        return !hasFilter;
    }

    private boolean hasCameraHardware() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    private void cleanOldCameraFiles() {
        // listFiles returns null when the folder does not exist yet, such as before the first
        // upload.
        File[] old = new File(getCacheDir(), "camera").listFiles();
        if (old == null) return;
        // Files newer than 24 hours are kept, so a capture that is still being uploaded is not
        // removed; failed deletes are ignored.
        long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File file : old) {
            if (file.lastModified() < cutoff) file.delete();
        }
    }

    private File newCameraFile(String extension) {
        try {
            File dir = new File(getCacheDir(), "camera");
            // A folder that cannot be created gives null, and cameraIntent then skips that option.
            if (!dir.exists() && !dir.mkdirs()) return null;
            // Only a path is chosen here, e.g. "upload_<millis>.jpg"; the file exists only after
            // the camera app writes it.
            return new File(dir, "upload_" + System.currentTimeMillis() + extension);
        } catch (Exception e) {
            return null;
        }
    }

    private Intent cameraIntent(String action, File output) {
        if (output == null) return null;
        try {
            // The authority has to match the FileProvider declared for the package, or
            // getUriForFile throws and the option is skipped.
            Uri uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", output);
            Intent intent = new Intent(action);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write to the cache file through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        } catch (Exception e) {
            return null;
        }
    }

    private Uri capturedCameraUri() {
        // The photo is checked before the video; a file appears and has bytes only after a camera
        // app actually wrote to it.
        for (File file : new File[]{cameraPhotoFile, cameraVideoFile}) {
            // Missing or empty files are skipped, so a cancelled capture gives no URI.
            if (file != null && file.exists() && file.length() > 0) {
                try {
                    return FileProvider.getUriForFile(this,
                            getPackageName() + ".fileprovider", file);
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- downloads

    private void handleDownload(String url, String userAgent,
                                String contentDisposition, String mimeType) {
        // Downloads are dropped without notice once the demo has expired.
        if (demoExpired) return;
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, R.string.download_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // Never hand blob/data URLs to a generic app.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            // Blob and data URLs from a foreign page are refused outright, because the save bridge
            // serves own pages only.
            if (webView == null || !isOwnHost(currentPageHost)) {
                Toast.makeText(this, R.string.download_blob_unsupported, Toast.LENGTH_LONG).show();
                return;
            }
            // Injecting again is harmless: the script returns early once window.__vsSave exists.
            injectDownloadPolyfill();
            // The guessed name is passed along, and JSONObject.quote escapes both strings for the
            // script.
            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            webView.evaluateJavascript(
                    "(function(){try{if(window.__vsSave){window.__vsSave("
                            + JSONObject.quote(url) + "," + JSONObject.quote(name) + ");}}catch(e){}})();",
                    null);
            return;
        }
        PendingDownload download =
                new PendingDownload(url, userAgent, contentDisposition, mimeType);
        // API 28 and below need WRITE_EXTERNAL_STORAGE to write to the public Downloads folder.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pendingDownload = download;
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        // From API 29 DownloadManager can write to public Downloads without that permission.
        startDownload(this, download);
    }

    /** Also used by FileViewerActivity for its download action. */
    static void startDownload(Context context, PendingDownload download) {
        try {
            String fileName = URLUtil.guessFileName(
                    download.url, download.contentDisposition, download.mimeType);
            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(download.url));
            request.setTitle(fileName);
            request.setDescription("Downloading " + fileName);
            if (download.mimeType != null && !download.mimeType.trim().isEmpty()) {
                request.setMimeType(download.mimeType);
            }
            if (download.userAgent != null && !download.userAgent.trim().isEmpty()) {
                request.addRequestHeader("User-Agent", download.userAgent);
            }
            // Reuse the WebView's session cookies for authenticated downloads.
            String cookies = CookieManager.getInstance().getCookie(download.url);
            if (cookies != null && !cookies.trim().isEmpty()) {
                request.addRequestHeader("Cookie", cookies);
            }
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saved straight into public Downloads under the guessed name; the notification stays
            // after completion.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager manager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) {
                Toast.makeText(context, R.string.download_service_unavailable, Toast.LENGTH_SHORT).show();
                return;
            }
            manager.enqueue(request);
            Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any setup failure, for instance a URL that DownloadManager.Request rejects, ends in
            // one failure toast.
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show();
        }
    }

    // ----------------------------------------------------------- data url saves

    private static final int MAX_SAVE_BYTES = 25 * 1024 * 1024;

    /**
     * Saves a data: URL from the JS bridge to public Downloads/CymeLio.
     * Called on a worker thread (WebView bridge calls are off the UI thread).
     */
    private void saveDataUrl(String dataUrl, String fileName) {
        // The first comma splits the header from the payload; no comma, a null value or a non-data
        // URL is rejected.
        int comma = dataUrl == null ? -1 : dataUrl.indexOf(',');
        if (dataUrl == null || !dataUrl.startsWith("data:") || comma < 0) {
            toastOnUi(R.string.download_failed);
            return;
        }
        // Base64 is about 4/3 the decoded size; refuse decoding clear overflows.
        if (dataUrl.length() * 3L / 4L > MAX_SAVE_BYTES) {
            toastOnUi(R.string.download_too_big);
            return;
        }
        // Example: "data:image/png;base64,AAAA" gives meta "image/png;base64" and MIME
        // "image/png"; a bare "data:,x" falls back to application/octet-stream.
        String meta = dataUrl.substring(5, comma);
        String mime = meta.split(";")[0].trim();
        if (mime.isEmpty()) mime = "application/octet-stream";
        byte[] bytes;
        try {
            String payload = dataUrl.substring(comma + 1);
            // Base64 payloads are decoded as such; anything else is treated as percent-encoded
            // text and stored as UTF-8.
            if (lower(meta).contains(";base64")) {
                bytes = Base64.decode(payload, Base64.DEFAULT);
            } else {
                // Example: "hello%20world" is stored as the 11 bytes of "hello world".
                bytes = Uri.decode(payload).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            toastOnUi(R.string.download_failed);
            return;
        }
        // The page-supplied name is sanitized before any file is created.
        String name = safeFileName(fileName, mime);
        String finalMime = mime;
        // The launcher and pendingSave belong to the UI thread, so parking happens there; the
        // decoded bytes wait in memory until the answer.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Park the file and ask exactly like a normal download would.
            runOnUiThread(() -> {
                pendingSave = new PendingSave(name, finalMime, bytes);
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            });
            return;
        }
        // Writes on the calling bridge thread, which keeps file I/O off the UI thread.
        writeToDownloads(name, finalMime, bytes);
    }

    private void writeToDownloads(String name, String mime, byte[] bytes) {
        try {
            String savedName = name;
            // From API 29 the file goes through MediaStore into Downloads/CymeLio without any
            // storage permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/CymeLio");
                // IS_PENDING hides a half-written file from other apps' scans
                // until the stream is closed and the flag is cleared.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // Returns null when the row cannot be created, which is turned into an IOException
                // and the failure toast.
                Uri item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // The IOException leads to the catch below, which logs and shows the failure
                // toast.
                if (item == null) throw new IOException("MediaStore insert failed");
                try (OutputStream out = resolver.openOutputStream(item)) {
                    if (out == null) throw new IOException("No output stream");
                    out.write(bytes);
                }
                // Cleared so the update changes only the pending flag, publishing the finished
                // file.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(item, values, null, null);
            } else {
                // Before API 29 the file is written directly, which is why the storage permission
                // is requested first.
                File dir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "CymeLio");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                // Avoids overwriting an existing file; the toast shows the name actually used.
                File file = uniqueFile(dir, name);
                savedName = file.getName();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
                // Scanning makes the new file appear in other apps that read media.
                MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()},
                        new String[]{mime}, null);
            }
            String shown = savedName;
            runOnUiThread(() -> Toast.makeText(
                    this, getString(R.string.download_saved, shown), Toast.LENGTH_LONG).show());
        } catch (Exception e) {
            Log.w(TAG, "Saving " + name + " failed", e);
            toastOnUi(R.string.download_failed);
        }
    }

    private static String safeFileName(String name, String mime) {
        // Replaces path separators, reserved characters and control characters: "a/b:c.txt"
        // becomes "a_b_c.txt".
        String n = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (n.startsWith(".")) n = n.substring(1);
        // Keeps the last 120 characters, so a 200-character name loses its first 80.
        if (n.length() > 120) n = n.substring(n.length() - 120); // keep the extension
        // A name left empty becomes "CymeLio-file" plus the extension known for the MIME type,
        // if any.
        if (n.isEmpty()) {
            // Example: an empty name with "image/png" gives "CymeLio-file.png"; an unknown MIME
            // gives plain "CymeLio-file".
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            n = "CymeLio-file" + (ext != null ? "." + ext : "");
        }
        return n;
    }

    /**
     * Picks a name that does not exist yet in the folder, in the style of numbered copies.
     */
    private static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        if (!file.exists()) return file;
        // dot > 0 keeps a name like "archive" whole and splits "report.pdf" into "report" and
        // ".pdf".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Example: with "report.pdf" taken, "report (1).pdf" is tried next, then "report (2).pdf",
        // and so on up to 999.
        for (int i = 1; i < 1000; i++) {
            file = new File(dir, base + " (" + i + ")" + ext);
            if (!file.exists()) return file;
        }
        // After 999 taken copies a millisecond timestamp is used, e.g. "report 1700000000000.pdf".
        return new File(dir, base + " " + System.currentTimeMillis() + ext);
    }

    private void toastOnUi(int messageRes) {
        // Callable from any thread, because bridge calls arrive off the UI thread.
        runOnUiThread(() -> Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show());
    }

    // --------------------------------------------------------------- fullscreen

    private void exitFullscreenVideo() {
        if (fullscreenView == null) return;
        // Only acts while fullscreen; the callback is answered last, after layout and bars are
        // restored.
        fullscreenContainer.removeView(fullscreenView);
        fullscreenView = null;
        fullscreenContainer.setVisibility(View.GONE);
        // An offline screen that came up during the video keeps the WebView hidden.
        if (offlineScreen.getVisibility() != View.VISIBLE) {
            swipeRefresh.setVisibility(View.VISIBLE);
        }
        // Restores the orientation request saved in onShowCustomView.
        setRequestedOrientation(previousOrientation);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Brings back the bars hidden for the video, then re-applies the icon contrast.
        controller.show(WindowInsetsCompat.Type.systemBars());
        applySystemBarAppearance();
        // Re-running the inset listener restores the padding it zeroed while fullscreen.
        ViewCompat.requestApplyInsets(rootView);
        // Cleared after use so it is never called twice; onHideCustomView also ends here.
        if (fullscreenCallback != null) {
            fullscreenCallback.onCustomViewHidden();
            fullscreenCallback = null;
        }
    }

    // ------------------------------------------------------------------ back

    private void setupBackButton() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Order matters: fullscreen is left first, then history is used only when the
                // WebView itself is showing.
                if (fullscreenView != null) {
                    exitFullscreenVideo();
                } else if (offlineScreen.getVisibility() != View.VISIBLE
                        && splashOverlay.getVisibility() != View.VISIBLE
                        && expiredScreen.getVisibility() != View.VISIBLE
                        && webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // With no page history left, or an overlay screen up, back asks before leaving
                    // instead of closing at once.
                    showExitDialog();
                }
            }
        });
    }

    private void showExitDialog() {
        // A dialog already showing is reused rather than stacked.
        if (exitDialog != null && exitDialog.isShowing()) return;
        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit_yes, (dialog, which) -> finish())
                .setNegativeButton(R.string.exit_no, null)
                .create();
        exitDialog.show();
    }

    // ------------------------------------------------------------- lifecycle

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the page history so onCreate can restore it after recreation instead of reloading
        // the start URL.
        if (webView != null) webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // The demo timer is dropped while paused; onResume re-arms it through checkDemo.
        handler.removeCallbacks(demoCheck);
        if (webView != null) webView.onPause();
        CookieManager.getInstance().flush(); // sessions survive app death
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView's timers and media, which onPause paused.
        if (webView != null) webView.onResume();
        applySystemBarAppearance(); // theme/bar changes while paused must re-apply
        // Checked on each return, so a demo that ran out while paused locks at once.
        if (checkDemo()) return;
        // Catches up on network state on return, which can retry a failed or parked load.
        onNetworkChanged();
    }

    @Override
    protected void onDestroy() {
        // Clears every pending runnable, including the splash, offline and demo timers, so none
        // runs after destroy.
        handler.removeCallbacksAndMessages(null);
        if (exitDialog != null && exitDialog.isShowing()) exitDialog.dismiss();
        // Unregistering can throw if registration never succeeded; that is ignored.
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
            networkCallback = null;
        }
        releaseSplashPlayer();
        if (fullscreenView != null) exitFullscreenVideo();
        // Pending web callbacks are answered or denied so the page is not left waiting.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        // A waiting media request is denied rather than dropped.
        if (pendingPermissionRequest != null) {
            pendingPermissionRequest.deny();
            pendingPermissionRequest = null;
        }
        pendingDownload = null;
        pendingSave = null;
        if (webView != null) {
            webView.stopLoading();
            ViewGroup parent = (ViewGroup) webView.getParent();
            // The WebView is detached from its parent before destroy, the usual teardown order.
            if (parent != null) parent.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private String readAppVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Falls back to "1" when the version name is missing or the package cannot be found.
            return info.versionName != null ? info.versionName : "1";
        } catch (PackageManager.NameNotFoundException e) {
            return "1";
        }
    }

    // ---------------------------------------------------------- client classes

    private final class VaultWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true blocks every navigation while the expired screen is shown.
            if (demoExpired) return true; // no navigation on the expired screen
            // isForMainFrame lets handleUrl leave subframe loads to the WebView.
            return handleUrl(request.getUrl(), request.isForMainFrame());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new load starts clean; onReceivedError sets the flag again if the main frame
            // fails.
            mainFrameFailed = false;
            pullAllowed = false; // reset until the page explicitly allows
            // Updated at start as well as at finish, so bridge checks during the load already see
            // the new page's host.
            currentPageHost = hostOf(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Stops the pull spinner whether the load worked or not.
            swipeRefresh.setRefreshing(false);
            // Read again at finish because redirects can change the host after onPageStarted.
            currentPageHost = hostOf(url);
            // Scripts and the token go only to pages whose main frame loaded without error.
            if (!mainFrameFailed) {
                pageLoadedOnce = true; // first page ready: splash may reveal now
                hideErrorScreen();
                deliverTokenToPage(); // no-op without a token
                injectSharePolyfill();
                injectDownloadPolyfill();
                injectPullHelper();
            }
            // Also runs after failures; maybeFinishSplash accepts mainFrameFailed as ready
            // content.
            maybeFinishSplash(); // covers error pages too (needs no real page)
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Subresource and subframe errors are ignored; only a main-frame failure replaces the
            // page.
            if (request != null && request.isForMainFrame()) {
                mainFrameFailed = true;
                // A failure while the network is still up is a server/page
                // problem; a failure during a drop keeps the friendly offline copy.
                showErrorScreen(hasNetwork());
            }
        }
    }

    /**
     * JavaScript bridge exposed as window.CymeLioAndroid. Token, share, save
     * and pull-to-refresh calls only act for own-domain pages.
     * getFcmToken() returns "" (never null) when no token is available,
     * so website JavaScript must check for an empty string before using it.
     */
    public final class VaultJsBridge {

        /** Stable value for website detection: Android WebView. */
        @JavascriptInterface
        public String getPlatform() { return "android"; }

        /** Native app version name. */
        @JavascriptInterface
        public String getAppVersion() { return appVersion; }

        @JavascriptInterface
        public String getFcmToken() {
            String token = fcmToken;
            // Returns "" rather than null, and "" whenever the current page is not on an own
            // domain. Bridge calls are re-checked at call time because a WebView without origin
            // rules exposes the interface to every page it loads.
            return token != null && isOwnHost(currentPageHost) ? token : "";
        }

        /** Native save for data URLs sent by the injected window.__vsSave helper,
            which reads blob URLs back into data URLs first. */
        @JavascriptInterface
        public void saveFile(String dataUrl, String fileName) {
            // Runs on the bridge thread, so saveDataUrl decodes and writes off the UI thread.
            if (!isOwnHost(currentPageHost)) return;
            // Non-data input ends in the failure toast inside saveDataUrl.
            saveDataUrl(dataUrl, fileName);
        }

        /** Opens the native share dialog for own-domain pages. */
        @JavascriptInterface
        public void share(String title, String text, String url) {
            if (!isOwnHost(currentPageHost)) return;
            // Starting the chooser activity has to happen on the UI thread, while bridge calls
            // arrive on another thread.
            runOnUiThread(() -> shareText(title, text, url));
        }

        /** Website-controlled permission for its own page's pull-to-refresh. */
        @JavascriptInterface
        public void setPullAllowed(boolean allowed) {
            // Re-check at call time: bridge calls arrive off the UI thread.
            pullAllowed = allowed && isOwnHost(currentPageHost);
        }
    }

    private final class VaultChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar hides at 100 and is shown with the current value below that.
            if (newProgress >= 100) {
                pageProgress.setVisibility(View.GONE);
            } else {
                pageProgress.setVisibility(View.VISIBLE);
                pageProgress.setProgress(newProgress);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                         FileChooserParams fileChooserParams) {
            // A new chooser answers any earlier unanswered one with null first, keeping the
            // one-answer rule.
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            // After expiry the request is refused at once but still answered.
            if (demoExpired) {
                filePathCallback = null;
                callback.onReceiveValue(null);
                return true;
            }
            filePathCallback = callback;
            // The camera question matters only when images or video are acceptable.
            boolean wantsCamera = acceptsMime(fileChooserParams, "image/")
                    || acceptsMime(fileChooserParams, "video/");
            // Opens at once when no camera is wanted, none exists or permission is already held;
            // otherwise the permission is asked first and the chooser opens in its result.
            if (!wantsCamera || !hasCameraHardware()
                    || hasPermission(Manifest.permission.CAMERA)) {
                MainActivity.this.openFileChooser(fileChooserParams);
            } else {
                pendingChooserParams = fileChooserParams;
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            }
            // true tells the WebView this activity owns the callback and will answer it.
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Moved to the UI thread, since it may start the permission dialog and touch shared
            // fields.
            runOnUiThread(() -> handleWebPermissionRequest(request));
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // A request the page withdrew is forgotten so it is not granted later.
            if (pendingPermissionRequest == request) pendingPermissionRequest = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second fullscreen request while one is shown, or any after expiry, is refused at
            // once through its callback.
            if (fullscreenView != null || demoExpired) {
                callback.onCustomViewHidden();
                return;
            }
            // Saved so exitFullscreenVideo can restore it.
            previousOrientation = getRequestedOrientation();
            fullscreenView = view;
            fullscreenCallback = callback;
            fullscreenContainer.removeAllViews();
            fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fullscreenContainer.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.GONE);
            // Forces landscape, following the sensor, for the video.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            // Bars stay hidden, and a swipe shows them only briefly.
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
            ViewCompat.requestApplyInsets(rootView);
        }

        @Override
        public void onHideCustomView() {
            exitFullscreenVideo();
        }
    }

    // ---------------------------------------------------------------- models

    static final class PendingDownload {
        /**
         * Plain value holder; FileViewerActivity builds these too and passes them to
         * startDownload.
         */
        final String url;
        final String userAgent;
        final String contentDisposition;
        final String mimeType;

        PendingDownload(String url, String userAgent,
                        String contentDisposition, String mimeType) {
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimeType = mimeType;
        }
    }

    /** A pre-API29 save parked while the storage permission is requested. */
    private static final class PendingSave {
        final String name;
        final String mime;
        final byte[] bytes;

        /**
         * The decoded bytes stay in memory only until the permission answer arrives.
         */
        PendingSave(String name, String mime, byte[] bytes) {
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
        }
    }
}
