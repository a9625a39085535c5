/* Stand-in for the B4A runtime's DateTime keyword: fields of a time in the chosen time zone. */
package anywheresoftware.b4a.keywords;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTime {
    private static TimeZone zone = TimeZone.getDefault();
    private static String timeFormat = "HH:mm:ss";

    /**
     * Takes whole hours only, so half-hour zones can't be set; B4A's DateTime.SetTimeZone takes a
     * Double offset.
     */
    public static void SetTimeZone(int offsetHours) {
        zone = new java.util.SimpleTimeZone(offsetHours * 3600000, "");
    }

    public static void setTimeFormat(String format) { timeFormat = format; }

    private static int field(long ticks, int field) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(ticks);
        return c.get(field);
    }

    public static int GetHour(long ticks) { return field(ticks, Calendar.HOUR_OF_DAY); }

    public static int GetMinute(long ticks) { return field(ticks, Calendar.MINUTE); }

    public static int GetSecond(long ticks) { return field(ticks, Calendar.SECOND); }
}
