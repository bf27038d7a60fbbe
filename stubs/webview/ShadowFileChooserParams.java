// Stand-in for the system WebView's FileChooserParams.parseResult, which Robolectric lacks.
package webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The picked files' Uris on RESULT_OK; null when cancelled or when nothing was picked. */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(final int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        final ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            final Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
        return data.getData() == null ? null : new Uri[] {data.getData()};
    }
}
