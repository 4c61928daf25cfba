/*
 * Hosts a WebView that starts at the Facebook site and watches the requests its pages make for
 * video files. A request whose host contains "scontent" or whose path contains ".mp4", and whose
 * path also contains "video", gets an empty response; it also triggers a dialog, posted through
 * the shared Handler, that passes the Uri to MainActivity.activity.addDownload when confirmed. On
 * API 16 and below, a fullscreen video's Uri is read from the platform video view by reflection
 * and offered the same way. A progress bar follows page loading, and forward, backward and the
 * saved-state hooks let the activity drive and restore the browser.
 */
package com.downloader.facebook.videodownloaderfacebook;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Field;

public class FragmentBrowser extends Fragment
{

    /**
     * Set in onCreateView and destroyed in onDestroy; forward and backward check it for null
     * because they can be called before onCreateView has run.
     */
    private WebView wv;
    /**
     * Built when the fragment object is constructed, so it posts to that thread's looper; every
     * WebView callback that shows a dialog goes through it.
     */
    private Handler handler=new Handler();
    /**
     * Filled by onDetach with the WebView state; the Bundle is created on the first detach and
     * reused after that.
     */
    private Bundle rootSave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.e(null,"OnCreate");
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        wv= (WebView) rootView.findViewById(R.id.wv);
        // Two clients are needed because shouldInterceptRequest takes a String url below API 21
        // and a WebResourceRequest from 21 on; both branches apply the same video test.
        if(Build.VERSION.SDK_INT<21)//api below 21
        {
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, final java.lang.String url)
                {//only used on APIs below 21

                    // The host and path of the parsed Uri may each be null, for example for an
                    // opaque Uri, so each is checked before it is used.
                    Uri uri=Uri.parse(url);
                    if(uri!=null)
                    {
                        String host=uri.getHost();
                        // Example: a path like /v/t42/video_clip.mp4 passes this test and the
                        // "video" check below, while an .mp4 whose path lacks "video" passes here
                        // but then loads normally.
                        if (host != null && (host.contains("scontent") || (uri.getPath()!=null && uri.getPath().contains(".mp4"))))
                        {
                            String path=uri.getPath();
                            if(path!=null && path.contains("video"))
                            {
                                // shouldInterceptRequest is called off the UI thread, so the
                                // dialog is built inside a Runnable posted to the handler instead
                                // of here.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //display the select Dialog
                                        final AlertDialog.Builder downloadAskBuilder = new AlertDialog.Builder(MainActivity.activity);
                                        downloadAskBuilder.setTitle(R.string.ask_download);
                                        downloadAskBuilder.setMessage(R.string.want_download);
                                        downloadAskBuilder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Only a confirmed choice queues the download;
                                                // cancelling just drops the Uri, and the request has
                                                // already been answered with the empty response
                                                // either way.
                                                MainActivity.activity.addDownload(uri);
                                            }
                                        });
                                        // A null listener means the cancel button only closes the
                                        // dialog.
                                        downloadAskBuilder.setNegativeButton(android.R.string.cancel, null);
                                        AlertDialog downloadAsk = downloadAskBuilder.create();
                                        downloadAsk.show();
                                    }
                                });
                                // Returning a non-null response, even an empty one, stops the
                                // WebView from fetching the video itself, so the page's player
                                // gets no data whether or not the user downloads.
                                return new WebResourceResponse("", "", null);
                            }
                        }
                    }
                    // Every request that fails the tests falls through to the default, which lets
                    // the WebView load it normally.
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    Log.e(null,"page started");
                    // getView can be null when the fragment's view is already gone while a page is
                    // still loading, hence the check before touching the progress bar.
                    View views=getView();
                    if(views!=null)
                    {
                        ((ProgressBar) views.findViewById(R.id.pb_webview)).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        else//api 21 and above
        {
            // Same test as the branch above, but the Uri comes from the request object instead of
            // parsing a string.
            wv.setWebViewClient(new WebViewClient() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, final WebResourceRequest request)
                {
                    Uri uri=request.getUrl();
                    if(uri!=null)
                    {
                        String host=uri.getHost();
                        if (host != null && (host.contains("scontent") || (uri.getPath()!=null && uri.getPath().contains(".mp4"))))//only process links which seems to be video-links
                        {
                            String path=uri.getPath();
                            if(path!=null && path.contains("video"))
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //display the select Dialog
                                        final AlertDialog.Builder downloadAskBuilder = new AlertDialog.Builder(MainActivity.activity);
                                        downloadAskBuilder.setTitle(R.string.ask_download);
                                        downloadAskBuilder.setMessage(R.string.want_download);
                                        downloadAskBuilder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                MainActivity.activity.addDownload(uri);
                                            }
                                        });
                                        downloadAskBuilder.setNegativeButton(android.R.string.cancel, null);
                                        AlertDialog downloadAsk = downloadAskBuilder.create();
                                        downloadAsk.show();
                                    }
                                });
                                return new WebResourceResponse("", "", null);
                            }
                        }
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.e(null,"page started");
                    View views=getView();
                    if(views!=null)
                    {
                        ((ProgressBar) views.findViewById(R.id.pb_webview)).setVisibility(View.VISIBLE);
                    }
                }
            });

        }
        // Progress reaching 100 hides the bar; onPageStarted makes it visible again for the next
        // page.
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                Log.e(null,"progress changed to: "+newProgress);
                View views=getView();
                if(views!=null)
                {
                    ProgressBar pb=((ProgressBar) views.findViewById(R.id.pb_webview));
                    // Example: reports of 10, 70 and 100 set the bar to 10 and then 70, and the
                    // 100 hides it without setting the value.
                    if(newProgress==100)
                    {
                        pb.setVisibility(View.GONE);
                    }
                    else
                    {
                        pb.setProgress(newProgress);
                    }
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback)
            {
                // Only API 16 and below use the reflective lookup, and that branch does not call
                // super; newer versions go straight to the default handling in the else branch.
                if (Build.VERSION.SDK_INT <= 16)
                {
                    Log.e(null,"Custom View");
                    if (view instanceof FrameLayout)
                    {
                        try
                        {
                            FrameLayout frame = (FrameLayout) view;
                            // get the enclosing video view of the surface
                            Field privateField = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView").getDeclaredField("this$0");
                            privateField.setAccessible(true);
                            // get mUri object
                            Field uriField = privateField.getType().getSuperclass().getDeclaredField("mUri");
                            uriField.setAccessible(true);
                            Field mPlayerField = privateField.getType().getSuperclass().getDeclaredField("mPlayer");
                            mPlayerField.setAccessible(true);
                            // The frame's focused child is taken to be the surface view; if it is
                            // some other class, get throws and the catch below handles it.
                            Object obj = privateField.get(frame.getFocusedChild());
                            if (obj != null)
                            {
                                Object uriObj = uriField.get(obj);

                                // The dialog is only offered when both a Uri and a player object
                                // are set on the video view.
                                if (uriObj != null)
                                {
                                    Object mp = mPlayerField.get(obj);
                                    if (mp != null)
                                    {
                                        //execute the dialog on ui-thread
                                        final Uri murl=(Uri)uriObj;
                                        // The Uri was copied into a final local so this posted
                                        // Runnable can capture it.
                                        handler.post(new Runnable()
                                        {

                                            @Override
                                            public void run()
                                            {
                                                //display the select Dialog
                                                final AlertDialog.Builder downloadAskBuilder = new AlertDialog.Builder(MainActivity.activity);
                                                downloadAskBuilder.setTitle(R.string.ask_download);
                                                downloadAskBuilder.setMessage(R.string.want_download);
                                                downloadAskBuilder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        MainActivity.activity.addDownload(murl);
                                                    }
                                                });
                                                downloadAskBuilder.setNegativeButton(android.R.string.cancel, null);
                                                AlertDialog downloadAsk = downloadAskBuilder.create();
                                                downloadAsk.show();
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception e)
                        {
                            // Any reflection failure, such as the class or a field not existing on
                            // this device, only prints a stack trace and no dialog appears.
                            e.printStackTrace();
                        }
                    }
                }
                else
                {

                    super.onShowCustomView(view, callback);
                }
            }
        });
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setBuiltInZoomControls(true);
        // A saved Bundle restores the back/forward history and the current page; only a fresh
        // start loads the Facebook home page.
        if(savedInstanceState!=null)
        {
            wv.restoreState(savedInstanceState);
        }
        else
        {
            //initialize browser with main facebook URL
            wv.loadUrl("http://www.facebook.com");
        }
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // Releases the WebView's resources before the fragment itself is torn down.
        wv.destroy();
        super.onDestroy();
    }

    public void forward()
    {
        if(wv!=null && wv.canGoForward())//a new browser has no page until it's shown
            wv.goForward();
    }

    public void backward()
    {
        if(wv!=null && wv.canGoBack())//a new browser has no page until it's shown
            wv.goBack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the back/forward list into the same Bundle that onCreateView and
        // onActivityCreated later receive.
        wv.saveState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        wv.restoreState(savedInstanceState);
        // Retaining the instance keeps this fragment object, and with it its fields, across
        // configuration changes of the activity.
        setRetainInstance(true);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        if(rootSave==null)
        {
            rootSave=new Bundle();
        }
        // Overwrites rootSave with the current WebView state on each detach.
        wv.saveState(rootSave);
    }
}
