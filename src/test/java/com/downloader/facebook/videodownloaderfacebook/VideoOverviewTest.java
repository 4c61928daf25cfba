package com.downloader.facebook.videodownloaderfacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoOverviewTest
{
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File folder;

    @Before
    public void launch()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // This is the same folder downloads go to: Movies/VideoDownloaderFacebook under external
        // storage.
        folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES + "/VideoDownloaderFacebook");
    }

    /**
     * Makes an empty file with the given modification time, which the list orders by, newest
     * first.
     */
    private File video(String name, long lastModified) throws IOException
    {
        folder.mkdirs();
        File file = new File(folder, name);
        new FileOutputStream(file).close();
        file.setLastModified(lastModified);
        return file;
    }

    private GridView openVideos()
    {
        shadowOf(activity).clickMenuItem(R.id.action_videooverview);
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) activity.findViewById(R.id.gv_list_video);
    }

    private AlertDialog clickItem(GridView grid, int position)
    {
        // Taps the child view at the position, which opens the choose_action dialog for that item.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.choose_action), shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void listShowsTheFolderNewestFirst() throws IOException
    {
        // At 1,000,000 and 2,000,000 ms, the newer file must come first.
        File older = video("older.mp4", 1000000L);
        File newer = video("newer.mp4", 2000000L);
        GridView grid = openVideos();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newer, grid.getAdapter().getItem(0));
        assertEquals(older, grid.getAdapter().getItem(1));
    }

    @Test
    public void emptyFolderIsCreated()
    {
        // No file is made here, so the folder is absent until the screen opens. Opening it creates
        // the folder and shows zero items.
        assertFalse(folder.exists());
        assertEquals(0, openVideos().getAdapter().getCount());
        assertTrue(folder.isDirectory());
    }

    @Test
    public void unavailableStorageListsNoVideos() throws IOException
    {
        // External storage is pointed beneath a plain file, so the folder cannot exist. The screen
        // must then show zero items, not fail.
        File notAFolder = new File(activity.getCacheDir(), "storage");
        new FileOutputStream(notAFolder).close();
        ShadowEnvironment.setExternalStorageDirectory(new File(notAFolder, "sdcard").toPath());
        assertEquals(0, openVideos().getAdapter().getCount());
    }

    @Test
    public void thumbnailIsMadeAfterTheScreenComesBackAndTheThreadStopsWithTheScreen() throws Exception
    {
        File file = video("clip.mp4", 1000000L);
        // Registers a 64x48 frame for this file's path, so the retriever can make a thumbnail.
        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        GridView grid = openVideos();
        // No thumbnail shows right after opening. It must appear once the screen has gone through
        // stop and resume.
        assertNull(shownThumbnail(grid));
        controller.pause().stop().restart().resume();

        // Polls up to 50 × 100 ms = 5 s, idling so the image the thread posts is applied.
        for (int i = 0; i < 50 && shownThumbnail(grid) == null; i++)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The thumbnail is cached as <name>.jpg in the cache dir, here clip.mp4.jpg.
        assertTrue(new File(activity.getCacheDir(), "clip.mp4.jpg").length() > 0);
        assertNotNull(shownThumbnail(grid));

        // The thread must still be alive while the screen shows, and must end within 2 s once the
        // browser replaces the screen.
        Thread thumbnailThread = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.container), "thumbnailThread");
        assertTrue(thumbnailThread.isAlive());
        shadowOf(activity).clickMenuItem(R.id.action_webbrowser);
        shadowOf(Looper.getMainLooper()).idle();
        thumbnailThread.join(2000);
        assertFalse(thumbnailThread.isAlive());
    }

    private Bitmap shownThumbnail(GridView grid)
    {
        ImageView iv = (ImageView) grid.getChildAt(0).findViewById(R.id.iv_overview_item);
        // The item's drawable is a BitmapDrawable even before a thumbnail exists, with a null
        // bitmap until then.
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    @Test
    public void playOffersPlayersForTheVideo() throws IOException
    {
        File file = video("clip.mp4", 1000000L);
        // Item 0 of the action dialog is play.
        shadowOf(clickItem(openVideos(), 0)).clickOnItem(0);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.choose_video_play), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), play.getData());
        assertEquals("video/mp4", play.getType());
    }

    @Test
    public void deleteRemovesTheFileAndItsItem() throws IOException
    {
        File file = video("clip.mp4", 1000000L);
        GridView grid = openVideos();
        // Item 1 is delete. The file goes, and the grid updates without being reopened.
        shadowOf(clickItem(grid, 0)).clickOnItem(1);
        assertFalse(file.exists());
        assertEquals(0, grid.getAdapter().getCount());
    }
}
