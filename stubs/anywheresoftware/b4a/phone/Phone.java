/* Stand-in for the B4A Phone library: SDK version, wake lock, broadcasts, browser intent, content chooser. */
package anywheresoftware.b4a.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import anywheresoftware.b4a.BA;

/**
 * Static helpers over Android services reached through the application context: the SDK level,
 * broadcasts, a browser view intent and a content chooser whose answer arrives as an event. Wake
 * locks share one static lock, and KeepAlive first releases any lock already held before acquiring
 * a new one.
 */
public class Phone {
    public static int getSdkVersion() { return Build.VERSION.SDK_INT; }

    public static void SendBroadcastIntent(Intent intent) { BA.applicationContext.sendBroadcast(intent); }

    public static class PhoneWakeState {
        private static PowerManager.WakeLock wakeLock;

        @SuppressWarnings("deprecation")
        public static void KeepAlive(BA ba, boolean brightScreen) {
            ReleaseKeepAlive();
            PowerManager pm = (PowerManager) BA.applicationContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock((brightScreen ? PowerManager.SCREEN_BRIGHT_WAKE_LOCK : PowerManager.SCREEN_DIM_WAKE_LOCK), "B4A:KeepAlive");
            wakeLock.acquire();
        }

        public static void ReleaseKeepAlive() {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
            wakeLock = null;
        }
    }

    public static class PhoneIntents {
        public static Intent OpenBrowser(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }
    }

    /** Lets the user pick content of a MIME type; raises <event>_Result(success, dir, fileName). */
    public static class ContentChooser {
        private String eventName;

        public void Initialize(String eventName) { this.eventName = eventName.toLowerCase(BA.cul); }

        public void Show(final BA ba, String mimeType, String title) {
            Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE);
            ba.startActivityForResult(new BA.IOnActivityResult() {
                public void ResultArrived(int resultCode, Intent intent) {
                    boolean ok = resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null;
                    ba.raiseEvent2(null, true, eventName + "_result", false, ok, ok ? "ContentDir" : "", ok ? intent.getData().toString() : "");
                }
            }, Intent.createChooser(get, title));
        }
    }
}
