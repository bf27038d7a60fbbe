/*
 * Hosts a single full-screen WebView that runs a bundled web shop UI and can also show pages from
 * the shop site. Each request passes through the WebViewClient. Bundled files are served from the
 * APK. Audio on the shop host is served from the APK when its revision matches the bundled copy.
 * Main-frame pages outside a fixed allow-list get a 404, and other links go to handleNavigation
 * for clipboard, dialer or external-app handling. The lifecycle methods save and restore WebView
 * history, pause page audio, resolve any pending file-chooser callback, and notify the page of
 * network changes through a debounced JavaScript call.
 */
package com.elremex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
    /**
     * Start page. Its host is answered by packagedAsset from APK assets, not the network, so the
     * UI loads offline.
     */
    private static final String HOME =
            "https://appassets.androidplatform.net/index.html";
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    private static final String SITE_HOST = "shop.example";
    /**
     * Revision query value a hosted entry URL must carry: exactly 64 lowercase hex characters.
     */
    private static final Pattern UI_REVISION = Pattern.compile("[a-f0-9]{64}");
    private static final int BACKGROUND = Color.rgb(21, 18, 22);
    /**
     * Request code that ties onActivityResult back to the chooser opened from onShowFileChooser.
     */
    private static final int CHOOSE_RECEIPT = 61;
    /**
     * Group 1 is the start and group 2 is the end of a single byte range. Either may be empty, as
     * in "bytes=500-" or "bytes=-200".
     */
    private static final Pattern AUDIO_RANGE = Pattern.compile(
            "bytes=(\\d*)-(\\d*)", Pattern.CASE_INSENSITIVE);

    private static final Pattern AUDIO_ASSET = Pattern.compile(
            "audio/[a-z0-9_-]+\\.mp3");
    /**
     * Allow-list of shop-site paths that may load in the main frame, matched against the whole
     * path. Order paths need an id of "TB-" plus 16 uppercase hex digits.
     */
    private static final Pattern SHOP_PAGE = Pattern.compile(
            "/(?:checkout/(?:direct|installments)/[a-z0-9_-]{1,100}"
                    + "|orders(?:/(?:phone|verify|logout"
                    + "|TB-[A-F0-9]{16}(?:/(?:accept|proof|letter|message"
                    + "|document\\.pdf|delivery|download|test-snapp))?))?"
                    + "|policies/(?:purchase|privacy|contact|delivery|payment))");
    /**
     * Paths that saveCustomerFile will download. Group 1 is the order id, which goes into the
     * saved file name.
     */
    private static final Pattern PRIVATE_FILE = Pattern.compile(
            "/orders/(TB-[A-F0-9]{16})/(document\\.pdf|letter|download)");
    /**
     * Maps an audio asset path such as "audio/x.mp3" to the revision bundled in the APK. If the
     * file can't be read it stays empty, so every shop audio request goes to the network.
     */
    private final Properties bundledAudioRevisions = new Properties();

    private WebView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Lets the page re-check connectivity: it prefers the page's own refresh hook, and otherwise
     * fires a synthetic "online" event only if the release hook exists and the browser reports it
     * is online.
     */
    private final Runnable refreshConnection = () -> {
        if (view == null) return;
        view.evaluateJavascript(
                "if (window.elremexRefreshConnection) elremexRefreshConnection();"
                        + "else if (window.elremexRefreshRelease && navigator.onLine) "
                        + "window.dispatchEvent(new Event('online'));", null);
    };
    /**
     * Both gaining and losing the default network only schedule a refresh. The page itself decides
     * what changed.
     */
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(final Network network) {
                    scheduleConnectionRefresh();
                }

                @Override
                public void onLost(final Network network) {
                    scheduleConnectionRefresh();
                }
            };
    /**
     * Pending chooser callback from the page, or null when no chooser is open. WebView expects
     * each callback to get exactly one answer.
     */
    private ValueCallback<Uri[]> chosenFiles;
    /**
     * Non-null only between onStart and onStop. scheduleConnectionRefresh uses it as the sign that
     * the activity is started.
     */
    private ConnectivityManager connectivity;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the bundled audio revisions before any request can be intercepted, because
        // shouldInterceptRequest reads them.
        try (InputStream input = getAssets().open("audio-revisions.properties")) {
            bundledAudioRevisions.load(input);
        } catch (final IOException ignored) {
            bundledAudioRevisions.clear();
        }

        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BACKGROUND);

        // On API 30+ content is drawn behind the system bars. The listener below pads the root so
        // the WebView stays clear of bars, cutouts and the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                final Insets system = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                final Insets keyboard = insets.getInsets(
                        WindowInsets.Type.ime());

                // The bottom padding is the larger of the bar and the keyboard, since the keyboard
                // covers the navigation bar. For example, a 48px bar and a 700px keyboard give
                // 700.
                final int bottom = Math.max(system.bottom, keyboard.bottom);
                v.setPadding(system.left, system.top, system.right, bottom);
                // Consuming the insets stops them being applied a second time inside the WebView.
                return WindowInsets.CONSUMED;
            });
        }

        view = new WebView(this);
        view.setBackgroundColor(BACKGROUND);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);

        final WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);

        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    final WebView webView,
                    final ValueCallback<Uri[]> callback,
                    final FileChooserParams params) {
                // A chooser is shown only for a page on the shop host whose path is exactly an
                // order page, such as "/orders/TB-" plus 16 hex digits. Returning false lets
                // WebView cancel the request.
                final Uri origin = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
                if (!isShopPage(origin)
                        || !origin.getPath().matches("/orders/TB-[A-F0-9]{16}")) {
                    return false;
                }
                // An earlier request still waiting is answered with null first, so the page is
                // never left waiting on it.
                if (chosenFiles != null) chosenFiles.onReceiveValue(null);
                chosenFiles = callback;
                try {
                    startActivityForResult(params.createIntent(), CHOOSE_RECEIPT);
                    return true;
                } catch (final ActivityNotFoundException ignored) {
                    // When no app can pick files, the callback is dropped and false returned, and
                    // WebView then cancels the chooser itself.
                    chosenFiles = null;
                    return false;
                }
            }
        });

        // Downloads started by the page go through the same allow-list and cookie checks as tapped
        // download links.
        view.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) ->
                saveCustomerFile(Uri.parse(url), mimeType));
        view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    final WebView webView,
                    final WebResourceRequest request) {
                final Uri url = request.getUrl();
                // URLs that are not https, or that carry user info or an explicit port, are
                // refused with a 404 before any host check.
                if (!"https".equals(url.getScheme()) || url.getUserInfo() != null
                        || url.getPort() != -1) {
                    return missingAsset();
                }
                if (!SITE_HOST.equals(url.getHost())) {
                    // Only two hosts are served: the asset host from the APK, and SITE_HOST, which
                    // may go to the network. Any other host gets a 404.
                    if (!ASSET_HOST.equals(url.getHost())) return missingAsset();
                    return packagedAsset(request);
                }
                final String path = url.getPath();
                // Sub-resource audio on the shop host is served from the APK only when its "v"
                // query equals the bundled revision. For example, "/audio/a.mp3?v=R" uses the
                // packaged copy only if the properties map "audio/a.mp3" to R.
                if (!request.isForMainFrame() && path != null && path.startsWith("/audio/")) {
                    final String assetPath = path.substring(1);
                    final String version = url.getQueryParameter("v");
                    if (AUDIO_ASSET.matcher(assetPath).matches() && version != null
                            && version.equals(bundledAudioRevisions.getProperty(assetPath))) {
                        try {
                            return packagedAudio(assetPath, request);
                        } catch (final IOException ignored) {
                            // Fall back to the network request if the packaged copy can't be read.
                        }
                    }
                }
                // Main-frame documents on the shop host must be a hosted entry or an allow-listed
                // shop page, otherwise they get a 404. Returning null lets WebView load the
                // request from the network.
                return request.isForMainFrame()
                        && !isHostedEntry(url) && !isShopPage(url)
                        ? missingAsset() : null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    final WebView webView,
                    final WebResourceRequest request) {
                // Every navigation inside a frame is blocked. Only top-level navigation is
                // considered.
                if (!request.isForMainFrame()) return true;
                final Uri url = request.getUrl();
                // Download paths never load as pages. The file is fetched only after a user
                // gesture, using the MIME type from the "mime" query.
                if (isShopPage(url) && url.getPath().endsWith("/download")) {
                    if (request.hasGesture()) {
                        saveCustomerFile(url, url.getQueryParameter("mime"));
                    }
                    return true;
                }
                // Foreign URLs are never loaded in the WebView. They are passed to
                // handleNavigation only while the current page is the app's own, so other pages
                // cannot start app actions.
                if (!isAppEntry(url) && !isShopPage(url)) {
                    final String current = webView.getUrl();
                    if (current != null && (isAppEntry(Uri.parse(current))
                            || isShopPage(Uri.parse(current)))) {
                        handleNavigation(url, request.hasGesture());
                    }
                    return true;
                }
                return false;
            }

            // Both network and HTTP errors fall back to the bundled start page, but
            // showBundledPage acts only for a hosted-entry main frame.
            @Override
            public void onReceivedError(
                    final WebView webView,
                    final WebResourceRequest request,
                    final WebResourceError error) {
                showBundledPage(webView, request);
            }

            @Override
            public void onReceivedHttpError(
                    final WebView webView,
                    final WebResourceRequest request,
                    final WebResourceResponse response) {
                showBundledPage(webView, request);
            }

        });
        root.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // restoreState returns null when the saved bundle has no usable history. Without the
        // fallback the WebView would stay blank.
        if (savedInstanceState == null
                || view.restoreState(savedInstanceState) == null) {
            view.loadUrl(HOME);
        }
    }

    /**
     * A hosted entry is the shop root opened as "/?app=android&revision=<64 hex>" over plain https
     * with no port or user info. String.valueOf turns a missing revision into "null", which fails
     * the pattern.
     */
    private static boolean isHostedEntry(final Uri url) {
        return "https".equals(url.getScheme())
                && SITE_HOST.equals(url.getHost())
                && url.getUserInfo() == null
                && url.getPort() == -1
                && "/".equals(url.getPath())
                && "android".equals(url.getQueryParameter("app"))
                && UI_REVISION.matcher(String.valueOf(
                        url.getQueryParameter("revision"))).matches();
    }

    private static boolean isAppEntry(final Uri url) {
        // The fragment is ignored for the bundled start page, so "HOME#orders" still counts as an
        // app entry.
        return HOME.equals(url.toString().split("#", 2)[0]) || isHostedEntry(url);
    }

    private static boolean isShopPage(final Uri url) {
        final String path = url.getPath();
        // Accepts the shop root, "/preview", or an allow-listed SHOP_PAGE path on the shop host. A
        // null path, as in an opaque URI, fails.
        return "https".equals(url.getScheme())
                && SITE_HOST.equals(url.getHost())
                && url.getUserInfo() == null
                && url.getPort() == -1
                && path != null
                && ("/".equals(path) || "/preview".equals(path)
                || SHOP_PAGE.matcher(path).matches());
    }

    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or arriving after the callback was already answered,
        // are ignored.
        if (requestCode != CHOOSE_RECEIPT || chosenFiles == null) return;
        final Uri[] result = WebChromeClient.FileChooserParams.parseResult(
                resultCode, data);
        chosenFiles.onReceiveValue(result);
        // Cleared after answering so that onDestroy and the next chooser do not answer the same
        // callback again.
        chosenFiles = null;
    }

    private void saveCustomerFile(final Uri url, final String mimeType) {
        // Only order files matching PRIVATE_FILE on the shop host are downloaded. Any other URL is
        // ignored without notice.
        if (!isShopPage(url)) return;
        final Matcher matcher = PRIVATE_FILE.matcher(url.getPath());
        if (!matcher.matches()) return;
        final Map<String, String> allowed = new HashMap<>();
        allowed.put("application/pdf", ".pdf");
        allowed.put("application/zip", ".zip");
        allowed.put("audio/mpeg", ".mp3");
        allowed.put("image/png", ".png");
        allowed.put("image/jpeg", ".jpg");
        // The MIME type picks the file extension. A type outside this map, or a null one, stops
        // the download.
        final String extension = allowed.get(mimeType);
        // The WebView session cookie is copied into the request because the download runs outside
        // the WebView. The download goes ahead only if a tb_customer cookie is present, whether
        // first in the string or after "; ".
        final String cookie = CookieManager.getInstance().getCookie(url.toString());
        if (extension == null || cookie == null
                || (!cookie.startsWith("tb_customer=")
                && !cookie.contains("; tb_customer="))) return;
        final DownloadManager manager = getSystemService(DownloadManager.class);
        if (manager == null) return;
        // The order id and a millisecond timestamp keep names unique. For example, order TB-<16
        // hex> saved as a PDF becomes "sampleshop-TB-<16 hex>-<millis>.pdf".
        final String fileName = "sampleshop-" + matcher.group(1)
                + "-" + System.currentTimeMillis() + extension;
        try {
            final DownloadManager.Request download = new DownloadManager.Request(url)
                    .addRequestHeader("Cookie", cookie)
                    .setMimeType(mimeType)
                    .setTitle(fileName)
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From API 29 the file goes to the public Downloads folder. Older releases use the
            // app's own external Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                download.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, fileName);
            } else {
                download.setDestinationInExternalFilesDir(
                        this, Environment.DIRECTORY_DOWNLOADS, fileName);
            }
            manager.enqueue(download);
        } catch (final IllegalArgumentException | SecurityException ignored) {
            // A refused destination or request produces only a short error toast.
            Toast.makeText(this, "ذخیرهٔ فایل ممکن نشد.", Toast.LENGTH_SHORT).show();
        }
    }

    private static void showBundledPage(
            final WebView webView, final WebResourceRequest request) {
        final Uri url = request.getUrl();
        // Only a failed hosted entry in the main frame is swapped for the bundled page. Errors on
        // sub-resources and other pages are left as they are.
        if (!request.isForMainFrame() || !isHostedEntry(url)) return;
        webView.stopLoading();
        // The original fragment is kept so the bundled UI can open the same in-app view. For
        // example, "...?app=android&revision=...#cart" becomes HOME + "#cart".
        webView.loadUrl(Uri.parse(HOME).buildUpon()
                .encodedFragment(url.getEncodedFragment())
                .build().toString());
    }

    private WebResourceResponse packagedAsset(final WebResourceRequest request) {
        final List<String> segments = request.getUrl().getPathSegments();
        for (final String segment : segments) {
            // Every path segment must start with a letter, digit or underscore. This rejects "..",
            // hidden names and empty segments before the path is joined.
            if (!segment.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*")) {
                return missingAsset();
            }
        }
        final String path = String.join("/", segments);
        // assetType is the only gate on which asset files can be served. A null type means 404.
        final String type = assetType(path);
        if (type == null) return missingAsset();
        try {
            // Audio gets a range-capable response. Other types stream straight from the asset.
            if ("audio/mpeg".equals(type)) return packagedAudio(path, request);
            // A text charset is declared for text types and SVG. Binary fonts and images get none.
            final String encoding = path.endsWith(".svg") || type.startsWith("text/")
                    ? "UTF-8" : null;
            return new WebResourceResponse(
                    type, encoding, getAssets().open(path));
        } catch (final IOException ignored) {
            return missingAsset();
        }
    }

    /**
     * Answers an audio request from an APK asset with a full or single-range body, so media
     * seeking works offline. An IOException, such as openFd failing on a compressed asset, is
     * passed to the caller.
     */
    private WebResourceResponse packagedAudio(
            final String path, final WebResourceRequest request) throws IOException {
        try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
            // Math.toIntExact throws rather than wraps for an asset over 2 GiB.
            final int length = Math.toIntExact(descriptor.getLength());
            final Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Ranges", "bytes");
            // A HEAD request reports the full Content-Length but sends an empty body, and any
            // Range header is ignored.
            final boolean head = "HEAD".equals(request.getMethod());

            int start = 0;
            int end = length - 1;
            boolean partial = false;
            if (!head) {
                final String header = request.getRequestHeaders().entrySet().stream()
                        .filter(entry -> "Range".equalsIgnoreCase(entry.getKey()))
                        .map(Map.Entry::getValue)
                        .findFirst().orElse("");
                final Matcher range = AUDIO_RANGE.matcher(header.trim());
                // "bytes=-" matches the pattern but has no numbers, so it falls through to a full
                // 200 response.
                if (range.matches() && (!range.group(1).isEmpty()
                        || !range.group(2).isEmpty())) {
                    long requestedStart;
                    long requestedEnd = length - 1;
                    try {
                        if (range.group(1).isEmpty()) {
                            // A suffix range counts back from the end. With length 1000,
                            // "bytes=-200" gives start 800 and end 999, and "bytes=-5000" is
                            // clamped to start 0.
                            requestedStart = Math.max(0,
                                    length - Long.parseLong(range.group(2)));
                        } else {
                            requestedStart = Long.parseLong(range.group(1));
                        }
                        // An end is read only when both numbers are present, and it is clamped to
                        // the last byte. With length 1000, "bytes=500-2000" gives 500-999, while
                        // "bytes=900-" keeps end 999.
                        if (!range.group(1).isEmpty() && !range.group(2).isEmpty()) {
                            requestedEnd = Math.min(
                                    length - 1, Long.parseLong(range.group(2)));
                        }
                    } catch (final NumberFormatException ignored) {
                        // A number too large to parse is treated as an unsatisfiable range.
                        requestedStart = length;
                        requestedEnd = length - 1;
                    }
                    if (requestedStart > requestedEnd) {
                        headers.put("Content-Range", "bytes */" + length);
                        headers.put("Content-Length", "0");
                        return new WebResourceResponse(
                                "audio/mpeg", null, 416, "Range Not Satisfiable", headers,
                                new ByteArrayInputStream(new byte[0]));
                    }
                    // The casts are safe because start ≤ end ≤ length - 1, which already fits in
                    // an int.
                    start = (int) requestedStart;
                    end = (int) requestedEnd;
                    partial = true;
                    headers.put("Content-Range",
                            "bytes " + start + "-" + end + "/" + length);
                }
            }
            // The byte count includes both ends. For example, 800-999 sends 200 bytes.
            final int sentLength = end - start + 1;
            headers.put("Content-Length", Integer.toString(sentLength));
            final byte[] bytes = new byte[head ? 0 : sentLength];
            if (!head) {
                try (DataInputStream input = new DataInputStream(
                        descriptor.createInputStream())) {
                    // skipBytes may skip fewer bytes than asked. A short skip would serve the
                    // wrong bytes, so it becomes an IOException.
                    if (input.skipBytes(start) != start) {
                        throw new IOException("Invalid audio offset");
                    }
                    input.readFully(bytes);
                }
            }
            return new WebResourceResponse(
                    "audio/mpeg", null, partial ? 206 : 200,
                    partial ? "Partial Content" : "OK",
                    headers, new ByteArrayInputStream(bytes));
        }
    }

    /**
     * Maps an allowed asset path to its MIME type. Only the listed root files and patterned font,
     * image and audio names are served.
     */
    private static String assetType(final String path) {
        if ("index.html".equals(path)) return "text/html";
        if ("style.css".equals(path)) return "text/css";
        if (path.matches("(app|catalog|samples|assistant)\\.js")) return "text/javascript";
        if (path.matches("fonts/[A-Za-z0-9_-]+\\.ttf")) return "font/ttf";
        if (path.matches("fonts/[A-Za-z0-9_-]+\\.woff2")) return "font/woff2";
        if (path.matches("images/[A-Za-z0-9_-]+\\.svg")) return "image/svg+xml";
        if (path.matches("images/[A-Za-z0-9_-]+\\.jpg")) return "image/jpeg";
        if (AUDIO_ASSET.matcher(path).matches()) return "audio/mpeg";
        return null;
    }

    /**
     * The empty 404 used for every refused request, so the page sees a failed load instead of
     * network content.
     */
    private static WebResourceResponse missingAsset() {
        return new WebResourceResponse(
                "text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Handled in a fixed order: the shop privacy page opens externally, then tb-action copy, then
     * tap-only dialing. After that only allow-listed messenger or profile links open, and anything
     * else is dropped.
     */
    private void handleNavigation(final Uri url, final boolean userTap) {
        final String host = url.getHost();
        if ("https".equals(url.getScheme()) && SITE_HOST.equals(host)
                && url.getUserInfo() == null && url.getPort() == -1
                && "/privacy/".equals(url.getPath())) {
            openExternal(url);
            return;
        }
        if ("tb-action".equals(url.getScheme()) && "copy".equals(host)) {
            final String value = url.getQueryParameter("text");
            final ClipboardManager clipboard =
                    getSystemService(ClipboardManager.class);
            if (clipboard != null && value != null && value.length() <= 1800) {
                clipboard.setPrimaryClip(ClipData.newPlainText("Sample Shop", value));
            }
            return;
        }
        // Dialing needs a user gesture and a "+" number of 8 to 15 digits that does not start with
        // 0. The dialer opens with the number filled in and does not place the call.
        if (userTap && url.toString().matches("tel:\\+[1-9][0-9]{7,14}")) {
            try {
                startActivity(new Intent(Intent.ACTION_DIAL, url));
            } catch (final ActivityNotFoundException ignored) {
                Toast.makeText(this, "شماره\u200cگیر تلفن در دسترس نیست.",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (!isBusinessLink(url)) return;
        if ("t.me".equals(host) && "/Sample_shop".equals(url.getPath())) {
            final String text = url.getQueryParameter("text");
            if (text != null) {
                final Uri telegram = new Uri.Builder()
                        .scheme("tg")
                        .authority("resolve")
                        .appendQueryParameter("domain", "Sample_shop")
                        .appendQueryParameter("text", text)
                        .build();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, telegram));
                    return;
                } catch (final ActivityNotFoundException ignored) {
                    // Continue with the already-filled public Telegram link.
                }
            }
        }
        openExternal(url);
    }

    private void openExternal(final Uri url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (final ActivityNotFoundException ignored) {
            Toast.makeText(this, "برای باز کردن لینک به مرورگر یا پیام\u200cرسان نیاز داری.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An https-only allow-list by host, with a fixed or patterned path for each host. User info,
     * explicit ports and any unlisted host are rejected.
     */
    private boolean isBusinessLink(final Uri url) {
        if (!"https".equals(url.getScheme())
                || url.getUserInfo() != null || url.getPort() != -1) return false;
        final String path = url.getPath();
        if (path == null) return false;
        final String host = url.getHost();
        // wa.me needs an 8- to 15-digit number not starting with 0, with an optional trailing
        // slash.
        if ("wa.me".equals(host)) return path.matches("/[1-9][0-9]{7,14}/?");
        if ("api.whatsapp.com".equals(host)) return "/send".equals(path);
        if ("t.me".equals(host) || "telegram.me".equals(host)) {
            // The handle must be 4 to 32 word characters, optionally followed by a numeric post id
            // of up to 9 digits.
            return path.matches("/[a-zA-Z0-9_]{4,32}(/\\d{1,9})?/?");
        }
        if ("www.instagram.com".equals(host)) {
            return "/sampleshop/".equals(path);
        }
        return "ig.me".equals(host)
                && "/m/sampleshop".equals(path);
    }

    @Override
    protected void onStart() {
        super.onStart();
        connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            // Network callbacks arrive on mainHandler, so refreshConnection always runs on the UI
            // thread that owns the WebView.
            connectivity.registerDefaultNetworkCallback(networkCallback, mainHandler);
        }
    }

    @Override
    protected void onStop() {
        // Unregistering here pairs with registration in onStart. Nulling connectivity then makes
        // any late callback a no-op.
        if (connectivity != null) {
            connectivity.unregisterNetworkCallback(networkCallback);
            connectivity = null;
        }
        // Drops a refresh still pending, so none runs while the activity is stopped.
        mainHandler.removeCallbacks(refreshConnection);
        super.onStop();
    }

    private void scheduleConnectionRefresh() {
        if (connectivity == null) return;
        // Debounces changes: a burst of network events within 350 ms leads to one JavaScript call.
        mainHandler.removeCallbacks(refreshConnection);
        mainHandler.postDelayed(refreshConnection, 350);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // WebView history goes into the bundle so onCreate can restore it after recreation.
        view.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Page audio is paused through the DOM first. WebView.onPause alone is not relied on to
        // stop media elements.
        view.evaluateJavascript(
                "document.querySelectorAll('audio').forEach(a=>a.pause())", null);
        view.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
        // A refresh on resume lets the page catch network changes made while the activity was in
        // the background.
        scheduleConnectionRefresh();
    }

    @Override
    public void onBackPressed() {
        // The page may handle back itself. evaluateJavascript delivers its result as JSON, so a
        // true return arrives as the string "true".
        view.evaluateJavascript("window.elremexBack ? elremexBack() : false",
                result -> {
                    if ("true".equals(result)) return;
                    // If the page declines, WebView history is used next, and the activity
                    // finishes only when there is none.
                    if (view.canGoBack()) {
                        view.goBack();
                    } else {
                        MainActivity.super.onBackPressed();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // A chooser still open is answered with null so the page is not left waiting on a
        // destroyed activity.
        if (chosenFiles != null) chosenFiles.onReceiveValue(null);
        ((FrameLayout) view.getParent()).removeView(view);
        // The WebView is detached from its parent before destroy, and destroy runs before
        // super.onDestroy.
        view.destroy();
        super.onDestroy();
    }
}
