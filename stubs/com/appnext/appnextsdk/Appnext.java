// Stand-in for the Appnext ad SDK (an outside ad service, not rebuilt): caching an ad always succeeds
// and the bubble is only a flag that says whether it shows.
package com.appnext.appnextsdk;

import android.content.Context;

public class Appnext
{
    private OnAdLoadInterface adLoadInterface;
    private boolean bubbleVisible;

    public Appnext(Context context)
    {
    }

    public void setAppID(String appID)
    {
    }

    public void setAdLoadInterface(OnAdLoadInterface adLoadInterface)
    {
        this.adLoadInterface = adLoadInterface;
    }

    public void cacheAd()
    {
        // adLoaded runs before cacheAd returns here; the real SDK fetches the ad first.
        if (adLoadInterface != null)
        {
            adLoadInterface.adLoaded();
        }
    }

    public void showBubble()
    {
        bubbleVisible = true;
    }

    public void hideBubble()
    {
        bubbleVisible = false;
    }

    public boolean isBubbleVisible()
    {
        return bubbleVisible;
    }
}
