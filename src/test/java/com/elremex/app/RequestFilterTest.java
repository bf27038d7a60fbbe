/*
 * Checks shouldInterceptRequest on the activity's WebView client: which packaged files it serves
 * from the bundled assets host, how it answers Range and HEAD requests for packaged audio, when
 * site audio comes from the app's assets, and which hosts and pages it refuses. fetch builds a
 * TestRequest, adds a Range header when one is given, and passes it straight to the client. A null
 * response means the client leaves the request for the WebView to fetch itself.
 */
package com.elremex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RequestFilterTest {
    private static final String ASSETS = "https://appassets.androidplatform.net/";
    private static final String SITE = "https://shop.example/";
    private MainActivity activity;
    private WebView view;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = TestRequest.webView(activity);
        client = shadowOf(view).getWebViewClient();
    }

    /**
     * A null range sends no Range header; mainFrame decides whether the request is judged as a
     * page load.
     */
    private WebResourceResponse fetch(final String url, final boolean mainFrame,
            final String method, final String range) {
        final TestRequest request = new TestRequest(url, mainFrame, false, method);
        if (range != null) request.headers.put("Range", range);
        return client.shouldInterceptRequest(view, request);
    }

    private WebResourceResponse get(final String url) {
        return fetch(url, false, "GET", null);
    }

    /**
     * Reference bytes read straight from the assets, used to compare served bodies and derive the
     * expected lengths.
     */
    private byte[] audio() throws IOException {
        try (InputStream input = activity.getAssets().open("audio/sample.mp3")) {
            return input.readAllBytes();
        }
    }

    @Test
    public void packagedFilesAreServedByNameAndOthersGet404() {
        // Only the exact https host with no port serves files; unknown names, dot-prefixed names,
        // http and an explicit :443 all get 404.
        assertEquals("text/html", get(ASSETS + "index.html").getMimeType());
        assertEquals(404, get(ASSETS + "secret.txt").getStatusCode());
        assertEquals(404, get(ASSETS + "audio/.sample.mp3").getStatusCode());
        assertEquals(404, get("http://appassets.androidplatform.net/index.html").getStatusCode());
        assertEquals(404, get("https://appassets.androidplatform.net:443/index.html")
                .getStatusCode());
    }

    @Test
    public void packagedAudioAnswersByteRanges() throws IOException {
        final byte[] whole = audio();
        final int length = whole.length;
        final String url = ASSETS + "audio/sample.mp3";

        final WebResourceResponse all = get(url);
        assertEquals(200, all.getStatusCode());
        assertArrayEquals(whole, all.getData().readAllBytes());

        // The range is inclusive, so 0-9 gives 10 bytes with status 206.
        final WebResourceResponse first = fetch(url, false, "GET", "bytes=0-9");
        assertEquals(206, first.getStatusCode());
        assertEquals("bytes 0-9/" + length, first.getResponseHeaders().get("Content-Range"));
        assertEquals(10, first.getData().readAllBytes().length);

        // A suffix range means the last 100 bytes; for a 5000-byte file the header reads bytes
        // 4900-4999/5000.
        final WebResourceResponse tail = fetch(url, false, "GET", "bytes=-100");
        assertEquals("bytes " + (length - 100) + "-" + (length - 1) + "/" + length,
                tail.getResponseHeaders().get("Content-Range"));
        assertEquals(100, tail.getData().readAllBytes().length);

        final WebResourceResponse past = fetch(url, false, "GET", "bytes=" + length + "-");
        assertEquals(416, past.getStatusCode());
        assertEquals("bytes */" + length, past.getResponseHeaders().get("Content-Range"));

        // HEAD ignores Range: it answers 200 with the full length in Content-Length and an empty
        // body.
        final WebResourceResponse head = fetch(url, false, "HEAD", "bytes=0-9");
        assertEquals(200, head.getStatusCode());
        assertEquals(Integer.toString(length), head.getResponseHeaders().get("Content-Length"));
        assertEquals(0, head.getData().readAllBytes().length);
    }

    @Test
    public void siteAudioComesFromTheApkOnlyForTheBundledRevision() throws IOException {
        // Only revision v=1 is served from the APK; v=2 returns null, leaving the fetch to the
        // network.
        final WebResourceResponse bundled = get(SITE + "audio/sample.mp3?v=1");
        assertEquals(200, bundled.getStatusCode());
        assertArrayEquals(audio(), bundled.getData().readAllBytes());
        assertNull(get(SITE + "audio/sample.mp3?v=2"));
    }

    @Test
    public void shopGateRefusesForeignHostsAndUnknownPages() {
        // A foreign host and an unknown main-frame page get 404; an order page returns null and
        // loads normally.
        assertEquals(404, get("https://tracker.example/index.html").getStatusCode());
        assertEquals(404, fetch(SITE + "admin", true, "GET", null).getStatusCode());
        assertNull(fetch(SITE + "orders/TB-0123456789ABCDEF", true, "GET", null));
    }
}
