/* Stand-in for the mobile ads SDK's entry point: ads are not served here, so it only logs. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("Ads", "ads stand-in: initialize(" + appId + "); no ad is ever served");
    }
}
