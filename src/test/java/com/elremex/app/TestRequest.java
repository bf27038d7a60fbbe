/*
 * Lets tests build the WebResourceRequest values that WebView would pass to its client, and reach
 * the activity's WebView. Every request reports it is not a redirect. getRequestHeaders returns
 * the same mutable map that tests fill beforehand.
 */
package com.elremex.app;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/** A request as WebView hands it to the client, and a way to the activity's WebView. */
final class TestRequest implements WebResourceRequest {
    private final Uri url;
    private final boolean mainFrame;
    private final boolean gesture;
    private final String method;
    /**
     * Package-private and mutable so tests can add a Range header before the request is sent.
     */
    final Map<String, String> headers = new HashMap<>();

    TestRequest(final String url, final boolean mainFrame, final boolean gesture,
            final String method) {
        this.url = Uri.parse(url);
        this.mainFrame = mainFrame;
        this.gesture = gesture;
        this.method = method;
    }

    /**
     * Assumes the content view's first child is a ViewGroup whose first child is the WebView; any
     * other layout makes this cast or lookup fail.
     */
    static WebView webView(final MainActivity activity) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return gesture; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
