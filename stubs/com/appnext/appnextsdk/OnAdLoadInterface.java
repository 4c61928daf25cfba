// Stand-in for the Appnext ad SDK (an outside ad service, not rebuilt): only what this app calls.
package com.appnext.appnextsdk;

public interface OnAdLoadInterface
{
    void adLoaded();
}
