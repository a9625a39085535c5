/* Stand-in for B4A's Firebase analytics wrapper: analytics is a cloud service, so this only logs. */
package anywheresoftware.b4a.objects;

import android.util.Log;

public class FirebaseAnalyticsWrapper {
    public void Initialize() {
        Log.i("Analytics", "analytics stand-in: initialized; no events are sent");
    }
}
