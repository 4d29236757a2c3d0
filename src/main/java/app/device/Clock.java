package app.device;

import android.os.SystemClock;

import app.text.TextBuilders;

import com.seldezo.core.AppState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Time utilities.
 */
public class Clock
{
    /**
     * Difference between the wall clock and the reference time, taken at the last setServerTime.
     */
    private static long serverOffset;
    /**
     * Wall clock minus elapsed realtime at the last sync, or at class load if there was none. A
     * later change in this difference means the wall clock was moved.
     */
    private static long bootOffset;
    private static java.text.DateFormat dateFormat;
    private static java.text.DateFormat timeFormat;
    private static String timePattern;

    static
    {
        bootOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public static String formatDate(long time)
    {
        java.text.DateFormat format = dateFormat;
        if (format == null)
        {
            format = android.text.format.DateFormat.getDateFormat(AppState.getAppContext());
            dateFormat = format;
        }
        // Input times carry the zone offset, which toServerTime adds. It is removed here because
        // formatting applies the zone again.
        time -= getTimeZoneOffset(time);
        if (format instanceof SimpleDateFormat)
        {
            try
            {
                String p = ((SimpleDateFormat)format).toPattern();
                return android.text.format.DateFormat.format(p, time).toString();
            }
            catch (Throwable ignored)
            {
            }
        }
        return format.format(new Date(time));
    }

    /**
     * Formats a time interval as [h:]mm:ss, optionally followed by tenths of a second.
     * @param timeMillis A time in milliseconds (negative values are allowed).
     * @return A formatted time interval.
     */
    public static String formatDuration(int timeMillis, boolean roundMillis)
    {
        // The sign is taken first and the value made positive, so every field below is
        // non-negative.
        String prefix = timeMillis < 0 ? "-" : "";
        if (timeMillis < 0)
            timeMillis = -timeMillis;
        int totalSeconds = timeMillis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        // Example: -3723456 ms gives hours 1, minutes 2, seconds 3 and millis 456, formatted as
        // "-1:02:03.4". 65000 ms gives "1:05".
        int millis = timeMillis - totalSeconds * 1000;
        StringBuilder sb = TextBuilders.newBuilderWith(prefix);
        if (hours > 0)
        {
            sb.append(hours).append(":");
            if (minutes <= 9)
                sb.append("0");
        }
        sb.append(minutes).append(":");
        if (seconds <= 9)
            sb.append("0");
        sb.append(seconds);
        return roundMillis ? sb.append(".").append(millis / 100).toString() : sb.toString();
    }

    public static String formatTime(long time)
    {
        java.text.DateFormat format = timeFormat;
        if (format == null)
        {
            // The pattern is rebuilt together with the format, so resetFormats() drops both.
            timePattern = null;
            format = android.text.format.DateFormat.getTimeFormat(AppState.getAppContext());
            if (format instanceof SimpleDateFormat)
            {
                timePattern = ((SimpleDateFormat)format).toPattern();
                // Before a 24-hour pattern goes to android.text.format.DateFormat.format, 'H' is
                // replaced with 'k'.
                if (timePattern != null)
                    timePattern = timePattern.replace('H', 'k');
            }
            timeFormat = format;
        }
        String p = timePattern;
        time -= getTimeZoneOffset(time);
        return p != null ? android.text.format.DateFormat.format(p, time).toString() : format.format(new Date(time));
    }

    public static long getServerTime()
    {
        return toServerTime(System.currentTimeMillis());
    }

    /**
     * Returns the current system time with the time offset removed.
     */
    public static long getBaseTime()
    {
        // Example: with a reference time 2000 ms behind the wall clock and no clock change since,
        // this is the current time minus 2000.
        return System.currentTimeMillis() - getTimeOffset();
    }

    public static long getElapsedRealtime()
    {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Gets the offset between the system time and the reference time,
     * corrected for system clock changes since the last sync.
     *
     * @return Time interval, in milliseconds.
     */
    public static long getTimeOffset()
    {
        // Right after setServerTime the first term equals bootOffset, so the result is
        // serverOffset. Setting the wall clock forward by 5000 ms later adds 5000.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) - bootOffset + serverOffset;
    }

    private static long getTimeZoneOffset(long time)
    {
        // Time zone
        java.text.DateFormat format = dateFormat;
        if (format == null)
        {
            format = android.text.format.DateFormat.getDateFormat(AppState.getAppContext());
            dateFormat = format;
        }
        // The time zone of the cached date format is used, so resetFormats() also picks up a
        // change of zone.
        TimeZone tz = format.getTimeZone();
        long offset = tz.getRawOffset();
        if (tz.useDaylightTime())
        {
            // Calendar fields in local standard time are used to get the offset including DST
            int[] ret = CalendarUtil.toDateFields(time + offset, null);
            offset = tz.getOffset(GregorianCalendar.AD, ret[0], ret[1], ret[2], ret[3], ret[5]);
        }
        return offset;
    }

    public static void resetFormats()
    {
        dateFormat = null;
        timeFormat = null;
        timePattern = null;
    }

    /**
     * Stores the offset between the (reference) server's time and the system's time.
     * @param serverTime The server's time stamp.
     */
    public static void setServerTime(long serverTime)
    {
        long now = System.currentTimeMillis();
        long nowElapsed = SystemClock.elapsedRealtime();
        serverOffset = now - serverTime;
        // Refreshing the baseline here means getTimeOffset counts wall clock changes only from
        // this sync on.
        bootOffset = now - nowElapsed;
    }

    /**
     * The start (midnight) of the local day that the time falls in.
     */
    public static long startOfDay(long time)
    {
        long offset = getTimeZoneOffset(time);
        long local = time + offset;
        return local - Math.floorMod(local, 86400000L) - offset;
    }

    public static long toServerTime(long time)
    {
        time += getTimeZoneOffset(time);
        return time + getTimeOffset();
    }

    public static final int NONE = 0;
}
