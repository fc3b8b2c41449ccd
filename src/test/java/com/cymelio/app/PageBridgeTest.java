/*
 * Exercises what a page can ask of the app through the WebView's download listener, its chrome
 * client and the CymeLioAndroid JavaScript bridge: downloads through DownloadManager or
 * MediaStore, file uploads, camera and microphone grants, and sharing. Before each test the
 * activity is launched online and onPageStarted is fired for an own page, because the bridge and
 * permission checks judge by the page last started; calls to open with a foreign URL show the same
 * requests refused. The last test reaches static helpers of MainActivity by name through
 * TestSupport.call to pin their rules for accept types, file names, unique files and host
 * matching.
 */
package com.cymelio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Downloads, uploads, camera and microphone, and sharing, as pages ask for them. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    /**
     * An own-host page, so bridge calls made after setup count as coming from the app's site.
     */
    private static final String PAGE = "https://app-home.example/p/files.html";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private MainActivity.VaultJsBridge bridge;

    @Before
    public void launchOnAnOwnPage() {
        TestSupport.setOnline(true);
        activity = TestSupport.launch(null).get();
        webView = TestSupport.webView(activity);
        web = shadowOf(webView);
        bridge = (MainActivity.VaultJsBridge) web.getJavascriptInterface("CymeLioAndroid");
        open(PAGE);
    }

    /**
     * Only onPageStarted is fired, which is enough to change the page that the bridge and the
     * clients judge by.
     */
    private void open(String page) {
        web.getWebViewClient().onPageStarted(webView, page, null);
    }

    /**
     * Reads the newest toast, so each assertion sees the message left by the call just made.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void httpsDownloadGoesToDownloadManagerWithSession() {
        String url = "https://app-home.example/files/report.pdf";
        // The cookie set for this URL must come back as a Cookie header, and the listener's user
        // agent as User-Agent, so the download carries the page's session.
        CookieManager.getInstance().setCookie(url, "sid=42");
        web.getDownloadListener().onDownloadStart(url, "AgentUA", null, "application/pdf", 10L);
        DownloadManager.Request request =
                shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("User-Agent", "AgentUA")));
        assertTrue(headers.contains(Pair.create("Cookie", "sid=42")));
        assertEquals(activity.getString(R.string.download_started), toast());
    }

    @Test
    public void blobAndDataDownloads() throws Exception {
        // From a foreign page, a blob download and a data URL save are both refused with the same
        // message.
        open("https://other.example/");
        web.getDownloadListener().onDownloadStart("blob:https://other.example/1", "UA", null, null, 0L);
        assertEquals(activity.getString(R.string.download_blob_unsupported), toast());
        bridge.saveFile("data:text/plain;base64,SGk=", "foreign.txt");
        assertEquals(activity.getString(R.string.download_blob_unsupported), toast());

        open(PAGE);
        // The slash in the name becomes an underscore, giving notes_today.txt, and the bytes are
        // written to MediaStore Downloads under a CymeLio folder.
        bridge.saveFile("data:text/plain;base64,SGVsbG8=", "notes/today.txt");
        assertEquals(activity.getString(R.string.download_saved, "notes_today.txt"), toast());
        ContentResolver resolver = activity.getContentResolver();
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // The row's RELATIVE_PATH shows where the file went, and the content URI built from its
        // _ID lets the test read the bytes back as Hello.
        try (Cursor row = resolver.query(downloads, new String[]{BaseColumns._ID,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(1).startsWith("Download/CymeLio"));
            try (InputStream in = resolver.openInputStream(
                    ContentUris.withAppendedId(downloads, row.getLong(0)))) {
                assertEquals("Hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        // About 34 MiB of base64 text is refused with download_too_big, while a data URL with no
        // comma before its payload gets download_failed.
        bridge.saveFile("data:;base64," + "A".repeat(34 * 1024 * 1024), "big.bin");
        assertEquals(activity.getString(R.string.download_too_big), toast());
        bridge.saveFile("data:text/plain;base64", "bad.txt");
        assertEquals(activity.getString(R.string.download_failed), toast());
    }

    /** The chooser parameters that the WebView would hand over for a file input. */
    private static WebChromeClient.FileChooserParams chooser(int mode, String... accept) {
        // Only the mode and the accept types vary; createIntent gives a plain GET_CONTENT for any
        // type.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
        };
    }

    @Test
    public void uploadsAnswerThePage() {
        ShadowActivity shadow = shadowOf(activity);
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        // The callback stores whatever the page is answered with, so picked shows both a chosen
        // array and a null answer.
        ValueCallback<Uri[]> callback = picked::set;
        web.getWebChromeClient().onShowFileChooser(webView, callback,
                chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "application/pdf"));
        // The app starts a chooser for a result, and in multiple mode the wrapped intent carries
        // EXTRA_ALLOW_MULTIPLE set to true.
        Intent launched = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, launched.getAction());
        Intent content = launched.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri file = Uri.parse("content://docs.example/a.pdf");
        // A single result in getData comes back to the page as a one-element array.
        shadow.receiveResult(launched, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get());

        // Seeded with a non-null value so that the null after the cancel proves the callback was
        // called.
        picked.set(new Uri[0]);
        web.getWebChromeClient().onShowFileChooser(webView, callback,
                chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        launched = shadow.getNextStartedActivityForResult().intent;
        // In single-open mode the extra is left off entirely rather than set to false.
        assertFalse(((Intent) launched.getParcelableExtra(Intent.EXTRA_INTENT))
                .hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        shadow.receiveResult(launched, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers the page with null.
        assertNull(picked.get());
    }

    /** A page's camera or microphone request, recording the answer. */
    private static final class PageRequest extends PermissionRequest {
        /**
         * origin and resources hold what the page asked for; granted and denied record the app's
         * answer, so a partial grant can be told apart from a denial.
         */
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Asks for camera and microphone together, then idles the main looper so that any answer
     * posted there has run before the request is read.
     */
    private PageRequest ask(String origin) {
        PageRequest request = new PageRequest(origin, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        web.getWebChromeClient().onPermissionRequest(request);
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    @Test
    public void cameraAndMicrophoneOnlyForOwnOriginsWithSystemPermission() {
        // Even with camera permission held, a foreign origin is denied outright.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(ask("https://other.example").denied);

        // For the own origin with only the camera held, the app asks the system for RECORD_AUDIO
        // alone; when that is refused, only video capture is granted.
        PageRequest request = ask("https://app-home.example");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, request.granted);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With both system permissions held, both resources are granted.
        assertEquals(2, ask("https://app-home.example").granted.length);

        // With neither held, the app asks for both, and refusing both denies the page's request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        request = ask("https://app-home.example");
        asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{
                android.content.pm.PackageManager.PERMISSION_DENIED,
                android.content.pm.PackageManager.PERMISSION_DENIED});
        assertTrue(request.denied);
    }

    @Test
    public void shareOpensSendChooserOnlyForOwnPagesWithContent() {
        // The text and the URL are joined by a newline into EXTRA_TEXT, and the title becomes
        // EXTRA_SUBJECT, on an ACTION_SEND wrapped in a chooser.
        bridge.share("Report", "See this", "https://app-home.example/p/r.html");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("See this\nhttps://app-home.example/p/r.html", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Report", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Blank text with an empty URL starts nothing, and neither does sharing from a foreign
        // page.
        bridge.share("Title only", " ", "");
        assertNull(shadowOf(activity).getNextStartedActivity());
        open("https://other.example/");
        bridge.share("Report", "See this", "https://other.example/");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rulesForAcceptTypesFileNamesAndHosts() throws Exception {
        // Each of these lists admits an image: image extensions, an image wildcard among other
        // types, any type, an empty list, and only blank or null entries.
        String[][] accepts = {{".jpg,.png"}, {"application/pdf, image/*"}, {"*/*"}, {}, {" ", null}};
        for (String[] accept : accepts) {
            assertTrue(java.util.Arrays.toString(accept),
                    (Boolean) TestSupport.call(null, "acceptsMime", chooser(0, accept), "image/"));
        }
        // A list with no image extension or image type rejects images, and .jpg does not admit
        // video.
        assertFalse((Boolean) TestSupport.call(null, "acceptsMime", chooser(0, ".pdf,text/*"), "image/"));
        assertFalse((Boolean) TestSupport.call(null, "acceptsMime", chooser(0, ".jpg"), "video/"));

        // Slashes and colons become underscores and leading dots are dropped. A 200-character stem
        // is cut so that 116 characters plus .pdf make 120 in all, even with a null type.
        assertEquals("a_b_c.pdf", TestSupport.call(null, "safeFileName", "a/b:c.pdf", "application/pdf"));
        assertEquals("notes.txt", TestSupport.call(null, "safeFileName", "..notes.txt", "text/plain"));
        String longName = "n".repeat(200) + ".pdf";
        assertEquals("n".repeat(116) + ".pdf", TestSupport.call(null, "safeFileName", longName, null));

        // uniqueFile keeps the name while it is free; with report.pdf and report (1).pdf taken it
        // moves on to report (2).pdf.
        File dir = new File(activity.getCacheDir(), "unique");
        assertTrue(dir.mkdirs());
        assertEquals("report.pdf", ((File) TestSupport.call(null, "uniqueFile", dir, "report.pdf")).getName());
        assertTrue(new File(dir, "report.pdf").createNewFile());
        assertTrue(new File(dir, "report (1).pdf").createNewFile());
        assertEquals("report (2).pdf", ((File) TestSupport.call(null, "uniqueFile", dir, "report.pdf")).getName());

        // A subdomain matches, but a host that only contains the name, or ends with it without a
        // dot before it, does not, and a null host never matches.
        assertTrue((Boolean) TestSupport.call(null, "hostMatches", "a.app-home.example", "app-home.example"));
        assertFalse((Boolean) TestSupport.call(null, "hostMatches", "app-home.example.evil.example", "app-home.example"));
        assertFalse((Boolean) TestSupport.call(null, "hostMatches", "evilapp-home.example", "app-home.example"));
        assertFalse((Boolean) TestSupport.call(null, "hostMatches", null, "app-home.example"));
    }
}
