/*
 * Shows one of three screens in a single container (a browser, a downloads list and a video
 * overview), switched from the action bar menu, and queues video downloads with the system
 * DownloadManager. The browser fragment is kept in a field so it keeps its state across screen
 * switches and can be told to go forward or back; the other two screens are built fresh each time.
 * Each queued download id goes into a vector handed out by getDownloads, and a receiver registered
 * in onCreate and unregistered in onDestroy drops the id when the system reports that download
 * complete. An ad bubble is cached at startup and shown one second after it loads.
 */
package com.downloader.facebook.videodownloaderfacebook;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.OnAdLoadInterface;

import java.util.Vector;

/**
 * MainActivity is the central class of this App.
 * Here are initialised the different Fragments and the download manager.
 * This class contain functions to switch the Fragments and use the Fragment-references.
 */

public class MainActivity extends ActionBarActivity
{
    /**
     * Ids of downloads queued by addDownload that have not yet reported completion; getDownloads
     * returns this same instance, so callers see later additions and removals.
     */
    private Vector<Long> downloadIds = new Vector<Long>();
    private ShareActionProvider mShareActionProvider;
    /**
     * Holds the most recently created instance, assigned at the start of onCreate.
     */
    public static MainActivity activity = null;
    /**
     * The single browser fragment reused whenever the browser screen is shown.
     */
    private FragmentBrowser fragmentBrowser;
    private Appnext appnext;
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        activity = this;
        super.onCreate(savedInstanceState);

        // Setting for the actionbar has to be done here
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_launcher);
        ab.setHomeActionContentDescription(R.string.browser);

        setContentView(R.layout.activity_main);


        // Initialize the different fragments
        if (savedInstanceState == null)
        {
            fragmentBrowser= new FragmentBrowser();
            // Tagged "Browser" so a recreated activity can find it again by tag.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentBrowser, "Browser").commit();
        }
        else//recreated: take the restored browser, or a new one if another screen was shown
        {
            fragmentBrowser=(FragmentBrowser)getSupportFragmentManager().findFragmentByTag("Browser");
            if(fragmentBrowser==null)
            {
                // This new fragment is not added to the container here; it appears only when the
                // home or browser menu item replaces the current screen with it.
                fragmentBrowser= new FragmentBrowser();
            }
        }
        // Registering to receive callbacks after download finish
        registerReceiver(downloadCompleteListener, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        appnext = new Appnext(this);
        appnext.setAdLoadInterface(new OnAdLoadInterface() {
            @Override
            public void adLoaded() {
                // Shows the bubble one second after the ad finishes caching, posted through the
                // handler created with the activity.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        appnext.showBubble();
                    }
                },1000);

            }
        });
        appnext.setAppID("YOUR_APPNEXT_APP_ID");
        // Starts loading the ad; adLoaded above runs once it is ready.
        appnext.cacheAd();

    }
    @Override
    public void onBackPressed(){
        // Back first closes a visible ad bubble, and only performs normal back navigation when no
        // bubble is shown.
        if(appnext != null && appnext.isBubbleVisible()){
            appnext.hideBubble();
        }else{
            super.onBackPressed();
        }
    }
    @Override
    public void onDestroy()
    {
        // Pairs with registerReceiver in onCreate; Android reports a leaked receiver if it is left
        // registered.
        unregisterReceiver(downloadCompleteListener);
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.action_share);

        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        // Null when the menu item has no action provider; the share item is still handled in
        // onOptionsItemSelected.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(getDefaultIntent());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        boolean b = true;
        if (id == android.R.id.home) {
            Log.e(null,"home click");
            // Home and the browser item both put the kept browser fragment back;
            // commitAllowingStateLoss lets the swap go through even after state was saved, at the
            // cost of not restoring it if the activity is then recreated.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentBrowser, "Browser").commitAllowingStateLoss();
        } else if (id == R.id.action_share) {
            MainActivity.this.startActivity(Intent.createChooser(getDefaultIntent(), "Choose app to using"));
        } else if (id == R.id.action_downloads) {
            // Downloads and video overview screens are new instances each time, so they start from
            // fresh state.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentDownloads(), "Downloads").commitAllowingStateLoss();
        } else if (id == R.id.action_videooverview) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentVideoOverview(), "VideoOverview").commitAllowingStateLoss();
        } else if (id == R.id.action_webbrowser) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentBrowser, "Browser").commitAllowingStateLoss();
        } else if(id == R.id.action_forward){
            // Forward and back act on the browser fragment even while another screen is showing.
            fragmentBrowser.forward();
        } else if(id == R.id.action_back){
            fragmentBrowser.backward();
        } else if (id == R.id.action_help){
            AlertDialog.Builder DialogHelpBuilder = new AlertDialog.Builder(MainActivity.this);
            DialogHelpBuilder.setTitle(R.string.help);
            DialogHelpBuilder.setMessage(R.string.help_description);
            DialogHelpBuilder.setPositiveButton(android.R.string.ok, null);
            final AlertDialog dialog = DialogHelpBuilder.create();
            dialog.show();
        } else {
            // Unhandled ids go to the superclass, whose result is returned; every handled item
            // returns true.
            b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    // Starts the downloadmanager
    public void addDownload(Uri downloadUrl)
    {
        DownloadManager downloaderManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(downloadUrl);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);
        // Hidden from the system downloads list, so the download is visible through its
        // notification.
        request.setVisibleInDownloadsUi(false);
        // Title and file name both use the last path segment; for a URL ending in
        // "/v/clip.mp4?x=1" that is "clip.mp4", since the query is not part of the path.
        request.setTitle(downloadUrl.getLastPathSegment());


        // setNotificationVisibility exists only from API level 11 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Show the system notification while the download is running
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setDestinationInExternalPublicDir(String.format("%s/%s", Environment.DIRECTORY_MOVIES, "VideoDownloaderFacebook"), downloadUrl.getLastPathSegment());
        long id = downloaderManager.enqueue(request);
        // Enqueue returns the id that the completion broadcast later carries in EXTRA_DOWNLOAD_ID.
        downloadIds.add(id);
        Toast.makeText(this, getString(R.string.start_download, downloadUrl.getLastPathSegment()), Toast.LENGTH_LONG).show();
    }

    // Return a Vector with all DownloadID
    public Vector<Long> getDownloads()
    {
        return downloadIds;
    }

    // Broadcast receiver for enabling the possibility to remove the DownloadID from downloadIds when Download finish
    private BroadcastReceiver downloadCompleteListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Boxing into Long makes the next line call Vector.remove(Object), removing the
            // matching id value rather than Vector.remove(int) removing by index; an id not in the
            // vector leaves it unchanged, and an intent without the extra gives 0.
            Long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            downloadIds.remove(id);
        }
    };

    public Intent getDefaultIntent()
    {
        // Plain-text share message with a store link built from the runtime package name; used by
        // both the share provider and the chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "Get the new video downloader for facebook on google play. https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName());
        return intent;
    }

}
