/*
 * Loads up to four ads through AppnextAPI, downloads each ad's image on a background thread, then
 * rotates through the ads once a minute, drawing the image on the left, the title near the top and
 * a one-line ellipsized description near the bottom. The view stays GONE until the first ad is
 * applied. Data flows from the ad listener, which fills ads and the parallel AdImage vector, to a
 * Timer task that picks the next index off the main thread and posts the field updates through the
 * handler, and from there to onDraw. Clicks report the ad currently shown. Detaching cancels the
 * timer, and a synchronized flag keeps a timer from starting after detachment.
 */
package daltaza.com.libadvertise;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class AdView extends View {
    private ArrayList<AppnextAd> ads;
    /**
     * Index of the ad the next timer tick will show; wraps to 0 after the last ad.
     */
    private int currentAdPos = 0;
    /**
     * Written in the synchronized onDetachedFromWindow and read inside a block synchronized on
     * this view, so a load that finishes after detachment does not start a timer, and one that
     * started before is cancelled.
     */
    private boolean detached;

    @Override
    public synchronized void onDetachedFromWindow(){
        detached = true;
        if(timer != null){
            timer.cancel();
        }
        super.onDetachedFromWindow();
    }

    private AppnextAPI appnextapi;
    private String AdId;
    private float adTextSize;
    private int TextColor1 = Color.BLACK;
    private int TextColor2 = Color.GRAY;
    private String Title;
    private String Description;
    private Bitmap AdBitmap;
    /**
     * One entry per ad in the same order as ads, null where the image could not be fetched, so an
     * ad's index also finds its image.
     */
    private Vector<Bitmap> AdImage = new Vector<Bitmap>();
    private TextPaint mTextPaint1;
    private float mTextWidth1;
    private TextPaint mTextPaint2;
    private float mTextWidth2;
    private float mTextHeight1;
    private float mTextHeight2;
    private Handler handler = new Handler();
    private Timer timer;
    private Paint paint = new Paint();
    /**
     * Set while a posted update is still pending; a tick that fires before the handler has run it
     * is skipped without advancing the index.
     */
    private boolean ThreadLocked;
    private AppnextAd currentAd;

    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if(ads != null && ads.size() > 0 && !ThreadLocked){
                ThreadLocked = true;
                // Copied because currentAdPos advances right after posting, before the runnable
                // runs.
                final int adPos = currentAdPos;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the handler's thread, the one that created the view, so view
                        // fields and invalidate are touched there.
                        AppnextAd adset = ads.get(adPos);
                        Title = adset.getAdTitle();
                        Description = adset.getAdDescription();
                        AdBitmap = AdImage.get(adPos);
                        currentAd = adset;
                        invalidateTextPaintAndMeasurements();
                        setVisibility(View.VISIBLE);
                        invalidate();
                        ThreadLocked = false;
                    }
                });
                // With four ads, successive ticks show indexes 0, 1, 2, 3, 0 and so on.
                if(currentAdPos+1 >= ads.size()){
                    currentAdPos = 0;
                }else{
                    currentAdPos++;
                }
            }
        }
    };
    private Rect bounds = new Rect();

    public AdView(Context context) {
        super(context);
        init(null, 0);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.AdView, defStyle, 0);
        // With the one-argument constructor attrs is null, so this reads no XML value and stays
        // null.
        this.AdId = a.getString(R.styleable.AdView_AdId);
        if(a.hasValue(R.styleable.AdView_adTextSize)) {
            // An XML value is a dimension already converted to pixels; either way the default is
            // 24 pixels.
            this.adTextSize = a.getDimension(R.styleable.AdView_adTextSize, 24);
        }else{
            this.adTextSize = 24;
        }

        this.TextColor1 = a.getColor(R.styleable.AdView_adTextColorBig, Color.BLACK);
        this.TextColor2 = a.getColor(R.styleable.AdView_adTextColorSmall, Color.GRAY);
        a.recycle();

        // Set up a default TextPaint object
        mTextPaint1 = new TextPaint();
        mTextPaint1.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint1.setTextAlign(Paint.Align.LEFT);

        mTextPaint2 = new TextPaint();
        mTextPaint2.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint2.setTextAlign(Paint.Align.LEFT);
        // Hidden until the first ad is applied, so onDraw does not run while Title and Description
        // are still null.
        setVisibility(View.GONE);
        appnextapi = new AppnextAPI(getContext(), this.AdId);
        appnextapi.setWillShowLoadingAnimation(true);
        appnextapi.setAdListener(new AppnextAPI.AppnextAdListener() {

            @Override
            public void onAdsLoaded(final ArrayList<AppnextAd> appnextAds) {

                // onAdsLoaded is called when the ads are loaded and ready to be displayed
                Log.e(null,"Success Load Ads");


                // Image downloads block on the network, so they run on a new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(appnextAds != null && appnextAds.size() > 0) {
                            Log.e(null,"Has Ads: "+Integer.toString(appnextAds.size()));

                            ads = appnextAds;

                            for(int i = 0; i < ads.size();i++){

                                AppnextAd ad = ads.get(i);
                                String url = ad.getImageURL();
                                try {
                                    URL uri = new URL(url);
                                    HttpURLConnection httpcon = (HttpURLConnection)uri.openConnection();
                                    // Any response other than 200 stores null for this ad.
                                    if(httpcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        InputStream is = httpcon.getInputStream();
                                        byte[] dl_bytes = new byte[8192];

                                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                        int len;
                                        // Reads the stream in 8 KB chunks until end of stream,
                                        // then decodes all bytes at once; decodeByteArray returns
                                        // null for data it cannot decode, and onDraw skips a null
                                        // image.
                                        while ((len = is.read(dl_bytes, 0, 8192)) != -1) {
                                            bos.write(dl_bytes, 0, len);
                                        }

                                        Bitmap bm = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.size());
                                        AdImage.add(bm);
                                        bos.close();
                                        httpcon.disconnect();

                                    } else {
                                        // Keep AdImage aligned with ads
                                        AdImage.add(null);
                                    }
                                } catch (IOException e) {
                                    AdImage.add(null);
                                }
                            }
                            synchronized (AdView.this) {
                                if(!detached) {//a view detached while the images were loading shows no more ads
                                    timer = new Timer();
                                    // First tick after 10 ms, then one every 60 seconds.
                                    timer.schedule(task, 10, 60000);
                                }
                            }
                        }
                    }
                }).start();

            }

            @Override
            public void onError(String adsError) {
                Log.e(null,"Error appnext: "+adsError);
                // onError is called when an error occurs while loading the ads
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentAd != null) {
                    // This is how you track ad clicked.
                    appnextapi.adClicked(currentAd);
                }
            }
        });


        // Requests four ads; they arrive asynchronously in onAdsLoaded or onError.
        appnextapi.loadAds(new AppnextAdRequest().setCount(4));
    }

    private void invalidateTextPaintAndMeasurements() {
        mTextPaint1.setTextSize(this.adTextSize);
        mTextPaint1.setColor(this.TextColor1);
        mTextPaint1.setFakeBoldText(true);

        // Description is half the title size, for example 24 gives 12.
        mTextPaint2.setTextSize(this.adTextSize/2);
        mTextPaint2.setColor(this.TextColor2);
        mTextWidth1 = mTextPaint1.measureText(Title);
        mTextWidth2 = mTextPaint2.measureText(Description);

        Paint.FontMetrics fontMetrics1 = mTextPaint1.getFontMetrics();
        Paint.FontMetrics fontMetrics2 = mTextPaint2.getFontMetrics();
        // The font's bottom metric, the distance below the baseline, is used in onDraw as a
        // vertical offset for each line.
        mTextHeight1 = fontMetrics1.bottom;
        mTextHeight2 = fontMetrics2.bottom;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();


        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;



        DisplayMetrics dm = getResources().getDisplayMetrics();



        mTextPaint1.getTextBounds(Title, 0, Title.length(), bounds);
        int text1height =  bounds.centerY() * 2 ;
        if(text1height < 0){
            text1height = text1height * -1;
        }



        // Title starts 64 dp from the left, past the 60 dp image column; its baseline is the
        // title's bottom metric plus 10, both multiplied by density, so bottom 6 at density 2
        // gives 32 pixels.
        canvas.drawText(Title,(64 * dm.density) , (mTextHeight1 * dm.density) + (10 * dm.density), mTextPaint1);
        final TextPaint textPaint = new TextPaint( mTextPaint2 );
        // Cut to the canvas width minus 62 dp with a trailing ellipsis so a long description stays
        // on one line; measured with a copy of the small paint.
        CharSequence descrpition_str = TextUtils.ellipsize(Description, textPaint, canvas.getWidth() - (62 * dm.density), TextUtils.TruncateAt.END);

        // Description baseline sits its bottom metric plus 2, multiplied by density, above the
        // canvas bottom.
        canvas.drawText(descrpition_str.toString(), (64 * dm.density) , (canvas.getHeight() - ((mTextHeight2 * dm.density) + (2 * dm.density))), mTextPaint2);

        // Draw the ad image scaled into the left area of the view.
        int pixel= (int) (60 * dm.density);
        if(AdBitmap != null) {
            Log.e(null,"Ad size: width: "+AdBitmap.getWidth()+" height: "+AdBitmap.getHeight());

            Log.e(null,"new Ad size: width: "+AdBitmap.getWidth()+" height: "+AdBitmap.getHeight());
            Matrix m = new Matrix();
            // CENTER keeps the aspect ratio inside a box 60 dp wide and as tall as the view; a
            // 120x120 image at density 2 in an 80-pixel-high view scales by 2/3 to 80x80.
            m.setRectToRect(new RectF(0, 0, AdBitmap.getWidth(), AdBitmap.getHeight()), new RectF(0, 0, pixel, canvas.getHeight()), Matrix.ScaleToFit.CENTER);
            // The scaled copy replaces AdBitmap, so the next draw starts from this copy, not from
            // the downloaded image.
            AdBitmap = Bitmap.createBitmap(AdBitmap, 0, 0, AdBitmap.getWidth(), AdBitmap.getHeight(), m, true);
            canvas.drawBitmap(AdBitmap, 0, 0, paint);
        }
    }
}
