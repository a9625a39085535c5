/*
 * Stand-in for B4A's AdMob wrapper; only its rewarded video part is used. No ad can be had here:
 * a load reports failure to the <event>_FailedToReceiveAd sub, the ad is never ready and never
 * rewards.
 */
package anywheresoftware.b4a.admobwrapper;

import android.util.Log;

import anywheresoftware.b4a.BA;

public class AdViewWrapper {
    public static class RewardedVideoAdWrapper {
        private BA ba;
        private String eventName;

        public void Initialize(BA ba, String eventName) {
            this.ba = ba;
            this.eventName = eventName;
        }

        /** Raises eventName_FailedToReceiveAd(errorCode) later on the main thread. */
        public void LoadAd(String adUnitId) {
            if (ba == null)
                throw new RuntimeException("RewardedVideoAdWrapper should first be initialized.");
            Log.i("Ads", "ads stand-in: rewarded video " + adUnitId + " requested; none available");
            ba.raiseEventFromUI(this, eventName + "_FailedToReceiveAd", "NO_FILL");
        }

        public boolean getReady() {
            return false;
        }

        public void Show() {
            Log.i("Ads", "ads stand-in: no rewarded video loaded, nothing shown");
        }
    }
}
