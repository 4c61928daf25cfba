// Stand-in for the Appnext ad SDK (an outside ad service, not rebuilt): how many ads a load asks for.
package com.appnext.appnextsdk.API;

public class AppnextAdRequest
{
    private int count = 1;

    public AppnextAdRequest setCount(int count)
    {
        this.count = count;
        return this;
    }

    public int getCount()
    {
        return count;
    }
}
