/*
 * Helpers for formatting durations and timestamps, parsing timestamps, and comparing calendar days
 * and years. Timestamps go through one shared UTC formatter, while the day and year checks use the
 * device's default calendar and time zone.
 */
package app.media;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public class TimeUtils {

    // SimpleDateFormat is not thread-safe; every use of this shared instance locks on it.
    private static final SimpleDateFormat DATE_FORMAT
            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        // Fixing the zone to UTC means formatNow and parseDate agree whatever the device's time
        // zone is.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // Under an hour, prints minutes and seconds, so 125 gives "02m 05s"; otherwise hours come
    // first, so 3725 gives "1h 02m 05s". Digits follow the default locale.
    public static String formatDuration(int seconds)
    {
        Locale l = Locale.getDefault();
        if (seconds < 3600)
            return String.format(l,"%02dm %02ds", (seconds%3600)/60, (seconds%60));
        return String.format(l,"%dh %02dm %02ds", (seconds/3600),(seconds%3600)/60, (seconds%60));
    }

    public static String formatNow()
    {
        Date now = new Date();
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(now);
        }
    }

    // A null right counts as a different day.
    public static boolean isDifferentDay(Date left, Date right)
    {
        if (right == null)
            return true;

        boolean differentDay = true;

        Calendar localCalendar = Calendar.getInstance();
        Calendar otherCalendar = Calendar.getInstance();
        localCalendar.setTime(left);
        otherCalendar.setTime(right);

        // Two dates count as the same day only when both the day of year and the year match in the
        // default time zone.
        differentDay = (localCalendar.get(Calendar.DAY_OF_YEAR) != otherCalendar.get(Calendar.DAY_OF_YEAR)) || (localCalendar.get(Calendar.YEAR) != otherCalendar.get(Calendar.YEAR));
        return differentDay;
    }

    public static boolean isNotThisYear(Date left)
    {
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();

        now.setTime(new Date());
        cal.setTime(left);

        return now.get(Calendar.YEAR) != cal.get(Calendar.YEAR);
    }

    // Never returns null: unparsable or null input gives the current time, so callers cannot tell
    // a parse failure from a real timestamp.
    @NonNull
    public static Date parseDate(String value)
    {
        try {
            Date date;
            synchronized (DATE_FORMAT) {
                date = DATE_FORMAT.parse(value);
            }
            return date == null ? new Date() : date;
        } catch (Exception e) {
            return new Date();
        }
    }
}
