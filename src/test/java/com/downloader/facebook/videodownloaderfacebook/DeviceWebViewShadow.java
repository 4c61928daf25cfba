/*
 * Shadows WebView so that restoreState with a null bundle returns null without reaching
 * Robolectric's implementation, while any other bundle still goes to it.
 */
package com.downloader.facebook.videodownloaderfacebook;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Host correction: a device's WebView ignores restoreState(null), Robolectric's throws. */
@Implements(WebView.class)
public class DeviceWebViewShadow extends ShadowWebView
{
    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState)
    {
        return inState == null ? null : super.restoreState(inState);
    }
}
