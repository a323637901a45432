package app.core;

import android.os.SystemClock;

import app.ui.AppGlobals;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class: ServerClock
 * Provides various ways of reading real time.
 */
public final class ServerClock
{
    /**
     * Formats the provided date according to the device locale settings.
     *
     * @param date
     *            The date to format.
     * @return Date in a string form.
     */
    public static String formatDate(long date)
    {
        DateFormat format;
        if (dateFormat != null)
            format = dateFormat;
        else
            dateFormat = format = android.text.format.DateFormat.getDateFormat(AppGlobals.getAppContext());
        // Subtracts the same zone offset that toServerTime adds.
        date -= getTimeZoneOffset(date);
        // A SimpleDateFormat pattern goes through android.text.format.DateFormat. Any failure
        // falls back to the cached format.
        if (format instanceof SimpleDateFormat) {
            try {
                return android.text.format.DateFormat.format(((SimpleDateFormat)format).toPattern(), date).toString();
            }
            catch (Throwable unused2) {
            }
        }
        return format.format(new Date(date));
    }

    /**
     * Formats the provided duration as [h:]mm:ss, optionally followed by tenths of a second.
     *
     * @param value
     *            The duration in milliseconds.
     * @param fractions
     *            Whether to include the fractions of a second.
     * @return Duration in a string form.
     */
    public static String formatDuration(int value, boolean fractions)
    {
        String s = "";
        if (value < 0) {
            s = "-";
            value = -value;
        }
        // For example, 3723450 ms gives "1:02:03.4". Minutes are padded only when hours are shown,
        // so 65000 ms gives "1:05".
        int sec = value / 1000;
        int m = sec / 60;
        int h = m / 60;
        m = m % 60;
        int s_frac = value - sec * 1000;// fractions of a second
        // Tenths of a second are truncated, not rounded.
        s_frac = s_frac / 100;
        sec = sec % 60;
        if (h > 0) {
            s = s + h + ":";
            if (m <= 9)
                s = s + "0";
        }
        s = s + m + ":";
        if (sec <= 9)
            s = s + "0";
        s = s + sec;
        if (fractions)
            s = s + "." + s_frac;
        return s;
    }

    /**
     * Formats the provided time according to the device locale settings.
     *
     * @param value
     *            The time to format.
     * @return Date in a string form.
     */
    public static String formatTime(long value)
    {
        DateFormat format;
        if (timeFormat != null)
            format = timeFormat;
        else {
            // The pattern is derived once for each cached timeFormat. resetFormatters clears both
            // together.
            timePattern = null;
            timeFormat = format = android.text.format.DateFormat.getTimeFormat(AppGlobals.getAppContext());
            if (format instanceof SimpleDateFormat) {
                String pattern = ((SimpleDateFormat)format).toPattern();
                timePattern = pattern;
                if (pattern != null)
                    timePattern = timePattern.replace('H', 'k');
            }
        }
        String pattern = timePattern;
        value -= getTimeZoneOffset(value);
        if (pattern != null) {
            return android.text.format.DateFormat.format(pattern, value).toString();
        }
        // Used when the time format is not a SimpleDateFormat.
        return format.format(new Date(value));
    }

    /**
     * Returns current date & time in server time.
     *
     * @return Current date & time in server time.
     */
    public static long getServerTime()
    {
        // Adds both the zone offset and the server offset.
        return toServerTime(System.currentTimeMillis());
    }

    /**
     * Returns current date & time in device time.
     *
     * @return Current date & time in device time.
     */
    public static long getDeviceTime()
    {
        // Removes only the server offset. No zone offset is applied.
        return System.currentTimeMillis() - getServerOffset();
    }

    /**
     * Returns the number of milliseconds since the device started up.
     *
     * @return The number of milliseconds since the device started up.
     */
    public static long getUptime()
    {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Returns the current offset between server and device time.
     *
     * @return The current offset between server and device time.
     */
    public static long getServerOffset()
    {
        // (now - uptime) - bootOffset is how far the wall clock has moved since bootOffset was
        // taken. For example, setting the device clock 60000 ms ahead raises this result by 60000.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) - bootOffset + serverOffset;
    }

	// Cached date & time formats.
	private static DateFormat dateFormat;
	private static DateFormat timeFormat;
	private static String timePattern;

    public static final int NONE = 0;

	/// Device time at boot.
	private static long bootOffset;
	/// Offset between device time and server time (device time - server time).
	private static long serverOffset;

    static {
        // serverOffset is 0 until setServerTime, so until then the offset only tracks wall-clock
        // changes.
        bootOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    private static long getTimeZoneOffset(long date)
    {
        DateFormat format;
        if (dateFormat != null)
            format = dateFormat;
        else
            dateFormat = format = android.text.format.DateFormat.getDateFormat(AppGlobals.getAppContext());
        // Uses the zone of the cached date format. With daylight saving, the civil fields of the
        // locally shifted time supply getOffset's year, 0-based month, day, weekday 1..7 and
        // milliseconds of day, with era 1.
        TimeZone z = format.getTimeZone();
        long offset = z.getRawOffset();
        if (z.useDaylightTime()) {
            int[] f = CalendarMath.toCivilFields(date + offset);
            offset = z.getOffset(1, f[0], f[1], f[2], f[3], f[5]);
        }
        return offset;
    }

    /**
     * Flushes all cached date & time formats. This method should be called when the device
     * locale settings change.
     */
    public static void resetFormatters()
    {
        dateFormat = null;
        timeFormat = null;
        // timePattern is cleared too, so formatTime rebuilds it from the new time format.
        timePattern = null;
    }


    /**
     * Resets the server time.
     *
     * @param date
     *            The server's date & time.
     */
    public static void setServerTime(long date)
    {
        long now = System.currentTimeMillis();
        long uptime = SystemClock.elapsedRealtime();
        serverOffset = now - date;
        // bootOffset is rebased here, so right after this call getServerOffset returns exactly
        // serverOffset.
        bootOffset = now - uptime;
    }

    /**
     * Converts device time to server time by correcting for the offset between device
     * and server time.
     *
     * @param date
     *            The device's date & time.
     * @return The server's date & time.
     */
    public static long toServerTime(long date)
    {
        date += getTimeZoneOffset(date);
        return date + getServerOffset();
    }

    /**
     * Converts a server time stamp to device time, for formatTime and formatDate, which take the
     * zone offset off themselves.
     */
    public static long toLocalTime(long date)
    {
        return date - getServerOffset();
    }
}
