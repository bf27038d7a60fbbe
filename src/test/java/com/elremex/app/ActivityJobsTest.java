/*
 * Drives a fully set-up MainActivity under Robolectric and checks the jobs it hands to Android:
 * whether links load in place, outside intents, clipboard copies, dialler starts, downloads that
 * carry the customer cookie, the receipt file chooser, fallback after a load error, refreshes
 * after network changes, and lifecycle handling. Each test gets a fresh activity from start(). It
 * then feeds TestRequest objects or shadow events straight into the WebView's own client, chrome
 * client, download listener and network callback, and reads the outcome back through Robolectric
 * shadows.
 */
package com.elremex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * An order page URL ending in a TB- code; the download test builds its document URL from it
     * and expects the saved file's title to repeat that code.
     */
    private static final String ORDER = "https://shop.example/orders/TB-0123456789ABCDEF";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView view;
    private WebViewClient client;
    /**
     * Last value the chooser callback received; it stays null both when the chooser answered with
     * null and when it never answered.
     */
    private Uri[] chosen;
    /**
     * Tells an answer of null apart from no answer at all, which the lifecycle test needs once the
     * activity is destroyed.
     */
    private boolean answered;
    private final ValueCallback<Uri[]> callback = value -> {
        chosen = value;
        answered = true;
    };

    @Before
    public void start() {
        // setup() runs create, start and resume, so the WebView and its clients exist before any
        // test touches them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = TestRequest.webView(activity);
        // The client the activity installed; tests call it directly instead of loading real pages.
        client = shadowOf(view).getWebViewClient();
    }

    /**
     * True means the client took the URL over (blocked it or passed it elsewhere); false means the
     * WebView should load it itself.
     */
    private boolean navigate(final String url, final boolean mainFrame, final boolean gesture) {
        return client.shouldOverrideUrlLoading(view,
                new TestRequest(url, mainFrame, gesture, "GET"));
    }

    /**
     * Each call removes the next queued intent from the shadow, so repeated calls see successive
     * starts and null once none are left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The page is loaded first because whether the chooser opens depends on the current page; the
     * params ask for a single image through ACTION_GET_CONTENT.
     */
    private boolean showChooser(final String page) {
        view.loadUrl(page);
        return shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() {
                        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    }
                });
    }

    @Test
    public void appEntryAndShopPagesLoadInPlaceAndSubframesNeverNavigate() {
        // Main-frame order and bundled entry pages load in place, but the same order URL is
        // blocked in a subframe, and the wa.me link is taken over.
        assertFalse(navigate(ORDER, true, true));
        assertFalse(navigate("https://appassets.androidplatform.net/index.html#cart", true, true));
        assertTrue(navigate(ORDER, false, true));
        assertTrue(navigate("https://wa.me/989121234567", true, true));
    }

    @Test
    public void outsideLinksOpenInTheirApps() {
        // The privacy page is not loaded in the WebView; it is handed out as an ACTION_VIEW intent
        // with the URL unchanged.
        assertTrue(navigate("https://shop.example/privacy/", true, true));
        final Intent privacy = started();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://shop.example/privacy/", privacy.getDataString());

        navigate("https://t.me/Sample_shop?text=salam", true, true);
        final Uri telegram = started().getData();
        assertEquals("tg", telegram.getScheme());
        assertEquals("resolve", telegram.getAuthority());
        assertEquals("Sample_shop", telegram.getQueryParameter("domain"));
        assertEquals("salam", telegram.getQueryParameter("text"));

        // This profile link is taken over, yet no activity is started for it.
        navigate("https://www.instagram.com/someoneelse/", true, true);
        assertNull(started());
    }

    @Test
    public void copyPutsAShortTextOnTheClipboard() {
        final ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // A text of 1801 characters is refused and nothing reaches the clipboard, while the short
        // code is copied exactly.
        navigate("tb-action://copy?text=" + "x".repeat(1801), true, true);
        assertFalse(clipboard.hasPrimaryClip());
        navigate("tb-action://copy?text=TB-0123", true, true);
        assertEquals("TB-0123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aTappedInternationalNumberOpensTheDialler() {
        // Neither a number opened without a gesture nor a short local number starts anything; only
        // a tapped number starting with + opens ACTION_DIAL.
        navigate("tel:+989121234567", true, false);
        navigate("tel:0912", true, true);
        assertNull(started());
        navigate("tel:+989121234567", true, true);
        final Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+989121234567", dial.getDataString());
    }

    @Test
    public void customerFilesAreSavedWithTheCustomerCookie() {
        final ShadowDownloadManager downloads =
                shadowOf(activity.getSystemService(DownloadManager.class));
        final String document = ORDER + "/document.pdf";
        final CookieManager cookies = CookieManager.getInstance();
        // A cookie named old_tb_customer does not count, so the download is refused while
        // tb_customer is missing.
        cookies.setCookie("https://shop.example", "old_tb_customer=c0");
        shadowOf(view).getDownloadListener()
                .onDownloadStart(document, "", "", "application/pdf", 10);
        assertEquals(0, downloads.getRequestCount());

        // Once tb_customer is set, one request is enqueued, and its Cookie header equals the full
        // cookie string for the document URL.
        cookies.setCookie("https://shop.example", "tb_customer=c1");
        shadowOf(view).getDownloadListener()
                .onDownloadStart(document, "", "", "application/pdf", 10);
        assertEquals(1, downloads.getRequestCount());
        final DownloadManager.Request saved = downloads.getRequest(0);
        // The separator shows both cookies are sent, with tb_customer after the older one.
        assertTrue(cookies.getCookie(document).contains("; tb_customer=c1"));
        assertTrue(shadowOf(saved).getRequestHeaders()
                .contains(Pair.create("Cookie", cookies.getCookie(document))));
        // The title joins sampleshop-, the order code, a run of digits and the .pdf extension, for
        // example sampleshop-TB-0123456789ABCDEF-17.pdf.
        assertTrue(shadowOf(saved).getTitle().toString()
                .matches("sampleshop-TB-0123456789ABCDEF-\\d+\\.pdf"));

        // A /download link is enqueued as a second request rather than loaded or handed to another
        // app.
        assertTrue(navigate(ORDER + "/download?mime=application/zip", true, true));
        assertEquals(2, downloads.getRequestCount());
        assertNull(started());
    }

    @Test
    public void receiptChooserOpensOnlyOnAnOrderPageAndReturnsThePick() {
        // On the order list the chooser refuses and the callback stays unused; on an order page it
        // starts an activity for a result.
        assertFalse(showChooser("https://shop.example/orders"));
        assertTrue(showChooser(ORDER));
        final Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        final Uri receipt = Uri.parse("content://media/receipt.jpg");
        // The picked data Uri comes back to the page as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(receipt));
        assertArrayEquals(new Uri[] {receipt}, chosen);
    }

    @Test
    public void aFailedHostedEntryShowsTheBundledPageWithItsFragment() {
        // A hosted entry URL carrying app=android and a 64-character revision.
        final String entry = "https://shop.example/?app=android&revision=" + "a1".repeat(32);
        // A load error on an order page falls back to the bundled index without the #pay fragment,
        // while an error on the hosted entry carries #cart over to the bundled page.
        client.onReceivedError(view,
                new TestRequest(ORDER + "#pay", true, false, "GET"), null);
        assertEquals("https://appassets.androidplatform.net/index.html",
                shadowOf(view).getLastLoadedUrl());
        client.onReceivedError(view, new TestRequest(entry + "#cart", true, false, "GET"), null);
        assertEquals("https://appassets.androidplatform.net/index.html#cart",
                shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void networkEventsGiveOneRefreshAfterTheLast() {
        final ConnectivityManager connectivity =
                activity.getSystemService(ConnectivityManager.class);
        final ConnectivityManager.NetworkCallback network =
                shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // 200 ms after onAvailable the network is lost. Nothing runs 349 ms after the loss, and
        // the refresh script runs at 350 ms, even though 549 ms have passed since onAvailable. So
        // each event restarts the wait.
        network.onAvailable(ShadowNetwork.newInstance(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        network.onLost(ShadowNetwork.newInstance(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(349));
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript()
                .contains("elremexRefreshConnection()"));

        // Pausing and stopping unregisters the network callback.
        controller.pause().stop();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void lifecyclePausesAudioAsksThePageOnBackAndAnswersTheChooser() {
        // Pausing runs a script that pauses every audio element, then pauses the WebView.
        controller.pause();
        assertEquals("document.querySelectorAll('audio').forEach(a=>a.pause())",
                shadowOf(view).getLastEvaluatedJavascript());
        assertTrue(shadowOf(view).wasOnPauseCalled());
        controller.resume();

        // Back asks the page first: "true" means the page handled it. "false" with history goes
        // back once. "false" without history finishes the activity.
        activity.onBackPressed();
        assertEquals("window.elremexBack ? elremexBack() : false",
                shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(view).setCanGoBack(true);
        activity.onBackPressed();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(view).setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());

        // Destroying the activity while the chooser is open answers the callback with null, so the
        // page is not left waiting.
        showChooser(ORDER);
        controller.pause().stop().destroy();
        assertTrue(answered);
        assertNull(chosen);
    }
}
