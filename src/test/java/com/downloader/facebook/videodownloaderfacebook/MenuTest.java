/*
 * Clicks the main activity's options menu items through Robolectric and checks the results: which
 * fragment fills the container, the WebView's history calls, the help dialog and the share intent.
 * The select helper clicks an item and drains the main looper so fragment transactions commit. It
 * then returns the fragment now in the container. The controller is kept so tests can recreate the
 * activity and check that the menu still reaches the browser afterwards.
 */
package com.downloader.facebook.videodownloaderfacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Fragment select(int id)
    {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void menuSwitchesScreensAndKeepsTheSameBrowser()
    {
        Fragment browser = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(select(R.id.action_videooverview) instanceof FragmentVideoOverview);
        // Going back to the browser, by its item or by home, must reuse the very fragment instance
        // seen at launch, not a new one.
        assertSame(browser, select(R.id.action_webbrowser));
        assertTrue(select(R.id.action_downloads) instanceof FragmentDownloads);
        assertSame(browser, select(android.R.id.home));
    }

    @Test
    public void forwardAndBackFollowTheBrowserHistory()
    {
        WebView wv = (WebView) activity.findViewById(R.id.wv);
        // With a single history entry there is nothing to go back to, so back must not call
        // goBack.
        shadowOf(wv).pushEntryToHistory("http://www.facebook.com");
        select(R.id.action_back);
        assertEquals(0, shadowOf(wv).getGoBackInvocations());

        // With two entries, back and forward move between them. The second forward, already at the
        // newest entry, must not call goForward again, so the count stays at one.
        shadowOf(wv).pushEntryToHistory("http://www.facebook.com/page");
        select(R.id.action_back);
        assertEquals("http://www.facebook.com", wv.getOriginalUrl());
        select(R.id.action_forward);
        assertEquals("http://www.facebook.com/page", wv.getOriginalUrl());
        select(R.id.action_forward);
        assertEquals(1, shadowOf(wv).getGoForwardInvocations());
    }

    @Test
    public void browserItemsWorkAfterTheActivityIsRecreated()
    {
        // After recreation, back and forward must not fail, and home must return the browser
        // instance restored into the container.
        activity = controller.recreate().get();
        Fragment browser = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        select(R.id.action_back);
        select(R.id.action_forward);
        assertSame(browser, select(android.R.id.home));

        // Recreating while the downloads screen shows leaves no browser in the container, yet back
        // and forward must still not fail, and home must bring a browser fragment.
        select(R.id.action_downloads);
        activity = controller.recreate().get();
        select(R.id.action_forward);
        select(R.id.action_back);
        assertTrue(select(android.R.id.home) instanceof FragmentBrowser);
    }

    @Test
    public void helpShowsItsDialog()
    {
        select(R.id.action_help);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.help), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.help_description), shadowOf(dialog).getMessage());
    }

    @Test
    public void shareOffersTheStoreLink()
    {
        select(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertShareIntent((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));

        // A menu built by hand exposes the ShareActionProvider. Its intent is held by the support
        // library's ActivityChooserModel for the default history file, which is reached by
        // reflection because it is not public.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));
        Object model = ReflectionHelpers.callStaticMethod(ShareActionProvider.class.getClassLoader(), "android.support.v7.widget.ActivityChooserModel", "get",
                ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertShareIntent((Intent) ReflectionHelpers.callInstanceMethod(model, "getIntent"));
    }

    private void assertShareIntent(Intent intent)
    {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/*", intent.getType());
        // Only the end of the text is fixed: it must end in the store listing's package query.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.downloader.facebook.videodownloaderfacebook"));
    }
}
