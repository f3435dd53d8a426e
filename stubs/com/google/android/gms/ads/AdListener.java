// Stand-in for the Play Services ads SDK, which no registry here serves; no ad service is reached.
package com.google.android.gms.ads;

/** Told when an ad has loaded or failed to load. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
