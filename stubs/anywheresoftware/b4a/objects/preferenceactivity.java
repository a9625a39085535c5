/* Stand-in for the B4A runtime's preferenceactivity: its PreferenceManager over the default shared preferences. */
package anywheresoftware.b4a.objects;

import android.content.SharedPreferences;

import anywheresoftware.b4a.BA;

public class preferenceactivity {
    public static class PreferenceManager {
        private static SharedPreferences prefs() {
            return android.preference.PreferenceManager.getDefaultSharedPreferences(BA.applicationContext);
        }

        public boolean GetBoolean(String key) { return prefs().getBoolean(key, false); }

        public void SetBoolean(String key, boolean value) { prefs().edit().putBoolean(key, value).commit(); }
    }
}
