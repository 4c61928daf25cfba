/*
 * Tests the ad view against an AppnextAPI whose static served-ads list a test fills and whose last
 * clicked ad it reads. A local HttpServer on a free port supplies ad images, so loading goes over
 * real HTTP on another thread, and tests poll or sleep before idling the main looper. Reflection
 * reads the view's private fields to check its attributes, the ad shown and its bitmap, and runs
 * its timer task by hand. tearDown clears the static ad state and stops the server so tests do not
 * leak into each other.
 */
package daltaza.com.libadvertise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdViewTest
{
    private HttpServer server;

    @After
    public void tearDown()
    {
        AppnextAPI.servedAds.clear();
        AppnextAPI.clickedAd = null;
        if (server != null)
        {
            server.stop(0);
        }
    }

    /**
     * Builds the view with a placement id, a 30px text size and two text colours, as a layout
     * would pass them.
     */
    private AdView build()
    {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.AdId, "placement-1")
                .addAttribute(R.attr.adTextSize, "30px")
                .addAttribute(R.attr.adTextColorBig, "#ff0000")
                .addAttribute(R.attr.adTextColorSmall, "#00ff00")
                .build();
        return new AdView(RuntimeEnvironment.getApplication(), attrs);
    }

    /**
     * A click reports the current ad to AppnextAPI, so clickedAd shows which ad is up, and the
     * view's Title and Description fields must match it.
     */
    private AppnextAd shown(AdView adView)
    {
        adView.performClick();
        assertEquals(AppnextAPI.clickedAd.getAdTitle(), ReflectionHelpers.getField(adView, "Title"));
        assertEquals(AppnextAPI.clickedAd.getAdDescription(), ReflectionHelpers.getField(adView, "Description"));
        return AppnextAPI.clickedAd;
    }

    @Test
    public void showsUpToFourAdsInTurnWithTheirImages() throws Exception
    {
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port. Only /image.png answers; every other path
        // gets a 404 whose length of -1 means no body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/image.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            try (OutputStream body = exchange.getResponseBody())
            {
                if (found) body.write(png.toByteArray());
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Five ads are served, but only the first has a reachable image.
        for (int i = 0; i < 5; i++)
        {
            AppnextAPI.servedAds.add(new AppnextAd("ad " + i, "about ad " + i, base + (i == 0 ? "/image.png" : "/missing.png")));
        }

        AdView adView = build();
        assertEquals("placement-1", ReflectionHelpers.getField(adView, "AdId"));
        assertEquals(30f, (float) ReflectionHelpers.getField(adView, "adTextSize"), 0f);
        // Polls for up to five seconds (100 x 50 ms), because images load on another thread before
        // the view turns visible.
        for (int i = 0; i < 100 && adView.getVisibility() != View.VISIBLE; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals(AppnextAPI.servedAds.get(0), shown(adView));
        Bitmap adBitmap = ReflectionHelpers.getField(adView, "AdBitmap");
        assertEquals(Color.BLUE, adBitmap.getPixel(5, 5));

        TimerTask nextMinute = ReflectionHelpers.getField(adView, "task");
        // Each run of the timer task moves to the next ad. The expected order 1, 2, 3, 0 means
        // only four of the five ads rotate, and only ad 0 has a bitmap.
        for (int expected : new int[]{1, 2, 3, 0})
        {
            nextMinute.run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(AppnextAPI.servedAds.get(expected), shown(adView));
            assertEquals(expected == 0, ReflectionHelpers.getField(adView, "AdBitmap") != null);
        }
        adView.onDetachedFromWindow();
    }

    @Test
    public void aViewDetachedWhileImagesLoadShowsNoAds() throws Exception
    {
        // The handler holds each request until the view is detached, then answers 404 and signals.
        // The test waits for that answer plus half a second before idling, so a late result has
        // arrived and still must not make the view visible.
        CountDownLatch detached = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try
            {
                detached.await();
            }
            catch (InterruptedException e)
            {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            answered.countDown();
        });
        server.start();
        AppnextAPI.servedAds.add(new AppnextAd("ad", "about ad", "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png"));

        AdView adView = build();
        adView.onDetachedFromWindow();
        detached.countDown();
        answered.await();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, adView.getVisibility());
    }

    @Test
    public void staysHiddenWithoutAds()
    {
        AdView adView = build();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, adView.getVisibility());
        adView.performClick();
        assertNull(AppnextAPI.clickedAd);
    }
}
