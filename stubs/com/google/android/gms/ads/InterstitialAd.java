/* Stand-in for the mobile ads SDK's interstitial: a load never yields an ad, so none is shown. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "ads stand-in: interstitial " + adUnitId + " requested; none available");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i("Ads", "ads stand-in: no interstitial loaded, nothing shown");
    }
}
