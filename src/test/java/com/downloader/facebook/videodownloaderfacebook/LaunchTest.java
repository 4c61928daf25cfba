/*
 * Checks the state right after launch: the container holds the browser fragment, its WebView last
 * loaded the Facebook address over http, and the action bar shows home with the up arrow.
 */
package com.downloader.facebook.videodownloaderfacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void mainActivityStartsOnTheFacebookBrowser()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentBrowser);
        WebView wv = (WebView) activity.findViewById(R.id.wv);
        assertEquals("http://www.facebook.com", shadowOf(wv).getLastLoadedUrl());
        ActionBar ab = activity.getSupportActionBar();
        // Masking with four flags and expecting exactly two means home and up must be on, while
        // title and logo must be off.
        assertEquals(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP, ab.getDisplayOptions() & (ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO));
    }
}
