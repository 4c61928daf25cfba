/*
 * Drives the main activity's download queue. addDownload queues a DownloadManager request and
 * records its id, a completion broadcast drops that id, and the downloads screen lists only
 * running entries, refreshed by a timer. Tests change request status and sizes through
 * ShadowDownloadManager. Because the timer runs on real time, they poll with real sleeps, idling
 * the main looper where updates are posted. The controller is kept so a test can pause, resume and
 * stop the activity, and close() can destroy it.
 */
package com.downloader.facebook.videodownloaderfacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * Kept past setup so tests can step through the lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DownloadManager dm;

    @Before
    public void launch()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @After
    public void close()
    {
        controller.destroy();//else the screen's timer goes on against the next test's activity
    }

    @Test
    public void downloadIsQueuedAndForgottenWhenComplete()
    {
        activity.addDownload(Uri.parse("https://video.xx.fbcdn.net/v/clip_a.mp4"));
        activity.addDownload(Uri.parse("https://video.xx.fbcdn.net/v/clip_b.mp4"));
        // Ids are listed in the order addDownload was called.
        long a = activity.getDownloads().get(0);
        long b = activity.getDownloads().get(1);

        DownloadManager.Request request = shadowOf(dm).getRequest(a);
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        // The title and file name come from the URL's last path segment. The file lands in
        // Movies/VideoDownloaderFacebook under external storage, where DeviceDownloadRequestShadow
        // places public directories.
        assertEquals("clip_a.mp4", shadow.getTitle());
        File movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
        assertEquals(Uri.fromFile(new File(movies, "VideoDownloaderFacebook/clip_a.mp4")), shadow.getDestination());
        // Only the latest toast can be read, so it must name the second clip.
        assertEquals(activity.getString(R.string.start_download, "clip_b.mp4"), ShadowToast.getTextOfLatestToast());

        // Completing a must remove only a, leaving b.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, a));
        // The completion receiver runs on the main looper, so the looper is idled before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(b), activity.getDownloads());
    }

    @Test
    public void downloadsScreenShowsRunningDownloadsOnly() throws Exception
    {
        activity.addDownload(Uri.parse("https://video.xx.fbcdn.net/v/done.mp4"));
        activity.addDownload(Uri.parse("https://video.xx.fbcdn.net/v/running.mp4"));
        // Of two downloads, only the running one may be listed, and 100 of 400 bytes must show as
        // a percentage: 100 * 100 / 400 = 25.
        request(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        ShadowDownloadManager.ShadowRequest running = request(1);
        running.setStatus(DownloadManager.STATUS_RUNNING);
        running.setTotalSize(400);
        running.setBytesSoFar(100);

        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = (ListView) activity.findViewById(R.id.lv_downloads);
        ListAdapter adapter = lv.getAdapter();
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, lv);
        assertEquals("running.mp4", ((TextView) row.findViewById(R.id.download_title)).getText().toString());
        assertEquals(25, ((ProgressBar) row.findViewById(R.id.download_progress)).getProgress());

        // Once the last running entry reports success, the timer must drop it from both the
        // adapter and the activity's list. The loop waits up to five seconds, idling the main
        // looper so posted updates apply.
        running.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        long end = System.currentTimeMillis() + 5000;
        while (adapter.getCount() > 0 && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.getDownloads().isEmpty());
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void downloadsRemovedElsewhereDropOutAndTheTimerStopsWithTheScreen() throws Exception
    {
        for (String name : new String[]{"gone.mp4", "removed.mp4", "running.mp4"})
        {
            activity.addDownload(Uri.parse("https://video.xx.fbcdn.net/v/" + name));
        }
        Long running = activity.getDownloads().get(2);
        // Removing the first id from DownloadManager before the screen opens must leave two rows.
        dm.remove(activity.getDownloads().get(0));
        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = (ListView) activity.findViewById(R.id.lv_downloads);
        assertEquals(2, lv.getAdapter().getCount());

        // While paused, another id is removed, and getView on the now stale first row must still
        // return a view.
        controller.pause();
        dm.remove(activity.getDownloads().get(0));
        assertNotNull(lv.getAdapter().getView(0, null, lv));
        // After resume, the removed id must be pruned, leaving only the running one. This loop
        // only sleeps and never idles the main looper, so the list must change without it.
        controller.resume();
        long end = System.currentTimeMillis() + 5000;
        while (activity.getDownloads().size() > 1 && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList(running), activity.getDownloads());

        // Once stopped, the timer must not run: 1.2 seconds after the running download succeeds,
        // it is still listed.
        controller.pause().stop();
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(shadowOf(dm).getRequest(running))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Thread.sleep(1200);
        assertEquals(Arrays.asList(running), activity.getDownloads());
    }

    /**
     * Returns the shadow request for the download at the given position in the activity's list.
     */
    private ShadowDownloadManager.ShadowRequest request(int index)
    {
        return Shadow.extract(shadowOf(dm).getRequest(activity.getDownloads().get(index)));
    }
}
