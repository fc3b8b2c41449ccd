package com.cymelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class FileViewerTest {

    private FileViewerActivity viewer;

    /** Starts the viewer on url and waits until the fetch has answered. */
    private View open(String url) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileViewerActivity.class);
        if (url != null) intent.putExtra("url", url);
        viewer = Robolectric.buildActivity(FileViewerActivity.class, intent).setup().get();
        View root = viewer.findViewById(android.R.id.content);
        String loading = viewer.getString(R.string.viewer_loading);
        TestSupport.waitFor(() -> TestSupport.findText(root, loading) == null);
        return root;
    }

    private View serveAndOpen(int status, String type, byte[] body) throws Exception {
        HttpServer server = TestSupport.serve(status, type, body);
        try {
            return open(TestSupport.url(server, "/files/report.txt"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileLinkInMainActivityOpensViewerUnlessItAsksForDownload() {
        TestSupport.setOnline(true);
        MainActivity activity = TestSupport.launch(null).get();
        WebView webView = TestSupport.webView(activity);
        assertTrue(TestSupport.web(activity).getWebViewClient().shouldOverrideUrlLoading(webView,
                TestSupport.request("http://files-worker.example/f/a.pdf", true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://files-worker.example/f/a.pdf", started.getStringExtra("url"));

        assertFalse(TestSupport.web(activity).getWebViewClient().shouldOverrideUrlLoading(webView,
                TestSupport.request("https://files-worker.example/f/a.pdf?download=1", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp")
    public void barShowsItsWordsAndSitsBelowTheStatusBar() throws Exception {
        ViewGroup root = (ViewGroup) ((ViewGroup) serveAndOpen(200, "text/plain", new byte[]{65}))
                .getChildAt(0);
        View bar = root.getChildAt(0);
        for (int word : new int[]{R.string.viewer_open_with, R.string.viewer_download,
                R.string.viewer_back}) {
            assertNotNull(TestSupport.findText(bar, viewer.getString(word)));
        }
        viewer.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 60, 0, 0)).build());
        assertEquals(60, root.getPaddingTop());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, bar.getTop());
        // At 360dp all three buttons fit in the bar and the file name keeps its room.
        View download = TestSupport.findText(bar, viewer.getString(R.string.viewer_download));
        assertTrue(download.getRight() <= bar.getWidth());
        assertTrue(TestSupport.findText(bar, "report.txt").getWidth() > 0);

        TestSupport.findText(bar, viewer.getString(R.string.viewer_back)).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void textShowsAndLongTextIsCut() throws Exception {
        View root = serveAndOpen(200, "text/plain; charset=utf-8",
                "Hello file".getBytes(StandardCharsets.UTF_8));
        assertNotNull(TestSupport.findText(root, "Hello file"));
        assertNull(TestSupport.findText(root, viewer.getString(R.string.viewer_truncated)));

        root = serveAndOpen(200, "text/plain", "x".repeat(150_000).getBytes(StandardCharsets.UTF_8));
        assertNotNull(TestSupport.findText(root, "x".repeat(100_000)));
        assertNotNull(TestSupport.findText(root, viewer.getString(R.string.viewer_truncated)));
    }

    @Test
    public void pngShowsAsImage() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_vs_file.png"));
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) serveAndOpen(200, "image/png", png))
                .getChildAt(0)).getChildAt(1);
        View shown = content.getChildAt(0);
        assertTrue(shown instanceof ImageView);
        assertNotNull(((ImageView) shown).getDrawable());
    }

    @Test
    public void failuresShowTheirStates() throws Exception {
        byte[] none = new byte[0];
        assertNotNull(TestSupport.findText(serveAndOpen(404, null, none),
                viewer.getString(R.string.viewer_removed)));
        assertNotNull(TestSupport.findText(serveAndOpen(410, null, none),
                viewer.getString(R.string.viewer_expired)));
        assertNotNull(TestSupport.findText(serveAndOpen(500, null, none),
                viewer.getString(R.string.viewer_error_http, 500)));
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNotNull(TestSupport.findText(open("http://localhost:" + closedPort + "/f.txt"),
                viewer.getString(R.string.viewer_error)));
        assertNotNull(TestSupport.findText(open(null),
                viewer.getString(R.string.viewer_not_available)));
    }

    @Test
    public void unknownTypeOffersOpenWithChooser() throws Exception {
        View root = serveAndOpen(200, "application/zip", new byte[]{1, 2, 3});
        assertNotNull(TestSupport.findText(root, viewer.getString(R.string.viewer_no_preview)));
        View content = ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(1);
        TestSupport.findText(content, viewer.getString(R.string.viewer_open_with)).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith("/files/report.txt"));
    }
}
