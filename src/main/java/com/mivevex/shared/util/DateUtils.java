/*
 * Shared date helpers: arithmetic on Date millis, shifts between the default time zone and UTC,
 * start-of-day calendars, and text for dates. The five formatters are built once in the static
 * block from patterns that the platform localizer returns. Relative text goes from
 * formatRelativeMedium to formatTimeAgo, which gives minutes or hours for times since local
 * midnight. Other times fall back to formatRelativeDate, which gives today, yesterday, a number of
 * days ago or a full date.
 */
package com.mivevex.shared.util;

import com.mivevex.shared.platform.Localizer;
import com.mivevex.shared.platform.Platform;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Format-related accessors are not thread safe.
public final class DateUtils {
    public static final SimpleDateFormat longDateFormat;
    public static final SimpleDateFormat gmtLongDateFormat;
    public static final SimpleDateFormat timeFormat;
    public static final SimpleDateFormat mediumDateFormat;
    public static final SimpleDateFormat shortDateFormat;

    static {
        // Running this block calls Platform.getLocalizer(), so the platform must be set up before
        // DateUtils is first touched.
        final String longDateStringPattern = Platform.getLocalizer().localize("dMMMMyyyy");
        longDateFormat = new SimpleDateFormat(longDateStringPattern, Locale.getDefault());
        // The one-argument constructor also uses the default locale; only the time zone is forced
        // to GMT, so this formatter prints the GMT calendar date.
        gmtLongDateFormat = new SimpleDateFormat(longDateStringPattern);
        gmtLongDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        final String timeStringPattern = Platform.getLocalizer().localize("jmma");
        timeFormat = new SimpleDateFormat(timeStringPattern, Locale.getDefault());

        final String mediumDateStringPattern = Platform.getLocalizer().localize("dMMMyyyy");
        mediumDateFormat = new SimpleDateFormat(mediumDateStringPattern, Locale.getDefault());

        final String shortDateStringPattern = Platform.getLocalizer().localize("dMyy");
        shortDateFormat = new SimpleDateFormat(shortDateStringPattern, Locale.getDefault());
    }

    public static Date addMillis(Date date, long ms) {
        return new Date(date.getTime() + ms);
    }

    public static Date truncateToDay(Date date) {
        // 86,400,000 fits in an int; integer division drops the remainder, giving midnight UTC of
        // that day, not local midnight.
        final long msInDay = 1000 * 60 * 60 * 24;
        return new Date(date.getTime() / msInDay * msInDay);
    }

    public static Date toUtc(Date date) {
        // Offset of the default zone at that instant, daylight saving included; e.g. at +02:00 it
        // is 7,200,000 and toUtc subtracts it.
        final int localOffset = TimeZone.getDefault().getOffset(date.getTime());
        return addMillis(date, -localOffset);
    }

    public static Date toLocal(Date date) {
        final int localOffset = TimeZone.getDefault().getOffset(date.getTime());
        return addMillis(date, localOffset);
    }

    public static long millisBetween(Date d1, Date d2) {
        // Positive when d2 is later than d1.
        return d2.getTime() - d1.getTime();
    }

    public static long millisSinceNow(Date d) {
        return millisBetween(d, new Date());
    }

    public static boolean isOlderThan(Date d, long ms) {
        // A null date counts as older than any age.
        return d == null || millisSinceNow(d) > ms;
    }

    public static String formatDate(Date date) {
        return longDateFormat.format(date);
    }

    public static String formatRelativeDefault(Date d) {
        return formatRelativeDate(d, longDateFormat);
    }

    public static String formatRelativeMedium(Date d) {
        return formatTimeAgo(d, mediumDateFormat);
    }

    public static String formatRelativeDate(Date d, SimpleDateFormat formatter) {
        final long dateMillis = d.getTime();
        final long nowMillis = new Date().getTime();
        // Dates after now are logged and answered with the literal "future", not a localized
        // string.
        if (dateMillis > nowMillis) {
            BCLog.GENERAL.warn("got a future date", d);
            return "future";
        }

        final long startOfTodayMillis = startOfToday().getTimeInMillis();
        // Yesterday and the 7-day bound step back fixed 24-hour blocks from local midnight.
        final long startOfYesterdayMillis = startOfTodayMillis - 24 * 60 * 60 * 1000;
        final long startOfLastWeekMillis = startOfTodayMillis - 7 * 24 * 60 * 60 * 1000;

        final Localizer localizer = Platform.getLocalizer();

        if (startOfTodayMillis <= dateMillis) {
            return localizer.getToday(); // "today"
        } else if (startOfYesterdayMillis <= dateMillis) {
            return localizer.getYesterday(); // "yesterday"
        } else if (startOfLastWeekMillis <= dateMillis) {
            long diff = startOfTodayMillis - dateMillis;
            // Whole days before today's midnight, plus one: a date 30 hours before midnight gives
            // 1 + 1 = 2 days ago.
            long daysAgo = (diff / (1000 * 60 * 60 * 24)) + 1;
            return String.format(localizer.getDaysAgo(), (int) daysAgo);
        } else {
            return formatter.format(d);
        }
    }

    public static String formatTimeAgo(Date d, SimpleDateFormat formatter) {
        // Only times since local midnight get minute or hour precision; a time later than now
        // gives a negative diff and so returns just now.
        if (startOfToday().getTimeInMillis() <= d.getTime()) {
            long diff = millisSinceNow(d);

            final Localizer localizer = Platform.getLocalizer();
            if (diff < 60 * 1000) {
                return localizer.getJustNow(); // "just now"
            } else if (diff < 60 * 60 * 1000) {
                return String.format(localizer.getMinutesAgo(), diff / (60 * 1000)); // "%d minutes ago"
            } else {
                // Integer division floors, so 90 minutes gives 5,400,000 / 3,600,000 = 1 hour.
                return String.format(localizer.getHoursAgo(), diff / (60 * 60 * 1000)); // "%d hours ago"
            }
        } else {
            return formatRelativeDate(d, formatter);
        }
    }

    public static Calendar startOfToday() {
        // A fresh Calendar in the default zone and locale on each call, so callers may change it
        // freely.
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static Calendar startOfTodayUtc() {
        final Calendar cal = Calendar.getInstance();
        // The zone is switched to GMT before the fields are zeroed, so the result is GMT midnight
        // of the current GMT day.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Each thread gets its own formatter with a fixed pattern and US locale, so it shares no state
     * the way the static formatters do.
     */
    private static final ThreadLocal<DateFormat> threadLocalFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createFormat();
        }

        protected DateFormat createFormat(){
            return new SimpleDateFormat("dd MMM yyyy kk:mm:ss zzz", Locale.US);
        }
    };


}
