package com.downloader.facebook.videodownloaderfacebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FragmentVideoOverview extends Fragment implements AdapterView.OnItemClickListener
{
    private File rootOverview;
    private Vector<File> listVideoFiles = new Vector<>();
    private ConcurrentLinkedQueue<File> Thumbnailqueue=new ConcurrentLinkedQueue<>();
    private TreeSet<String> FileOnThumbnail=new TreeSet<>();
    private ThumbnailThread thumbnailThread=new ThumbnailThread();
    private Handler handler=new Handler();

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
    }

    /**
     * Ordering is by lastModified, newest first. A file modified at 200 sorts before one at 100.
     */
    private void sort(List<File> itemLocationList)//sort files by date, newest first
    {
        Collections.sort(itemLocationList, new Comparator<File>()
        {
            @Override
            public int compare(File f1, File f2)
            {
                long l1 = f1.lastModified();
                long l2 = f2.lastModified();

                // Comparing with < and > instead of subtracting avoids overflow when the long
                // difference is cast to int.
                if (l1 < l2)
                    return 1;
                else if (l1 > l2)
                    return -1;
                else
                    return 0;
            }
        });
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // start() throws IllegalThreadStateException if this thread was already started, e.g. on a
        // resume without an onStop in between. Ignoring it keeps the running thread.
        try
        {
            thumbnailThread.start();
        }
        catch (IllegalThreadStateException e)
        {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The interrupt ends the thread at its next sleep or loop check.
        thumbnailThread.interrupt();
        thumbnailThread=new ThumbnailThread();//a finished thread can't be started again on resume
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Videos are listed from <external storage>/Movies/VideoDownloaderFacebook, which is
        // created on first use.
        rootOverview=new File(Environment.getExternalStorageDirectory(),Environment.DIRECTORY_MOVIES);
        rootOverview=new File(rootOverview, "VideoDownloaderFacebook");
        if(!rootOverview.exists())//create the base directory for the storing of all files
        {
            rootOverview.mkdirs();
        }
        //collect the video files of the base directory
        File[] files=rootOverview.listFiles();
        if(files==null)//the storage isn't available, so there are no videos to list
        {
            files=new File[0];
        }
        Log.e(null,"has videos: "+files.length);
        // Files are appended to the field list, which the adapter reads directly.
        for(File f:files)
        {
            listVideoFiles.add(f);
        }
        //sort the list, so the last modified file will be shown first
        sort(listVideoFiles);

        Log.e(null,"List video files: "+listVideoFiles.size());
        View rootView=LayoutInflater.from(MainActivity.activity).inflate(R.layout.fragment_video_overview,null);
        GridView gv_list_video=(GridView)rootView.findViewById(R.id.gv_list_video);
        gv_list_video.setOnItemClickListener(this);
        gv_list_video.setAdapter(new listVideoAdapter());
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
    {
        //show a alert dialog, that allows only one of the following tasks
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.activity);
        dialogBuilder.setItems(new CharSequence[]{getString(R.string.play), getString(R.string.delete)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is "play" and 1 is "delete", in the order of the items array above.
                if (which == 0)
                {
                    //Play Action
                    Intent intent = new Intent();
                    intent.setDataAndType(Uri.fromFile(listVideoFiles.get(position)), "video/mp4");
                    startActivity(Intent.createChooser(intent,getString(R.string.choose_video_play)));

                } else
                {
                    //Delete Action
                    File deleteFile = listVideoFiles.get(position);
                    // The entry leaves the list before the file is deleted, so the grid no longer
                    // shows it even if delete() fails.
                    listVideoFiles.remove(position);
                    deleteFile.delete();
                    View view = getView();
                    if (view != null)
                    {
                        GridView gv_list_video = (GridView) view.findViewById(R.id.gv_list_video);
                        ((listVideoAdapter) (gv_list_video.getAdapter())).notifyDataSetChanged();
                    }
                }
            }
        });
        dialogBuilder.setTitle(R.string.choose_action);
        AlertDialog dialog=dialogBuilder.create();
        dialog.show();
    }


    private class listVideoAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return listVideoFiles.size();
        }

        @Override
        public Object getItem(int position)
        {
            return listVideoFiles.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.e(null,"getView");
            //inflate the item layout if necessary
            if(convertView==null)
            {
                convertView= LayoutInflater.from(MainActivity.activity).inflate(R.layout.video_overview_item,null);
            }
            ImageView iv=(ImageView) convertView.findViewById(R.id.iv_overview_item);
            File file=listVideoFiles.get(position);
            // Thumbnails are cached as "<video file name>.jpg" in the app cache dir; that name is
            // the same one ThumbnailThread writes.
            File thumbnail=new File(MainActivity.activity.getCacheDir(),file.getName()+".jpg");
            if(thumbnail.exists())
            {
                iv.setImageURI(Uri.fromFile(thumbnail));
            }
            else//set the Image to null, while the thumbnail hasn't exist
            {
                iv.setImageBitmap(null);
                //and add the item to the queue, if the filename hasn't already exist in the waitlist
                if(!FileOnThumbnail.contains(file.getAbsolutePath()))
                {
                    Thumbnailqueue.add(file);
                    FileOnThumbnail.add(file.getAbsolutePath());
                }
            }
            return convertView;
        }


    }
    /**
     * The thread drains Thumbnailqueue once per second until it is interrupted. Each finished
     * thumbnail triggers a grid refresh on the UI thread.
     */
    private class ThumbnailThread extends Thread
    {
        @Override
        public void run() {
            while (!isInterrupted())
            {
                try
                {
                    // An interrupt during the sleep arrives as the exception below, which ends the
                    // thread; otherwise the loop condition catches it.
                    Thread.sleep(1000);
                } catch (InterruptedException e)
                {
                    return;//thread was interrupted
                }
                while (Thumbnailqueue.size() > 0)
                {
                    try
                    {

                        File file = Thumbnailqueue.poll();
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(file.getAbsolutePath());
                        Log.e(null, "get thumbnail");
                        byte[] embeded = mmr.getEmbeddedPicture();
                        Bitmap bm;
                        // A picture embedded in the file is preferred; only without one is a frame
                        // taken from the video.
                        if (embeded == null) {
                            bm = mmr.getFrameAtTime();
                        } else {
                            bm = BitmapFactory.decodeByteArray(embeded, 0, embeded.length);
                        }
                        if (bm != null) {

                            try {
                                // The bitmap is cropped and scaled to 512x512 and saved as JPEG at
                                // quality 85.
                                bm = ThumbnailUtils.extractThumbnail(bm, 512, 512);
                                String filename = file.getName();
                                FileOutputStream fos = new FileOutputStream(new File(MainActivity.activity.getCacheDir(), filename + ".jpg"));
                                bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                                fos.close();
                                Log.e(null, "save thumbnaial");
                                handler.post(refreshList);//refresh the list of gridview list
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The path is released even when no bitmap was produced, so a later
                        // getView queues that file again.
                        if (FileOnThumbnail.contains(file.getAbsolutePath())) {
                            FileOnThumbnail.remove(file.getAbsolutePath());
                        }
                    } catch (Exception e) //error while processing the file
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    private Runnable refreshList=new Runnable() {
        @Override
        public void run()
        {
            // Posted from ThumbnailThread. It does nothing when the fragment has no view.
            View view=getView();
            if(view!=null)
            {
                GridView gv_list_video=(GridView)view.findViewById(R.id.gv_list_video);
                ((listVideoAdapter)(gv_list_video.getAdapter())).notifyDataSetChanged();
            }
        }
    };
}
