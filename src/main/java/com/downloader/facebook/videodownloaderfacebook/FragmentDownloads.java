/*
 * Shows download ids kept by MainActivity.activity, with progress as reported by the system
 * DownloadManager. The adapter drops finished or vanished downloads when it is built. While the
 * fragment is resumed, a Timer fires every 500 ms on its own thread, drops them again from the
 * activity's list and posts a list refresh to the Handler. onResume and onPause start and stop
 * that timer, so polling only happens while the fragment is in the foreground.
 */
package com.downloader.facebook.videodownloaderfacebook;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FragmentDownloads extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Non-null only between onResume and onPause.
     */
    private Timer timer;
    /**
     * Created with the fragment; the timer thread posts its list refresh through it so the adapter
     * is only touched on this handler's thread.
     */
    private Handler handler=new Handler();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        ListView lv =(ListView)rootView.findViewById(R.id.lv_downloads);
        lv.setOnItemClickListener(this);
        lv.setAdapter(new DownloadBaseAdapter());
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //start the timer, which refreshes the progressbars each 500ms
        timer=new Timer();
        //a cancelled TimerTask can't be scheduled again, so schedule a fresh wrapper each time
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Delegates to the timerTask field, so its idremove list is the same object across
                // every timer the fragment starts.
                timerTask.run();
            }
        },500L,500L);
    }

    @Override
    public void onPause() {
        super.onPause();
        //stop the timer, onResume starts a new one
        if(timer!=null) {
            // cancel stops further runs of the wrapper task; a run already in progress is allowed
            // to finish.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private class DownloadBaseAdapter extends BaseAdapter
    {
        /**
         * The initializer value is replaced in the constructor by the list returned from
         * getDownloads.
         */
        private Vector<Long> DownloadItems=new Vector<>();
        private DownloadManager downloadManager;
        public DownloadBaseAdapter()
        {
            DownloadItems=MainActivity.activity.getDownloads();
            downloadManager= (DownloadManager) MainActivity.activity.getSystemService(Context.DOWNLOAD_SERVICE);
            LinkedList<Long> idremove=new LinkedList<>();
            for(Long id:DownloadItems)//remove all finished items on startup from the list
            {
                Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                //a download removed from the download manager has no row and is dropped as well
                if(!c.moveToFirst() || c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))==DownloadManager.STATUS_SUCCESSFUL)
                {
                    idremove.addFirst(id);
                }
                c.close();
            }
            for(Long id:idremove)//remove the item from the list without Exception in Iterator
            {
                // id is a Long, so this calls Vector.remove(Object) and removes that value rather
                // than the element at index id.
                DownloadItems.remove(id);
            }
        }

        @Override
        public int getCount() {
            return DownloadItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return DownloadItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView==null)
            {
                convertView= LayoutInflater.from(MainActivity.activity).inflate(R.layout.download_adapter_item,null);
            }
            long id=DownloadItems.get(position);
            Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id));
            if(!c.moveToFirst())//the download was removed from the download manager, the timer drops it
            {
                c.close();
                return convertView;
            }
            long DownloadedBytes= c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long DownloadSize=c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            String downloadTitleD=c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
            TextView downloadTitle=(TextView) convertView.findViewById(R.id.download_title);
            downloadTitle.setText(downloadTitleD);
            TextView view =(TextView) convertView.findViewById(R.id.download_size);
            ProgressBar pb=(ProgressBar) convertView.findViewById(R.id.download_progress);
            // Example: 2,500,000 of 10,000,000 bytes gives 25.0, shown as 25 on a bar with max
            // 100; the cast to int truncates any fraction.
            final double percent=((double)DownloadedBytes)/((double) DownloadSize)*100;
            pb.setMax(100);
            pb.setProgress((int)percent);
            c.close();
            return convertView;
        }
    }
    private TimerTask timerTask=new TimerTask() {
        // Kept as a field and cleared at the start of each run, so one list is reused between
        // ticks.
        private LinkedList<Long> idremove=new LinkedList<>();

        @Override
        public void run()
        {
            //get the download status of the active items
            idremove.clear();
            DownloadManager downloadManager= (DownloadManager) MainActivity.activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Vector<Long> DownloadIds=MainActivity.activity.getDownloads();
            for(Long id:DownloadIds)
            {
                Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                //a download removed from the download manager has no row and is dropped as well
                if(!c.moveToFirst() || c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))==DownloadManager.STATUS_SUCCESSFUL) {
                    idremove.addFirst(id);
                }
                c.close();
            }
            // Removal happens after the query loop, so the Vector is not changed while it is being
            // iterated.
            for(Long id:idremove)
            {
                DownloadIds.remove(id);
            }
            //refresh the list of downloads
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // getView is null once the fragment's view is destroyed, and the refresh is
                    // then skipped; otherwise the adapter is the DownloadBaseAdapter set in
                    // onCreateView.
                    View rootView=getView();
                    if(rootView!=null)
                    {
                        ListView lv=(ListView)rootView.findViewById(R.id.lv_downloads);
                        ((DownloadBaseAdapter)(lv.getAdapter())).notifyDataSetChanged();
                    }
                }
            });
        }
    };
}
