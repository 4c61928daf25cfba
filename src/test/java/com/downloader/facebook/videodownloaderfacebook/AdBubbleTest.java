/*
 * Launches the main activity, lets one second of main-looper time pass, then checks that the first
 * back press leaves the activity running and only the second one finishes it.
 */
package com.downloader.facebook.videodownloaderfacebook;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdBubbleTest
{
    @Test
    public void backHidesTheBubbleShownASecondAfterLaunchThenLeaves()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // idleFor advances the paused main looper's clock, so posts due within one second run;
        // without it, nothing scheduled after launch would have happened yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The first press must be consumed, so isFinishing stays false.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
