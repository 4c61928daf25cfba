// Stand-in for the Appnext ad SDK (an outside ad service, not rebuilt): no network; it serves the ads
// in servedAds, which only a test fills, and remembers the last ad clicked.
package com.appnext.appnextsdk.API;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppnextAPI
{
    public static final List<AppnextAd> servedAds = new ArrayList<AppnextAd>();
    public static AppnextAd clickedAd;

    private AppnextAdListener adListener;

    public interface AppnextAdListener
    {
        void onAdsLoaded(ArrayList<AppnextAd> ads);

        void onError(String error);
    }

    public AppnextAPI(Context context, String placementID)
    {
    }

    public void setWillShowLoadingAnimation(boolean willShowLoadingAnimation)
    {
    }

    public void setAdListener(AppnextAdListener adListener)
    {
        this.adListener = adListener;
    }

    public void loadAds(AppnextAdRequest request)
    {
        if (servedAds.isEmpty())
        {
            adListener.onError("No Ads");
        }
        else
        {
            adListener.onAdsLoaded(new ArrayList<AppnextAd>(servedAds.subList(0, Math.min(request.getCount(), servedAds.size()))));
        }
    }

    public void adClicked(AppnextAd ad)
    {
        clickedAd = ad;
    }
}
