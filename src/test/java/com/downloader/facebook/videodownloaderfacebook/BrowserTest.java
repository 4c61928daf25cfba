/*
 * Calls the browser screen's WebView hooks directly through Robolectric shadows: the chrome
 * client's progress callback, and the view client's page-start and request-interception callbacks.
 * Each test launches a fresh main activity and looks up its WebView by id. The intercept helper
 * builds a minimal GET request for a URL and calls shouldInterceptRequest. It then drains the main
 * looper, so any dialog the hook posts exists before the test looks for it.
 */
package com.downloader.facebook.videodownloaderfacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest
{
    private MainActivity activity;
    private WebView wv;

    @Before
    public void launch()
    {
        activity = Robolectric.setupActivity(MainActivity.class);
        wv = (WebView) activity.findViewById(R.id.wv);
    }

    @Test
    public void pageLoadProgressDrivesTheProgressBar()
    {
        ProgressBar pb = (ProgressBar) activity.findViewById(R.id.pb_webview);

        // Progress below 100 must show the bar and copy the value, 100 must hide it, and a new
        // page start must show it again.
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 40);
        assertEquals(40, pb.getProgress());
        assertEquals(View.VISIBLE, pb.getVisibility());

        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.GONE, pb.getVisibility());

        shadowOf(wv).getWebViewClient().onPageStarted(wv, "http://www.facebook.com/next", null);
        assertEquals(View.VISIBLE, pb.getVisibility());
    }

    @Test
    public void videoLinkAsksToDownloadAndOtherLinksPassThrough()
    {
        // Neither a page URL nor a fbcdn image counts as a video, so both must return null and
        // raise no dialog.
        assertNull(intercept("https://www.facebook.com/watch/video"));
        assertNull(intercept("https://scontent.xx.fbcdn.net/v/photo.jpg"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A .mp4 on fbcdn must get a non-null response and a confirmation dialog, and declining it
        // must queue nothing.
        assertNotNull(intercept("https://scontent.xx.fbcdn.net/v/t42/video_1.mp4"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ask_download), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // idle runs whatever the button posts before the downloads list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getDownloads().isEmpty());

        // Accepting must queue exactly one DownloadManager request, and its URI must be the
        // intercepted URL.
        assertNotNull(intercept("https://video.xx.fbcdn.net/v/t42/video_2.mp4"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getDownloads().size());
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(Uri.parse("https://video.xx.fbcdn.net/v/t42/video_2.mp4"),
                ((ShadowDownloadManager.ShadowRequest) Shadow.extract(shadowOf(dm).getRequest(activity.getDownloads().get(0)))).getUri());
    }

    /**
     * Only getUrl matters to these checks; the other members return fixed values for a plain GET
     * that is not for the main frame and has no headers.
     */
    private Object intercept(final String url)
    {
        Object response = shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        // Idling after the call lets a dialog posted to the main thread appear before the caller
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return response;
    }
}
