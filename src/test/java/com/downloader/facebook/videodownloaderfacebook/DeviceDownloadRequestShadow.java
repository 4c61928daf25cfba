package com.downloader.facebook.videodownloaderfacebook;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Host correction: Robolectric refuses a public directory that is not a standard one on SDK 29+ by SDK
 * level alone, while a device creates it for an app that targets SDK 22, as this one does. As on a device, the
 * public directory lies in the external storage directory, where the videos screen lists it.
 */
@Implements(DownloadManager.Request.class)
public class DeviceDownloadRequestShadow extends ShadowDownloadManager.ShadowRequest
{
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath)
    {
        // This gives the same place as a device, external storage/dirType. DownloadTest expects
        // Movies/VideoDownloaderFacebook/clip_a.mp4 under it.
        File dir = new File(Environment.getExternalStorageDirectory(), dirType);
        dir.mkdirs();
        setDestinationFromBase(dir, subPath);
        // Returns the real request, so calls chain as on the framework.
        return request;
    }
}
