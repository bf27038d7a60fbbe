/*
 * Checks start-up: the first launch loads the bundled home page with JavaScript and DOM storage on
 * and file and content access off, and a recreated activity restores its WebView history instead
 * of loading home again.
 */
package com.elremex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsTheBundledHomePage() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final WebView view = TestRequest.webView(activity);
        final String home = "https://appassets.androidplatform.net/index.html";
        assertEquals(home, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        assertFalse(view.getSettings().getAllowFileAccess());
        assertFalse(view.getSettings().getAllowContentAccess());

        // The home URL is answered by the client's own interception, so the HTML comes from the
        // packaged page.
        final WebResourceResponse page = shadowOf(view).getWebViewClient()
                .shouldInterceptRequest(view, new TestRequest(home, true, false, "GET"));
        assertEquals("text/html", page.getMimeType());
        final String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("Sample Shop"));
    }

    @Test
    public void aSavedStateIsRestoredInsteadOfTheHomePage() {
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        // Adding a history entry before recreate() proves the saved state, not the home page,
        // decides what shows after recreation.
        shadowOf(TestRequest.webView(controller.get())).pushEntryToHistory(
                "https://shop.example/orders");
        controller.recreate();
        final WebView view = TestRequest.webView(controller.get());
        assertEquals("https://shop.example/orders", view.getUrl());
    }
}
